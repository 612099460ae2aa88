/*
 * Screen that controls the audio processing run by MainService: swipeable tabs let the user change
 * stored volume and equalizer levels and pick input and output devices, and each change is written
 * through the static settings helpers and then pushed to MainService so the running audio picks it
 * up. Swipes move a ViewFlipper between tabs and keep a row of ring indicators in step, and a
 * play/stop button starts or stops MainService once the record-audio permission is granted. Views
 * are redrawn from stored settings and MainService.state by refreshAllViews, which runs 100 ms
 * after each resume and whenever refreshIfVisible is called while the activity is resumed.
 * Lifecycle order matters: onCreate builds tabs, settings holders and listeners, onResume loads
 * stored values and publishes the static instance, and onPause clears it.
 */
package com.jalmetec.hearing.aid;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.sample.audio_device.AudioDeviceListEntry;
import com.google.sample.audio_device.AudioDeviceSpinner;
import com.jalmetec.hearing.aid.oreo.demo.R;

public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Set to this activity in onResume and cleared in onPause, so refreshIfVisible only reaches an
     * activity that is resumed; it is null between onPause and the next onResume.
     */
    private static MainActivity instance;

    /**
     * Filled from ScreenMetrics in onCreate; screenWidth sets the swipe distance threshold in
     * onTouchEvent.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * X position of the last ACTION_DOWN, compared with the ACTION_UP position to tell a swipe's
     * direction and length.
     */
    private float touchStartX = 0;
    /**
     * Cached by getFlipper on first use, so read it through getFlipper rather than directly.
     */
    private ViewFlipper viewFlipper = null;

    /**
     * Settings holders created once in createControllers; attachControllers loads stored values
     * only for holders that exist, and disposeControllers initializes and drops each one. The
     * values themselves are read and written through static methods that take a Context.
     */
    private VolumeSettings volumeSettings = null;
    private EqualizerSettings equalizerSettings = null;
    /**
     * recordingDeviceChange holds the flag saying a recording device id has been stored, and
     * recordingDeviceStore holds that id.
     */
    private ButtonRecordingDeviceFlag recordingDeviceChange = null;
    private RecordingDeviceSettings recordingDeviceStore = null;
    /**
     * playbackDeviceChange, of type RecordingDeviceSetFlag, is the stored-flag holder for the
     * playback device id kept by playbackDeviceStore.
     */
    private RecordingDeviceSetFlag playbackDeviceChange = null;
    private PlaybackDeviceSettings playbackDeviceStore = null;
    /**
     * Device pickers bound in bindViews; refreshDeviceSpinners moves their selection to the chosen
     * device and locks them while recording.
     */
    private AudioDeviceSpinner recordingDevicesSpinner = null;
    private AudioDeviceSpinner playbackDevicesSpinner = null;

    /**
     * Lowers the stored level by one, then sends the gain derived from the new level to
     * MainService; no lower bound is applied here, so any limit depends on VolumeSettings.
     * Example: level 5 becomes 4 and the gain for level 4 is sent.
     */
    private void decrementVolume ()
    {
        VolumeSettings.setVolume(this, VolumeSettings.getVolume(this) - 1);
        MainService.setVolumeGain(VolumeSettings.getVolumeGain(this));
    }

    /**
     * Level 5 is the default, matching the "Volume default" check in buildStatusText.
     */
    private void resetVolume ()
    {
        VolumeSettings.setVolume(this, 5);
        MainService.setVolumeGain(VolumeSettings.getVolumeGain(this));
    }

    /**
     * Indexes 0 to 2 are the left-ear low, middle and high bands and 3 to 5 the right-ear ones, as
     * the button labels in bindViews show; all six return to level 5 before one call hands
     * MainService the six derived gains.
     */
    private void resetEqualizer ()
    {
        EqualizerSettings.setBand(this, 0, 5);
        EqualizerSettings.setBand(this, 1, 5);
        EqualizerSettings.setBand(this, 2, 5);
        EqualizerSettings.setBand(this, 3, 5);
        EqualizerSettings.setBand(this, 4, 5);
        EqualizerSettings.setBand(this, 5, 5);

        MainService.setEqualizerGains(
                EqualizerSettings.getBandGain(this, 0),
                EqualizerSettings.getBandGain(this, 1),
                EqualizerSettings.getBandGain(this, 2),
                EqualizerSettings.getBandGain(this, 3),
                EqualizerSettings.getBandGain(this, 4),
                EqualizerSettings.getBandGain(this, 5));
    }

    /**
     * Adopts the input and output devices EchoEngine reports as current, stores each id, sets its
     * stored flag and pushes it to MainService; the reset button then calls refreshDeviceSpinners
     * to show them.
     */
    private void resetDevices ()
    {
        int recordingDeviceId = EchoEngine.getInputDevice();
        RecordingDeviceSettings.setRecordingDevice(this, recordingDeviceId);
        ButtonRecordingDeviceFlag.setButtonDeviceSet(this, true);
        MainService.setRecordingDevice(recordingDeviceId);

        int playbackDeviceId = EchoEngine.getOutputDevice();
        PlaybackDeviceSettings.setPlaybackDevice(this, playbackDeviceId);
        RecordingDeviceSetFlag.setRecordingDeviceSet(this, true);
        MainService.setPlaybackDevice(playbackDeviceId);
    }

    /**
     * Looks up views and attaches every click and selection listener; it runs once from onCreate,
     * after createControllers has built the settings holders.
     */
    private void bindViews ()
    {
        FloatingActionButton fabRecordStop;
        FloatingActionButton fabFullApp;
        TextView txtViewSettingsStatus;
        TextView txtViewVolumeStatus;
        TextView txtViewEqualizerStatus;

        fabRecordStop = findViewById(R.id.fab_recordstop);
        fabFullApp = findViewById(R.id.fab_takedemotofullapp);

        txtViewSettingsStatus = this.findViewById(R.id.status_settings_text);
        txtViewVolumeStatus = this.findViewById(R.id.status_volume_text);
        txtViewEqualizerStatus = this.findViewById(R.id.status_equalizer_text);
        recordingDevicesSpinner = this.findViewById(R.id.recording_devices_spinner);
        playbackDevicesSpinner = this.findViewById(R.id.playback_devices_spinner);

        // The record button toggles MainService between recording and stopped, asking for the
        // permission first when it is missing.
        if (fabRecordStop != null)
        {
            fabRecordStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleRecording();
                }
            });
        }

        fabFullApp.setVisibility(View.VISIBLE);

        if (fabFullApp != null)
        {
            fabFullApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TrialHelper.canOpenParentStore(MainActivity.this);
                    return;
                }
            });
        }

        // When TrialHelper reports the trial over, the record button is hidden and an indefinite
        // snackbar offers the same store action as fabFullApp, so recording cannot be started from
        // this button.
        if (TrialHelper.isTrialExpired(this))
        {
            fabRecordStop.setVisibility(View.INVISIBLE);
            Snackbar.make(findViewById(R.id.view_flipper), "Get the full app ?", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Ok", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            TrialHelper.canOpenParentStore(MainActivity.this);
                            return;
                        }
                    }).show();
        }

        // Lists inputs only; choosing an entry stores its id, marks a recording device as stored
        // and sends the id to MainService at once.
        if (recordingDevicesSpinner != null) {
            recordingDevicesSpinner.setDirectionType(AudioManager.GET_DEVICES_INPUTS);
            recordingDevicesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (recordingDevicesSpinner == null) return;

                    AudioDeviceListEntry deviceEntry = (AudioDeviceListEntry) recordingDevicesSpinner.getSelectedItem();

                    // change the recording device in the mainservice
                    int recordingDeviceId = deviceEntry.getId();
                    RecordingDeviceSettings.setRecordingDevice(MainActivity.this, recordingDeviceId);
                    ButtonRecordingDeviceFlag.setButtonDeviceSet(MainActivity.this, true);
                    MainService.setRecordingDevice(recordingDeviceId);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // Same flow for output devices, stored through PlaybackDeviceSettings and flagged with
        // RecordingDeviceSetFlag.
        if (playbackDevicesSpinner != null) {
            playbackDevicesSpinner.setDirectionType(AudioManager.GET_DEVICES_OUTPUTS);
            playbackDevicesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (playbackDevicesSpinner == null) return;

                    AudioDeviceListEntry deviceEntry = (AudioDeviceListEntry) playbackDevicesSpinner.getSelectedItem();

                    // change the playback device in the mainservice
                    int playbackDeviceId = deviceEntry.getId();
                    PlaybackDeviceSettings.setPlaybackDevice(MainActivity.this, playbackDeviceId);
                    RecordingDeviceSetFlag.setRecordingDeviceSet(MainActivity.this, true);
                    MainService.setPlaybackDevice(playbackDeviceId);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // Each reset button restores its defaults and then redraws only the views that show them.
        findViewById(R.id.button_volume_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetVolume();
                refreshVolumeText();
                return;
            }
        });

        findViewById(R.id.button_equalizer_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetEqualizer();
                refreshEqualizerText();
                return;
            }
        });

        findViewById(R.id.button_settings_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetDevices();
                refreshDeviceSpinners();
                return;
            }
        });

        // Volume buttons change the stored level by one, redraw its text and announce the new
        // value; the announcement appears only when accessibility is active, as showMessage
        // checks.
        findViewById(R.id.button_volume_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                incrementVolume();
                refreshVolumeText();
                showMessage(String.valueOf(VolumeSettings.getVolume(MainActivity.this)), 0);
            }
        });

        findViewById(R.id.button_volume_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decrementVolume();
                refreshVolumeText();
                showMessage(String.valueOf(VolumeSettings.getVolume(MainActivity.this)), 0);
            }
        });

        // Band buttons map left-ear low, middle and high to indexes 0, 1 and 2 and the right ear
        // to 3, 4 and 5; the toast reads the value back after the change, so level 4 going up
        // shows "5 Low left".
        findViewById(R.id.button_equalizer_leftear_band0_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                increaseBand(0);
                refreshEqualizerText();
                showMessage(String.valueOf(EqualizerSettings.getBand(MainActivity.this, 0)) + " Low left", 0);
            }
        });

        findViewById(R.id.button_equalizer_leftear_band0_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decreaseBand(0);
                refreshEqualizerText();
                showMessage(String.valueOf(EqualizerSettings.getBand(MainActivity.this, 0)) + " Low left", 0);
            }
        });

        findViewById(R.id.button_equalizer_leftear_band1_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                increaseBand(1);
                refreshEqualizerText();
                showMessage(String.valueOf(EqualizerSettings.getBand(MainActivity.this, 1)) + " Middle left", 0);
            }
        });

        findViewById(R.id.button_equalizer_leftear_band1_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decreaseBand(1);
                refreshEqualizerText();
                showMessage(String.valueOf(EqualizerSettings.getBand(MainActivity.this, 1)) + " Middle left", 0);
            }
        });

        findViewById(R.id.button_equalizer_leftear_band2_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                increaseBand(2);
                refreshEqualizerText();
                showMessage(String.valueOf(EqualizerSettings.getBand(MainActivity.this, 2)) + " High left", 0);
            }
        });

        findViewById(R.id.button_equalizer_leftear_band2_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decreaseBand(2);
                refreshEqualizerText();
                showMessage(String.valueOf(EqualizerSettings.getBand(MainActivity.this, 2)) + " High left", 0);
            }
        });

        findViewById(R.id.button_equalizer_rightear_band0_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                increaseBand(3);
                refreshEqualizerText();
                showMessage(String.valueOf(EqualizerSettings.getBand(MainActivity.this, 3)) + " Low right", 0);
            }
        });

        findViewById(R.id.button_equalizer_rightear_band0_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decreaseBand(3);
                refreshEqualizerText();
                showMessage(String.valueOf(EqualizerSettings.getBand(MainActivity.this, 3)) + " Low right", 0);
            }
        });

        findViewById(R.id.button_equalizer_rightear_band1_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                increaseBand(4);
                refreshEqualizerText();
                showMessage(String.valueOf(EqualizerSettings.getBand(MainActivity.this, 4)) + " Middle right", 0);
            }
        });

        findViewById(R.id.button_equalizer_rightear_band1_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decreaseBand(4);
                refreshEqualizerText();
                showMessage(String.valueOf(EqualizerSettings.getBand(MainActivity.this, 4)) + " Middle right", 0);
            }
        });

        findViewById(R.id.button_equalizer_rightear_band2_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                increaseBand(5);
                refreshEqualizerText();
                showMessage(String.valueOf(EqualizerSettings.getBand(MainActivity.this, 5)) + " High right", 0);
            }
        });

        findViewById(R.id.button_equalizer_rightear_band2_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decreaseBand(5);
                refreshEqualizerText();
                showMessage(String.valueOf(EqualizerSettings.getBand(MainActivity.this, 5)) + " High right", 0);
            }
        });
    }

    private void releaseHandlers ()
    {
    }

    /**
     * Posts refreshAllViews 100 ms later on a Handler tied to the calling thread's looper;
     * onResume calls it on the main thread, so the views are updated on the UI thread after resume
     * has finished.
     */
    private void scheduleRefresh ()
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                refreshAllViews();
            }
        };

        Handler handler = new Handler();
        handler.postDelayed(r, 100L);
    }

    private void clearPendingWork ()
    {
    }

    /**
     * Redraws every value and state-dependent view from storage and MainService.state; both
     * scheduleRefresh and refreshIfVisible come through here.
     */
    private void refreshAllViews ()
    {
        refreshVolumeText();
        refreshEqualizerText();
        refreshDeviceSpinners();
        updateFabIcon();
        updateStatusText();
    }

    /**
     * Shows the stored level itself, not the gain derived from it.
     */
    private void refreshVolumeText ()
    {
        TextView textView;
        textView = findViewById(R.id.textView_volume);
        textView.setText(String.valueOf(VolumeSettings.getVolume(this)));
    }

    /**
     * The six text views follow band indexes 0 to 5, left ear first.
     */
    private void refreshEqualizerText ()
    {
        TextView textView;
        textView = findViewById(R.id.textView_equalizer_leftear_band0_value);
        textView.setText(String.valueOf(EqualizerSettings.getBand(this, 0)));
        textView = findViewById(R.id.textView_equalizer_leftear_band1_value);
        textView.setText(String.valueOf(EqualizerSettings.getBand(this, 1)));
        textView = findViewById(R.id.textView_equalizer_leftear_band2_value);
        textView.setText(String.valueOf(EqualizerSettings.getBand(this, 2)));
        textView = findViewById(R.id.textView_equalizer_rightear_band0_value);
        textView.setText(String.valueOf(EqualizerSettings.getBand(this, 3)));
        textView = findViewById(R.id.textView_equalizer_rightear_band1_value);
        textView.setText(String.valueOf(EqualizerSettings.getBand(this, 4)));
        textView = findViewById(R.id.textView_equalizer_rightear_band2_value);
        textView.setText(String.valueOf(EqualizerSettings.getBand(this, 5)));
    }

    /**
     * Settles on one recording and one playback device id and brings storage, MainService and the
     * spinners into line. With no stored flag it takes EchoEngine's current device without storing
     * it; with the flag set it rewrites the stored id and resends it to MainService. Spinners are
     * then locked while recording and unlocked when stopped.
     */
    private void refreshDeviceSpinners ()
    {
        int selectedDeviceId;

        int recordingDeviceId;
        // Example: on first run the flag is unset, so EchoEngine's input id is used, and if the
        // spinner selects that same id nothing is stored until the user picks a device.
        if (ButtonRecordingDeviceFlag.isButtonDeviceSet(this) == false) {
            recordingDeviceId = EchoEngine.getInputDevice();
        } else {
            recordingDeviceId = RecordingDeviceSettings.getRecordingDevice(this);
            RecordingDeviceSettings.setRecordingDevice(this, recordingDeviceId);
            ButtonRecordingDeviceFlag.setButtonDeviceSet(this, true);
            MainService.setRecordingDevice(recordingDeviceId);
        }

        if (recordingDevicesSpinner != null) {
            // The id selectDevice returns is compared with the id it was given. When they
            // differ, that result replaces the id and is saved, flagged and sent to the service,
            // so storage, service and spinner end on the same value.
            selectedDeviceId = recordingDevicesSpinner.selectDevice(recordingDeviceId);
            if (recordingDeviceId != selectedDeviceId) {
                recordingDeviceId = selectedDeviceId;
                RecordingDeviceSettings.setRecordingDevice(this, recordingDeviceId);
                ButtonRecordingDeviceFlag.setButtonDeviceSet(this, true);
                MainService.setRecordingDevice(recordingDeviceId);
            }
        }

        // RecordingDeviceSetFlag marks that a playback device has been stored.
        int playbackDeviceId;
        // Mirrors the recording branch: an unset flag uses EchoEngine's output device, a set flag
        // re-stores and resends the saved id.
        if (RecordingDeviceSetFlag.isRecordingDeviceSet(this) == false) {
            playbackDeviceId = EchoEngine.getOutputDevice();
        } else {
            playbackDeviceId = PlaybackDeviceSettings.getPlaybackDevice(this);
            PlaybackDeviceSettings.setPlaybackDevice(this, playbackDeviceId);
            RecordingDeviceSetFlag.setRecordingDeviceSet(this, true);
            MainService.setPlaybackDevice(playbackDeviceId);
        }

        if (playbackDevicesSpinner != null) {
            // Same reconciliation as for recording: when selectDevice returns a different id, that
            // id replaces the stored one and is sent to MainService.
            selectedDeviceId = playbackDevicesSpinner.selectDevice(playbackDeviceId);
            if (playbackDeviceId != selectedDeviceId) {
                playbackDeviceId = selectedDeviceId;
                PlaybackDeviceSettings.setPlaybackDevice(this, playbackDeviceId);
                RecordingDeviceSetFlag.setRecordingDeviceSet(this, true);
                MainService.setPlaybackDevice(playbackDeviceId);
            }
        }

        // States other than RECORDING and STOPPED leave the spinners' enabled state as it was and
        // are only logged.
        if (MainService.state == MainService.RecordState.RECORDING) {
            if (recordingDevicesSpinner != null) {
                recordingDevicesSpinner.setEnabled(false);
            }

            if (playbackDevicesSpinner != null) {
                playbackDevicesSpinner.setEnabled(false);
            }
        }

        else if (MainService.state == MainService.RecordState.STOPPED) {
            if (recordingDevicesSpinner != null) {
                recordingDevicesSpinner.setEnabled(true);
            }

            if (playbackDevicesSpinner != null) {
                playbackDevicesSpinner.setEnabled(true);
            }
        }

        else {
            Log.d("MainActivity", "Unexpected current_state");
        }
    }

    /**
     * Shows the stop icon while recording and the play icon while stopped, so the icon shows what
     * a click will do.
     */
    private void updateFabIcon() {
        FloatingActionButton fab = null;

        if (MainService.state == MainService.RecordState.RECORDING) {
            fab = findViewById(R.id.fab_recordstop);
            if (fab == null) return;
            fab.setImageResource(R.mipmap.icon_fab_stop);
        }

        else if (MainService.state == MainService.RecordState.STOPPED) {
            Log.d("MainActivity", "Stopped");
            fab = findViewById(R.id.fab_recordstop);
            if (fab == null) return;
            fab.setImageResource(R.mipmap.icon_fab_play);
        }

        else {
            Log.d("MainActivity", "Unexpected current_state");
        }
    }

    /**
     * While recording all three status lines show the echoing text; while stopped each tab gets
     * its own warning string.
     */
    private void updateStatusText() {
        TextView txtViewSettingsStatus;
        TextView txtViewVolumeStatus;
        TextView txtViewEqualizerStatus;

        txtViewSettingsStatus = this.findViewById(R.id.status_settings_text);
        txtViewVolumeStatus = this.findViewById(R.id.status_volume_text);
        txtViewEqualizerStatus = this.findViewById(R.id.status_equalizer_text);

        if (MainService.state == MainService.RecordState.RECORDING) {
            if (txtViewSettingsStatus != null) txtViewSettingsStatus.setText(R.string.status_echoing);
            if (txtViewVolumeStatus != null) txtViewVolumeStatus.setText(R.string.status_echoing);
            if (txtViewEqualizerStatus != null) txtViewEqualizerStatus.setText(R.string.status_echoing);
        }

        else if (MainService.state == MainService.RecordState.STOPPED) {
            if (txtViewSettingsStatus != null) txtViewSettingsStatus.setText(R.string.settings_status_warning);
            if (txtViewVolumeStatus != null) txtViewVolumeStatus.setText(R.string.volume_status_warning);
            if (txtViewEqualizerStatus != null) txtViewEqualizerStatus.setText(R.string.equalizer_status_warning);
        }

        else {
            Log.d("MainActivity", "Unexpected current_state");
        }
    }

    /**
     * Puts the denied message on all three status lines; the next updateStatusText call replaces
     * it based on MainService.state.
     */
    private void showPermissionDenied() {
        TextView txtViewSettingsStatus;
        TextView txtViewVolumeStatus;
        TextView txtViewEqualizerStatus;

        txtViewSettingsStatus = this.findViewById(R.id.status_settings_text);
        txtViewVolumeStatus = this.findViewById(R.id.status_volume_text);
        txtViewEqualizerStatus = this.findViewById(R.id.status_equalizer_text);

        if (txtViewSettingsStatus != null) txtViewSettingsStatus.setText(R.string.status_record_audio_denied);
        if (txtViewVolumeStatus != null) txtViewVolumeStatus.setText(R.string.status_record_audio_denied);
        if (txtViewEqualizerStatus != null) txtViewEqualizerStatus.setText(R.string.status_record_audio_denied);
    }

    /**
     * Static and Context-based so it can run without this activity's views;
     * onRequestPermissionsResult passes the application context.
     */
    public static void showPermissionNeededToast (Context ctx) {
        Toast.makeText(ctx, ctx.getString(R.string.status_need_record_audio_permission), Toast.LENGTH_SHORT).show();
    }

    /**
     * Nothing is shown unless AccessibilityChecker reports accessibility active, and a null
     * message is dropped. A positive duration only selects the delayed path, which waits a fixed
     * 1000 ms rather than the given value; every caller in this class passes 0, so toasts appear
     * at once.
     */
    private void showMessage(String message, long duration) {
        if (message == null) return;

        if (AccessibilityChecker.isAccessibilityActive(this) == false) {
            return;
        }

        if (duration > 0) {
            int delay = 1000;
            DelayedToast.showDelayedToast(this, message, Toast.LENGTH_SHORT, delay);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Used both for the check and for the request, so the request asks for exactly what
     * hasRecordPermission tests; onRequestPermissionsResult compares its grant count with the
     * requested list's length.
     */
    private static final String[] requiredPermissions= new String[] {
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Before Android M permissions are granted at install, so the runtime check is skipped; a null
     * context also counts as granted. Otherwise the first permission not granted returns false,
     * and an empty list returns true.
     */
    private static boolean hasPermissions(Context ctx, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.w("MainActivity", "hasPermissions: API version < M, returning true by default");
            return true;
        }

        if (ctx == null) return true;

        for (String p : permissions) {
            boolean isGranted = ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED;
            if (!isGranted) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasRecordPermission(Context ctx) {
        return hasPermissions(ctx, requiredPermissions);
    }

    /**
     * Level 5 counts as the default for volume and for each band. For example, bands 4 5 5 5 5 5
     * give "Left 4 5 5 Right default", and all six at 5 give "Left default Right default". Tab
     * indexes other than 0 to 2 return null, which showMessage ignores.
     */
    private String buildStatusText(int tabIndex) {
        String statusText = null;

        switch (tabIndex) {
            case 0:
                int volumeSetting = VolumeSettings.getVolume(this);
                if (volumeSetting == 5) {
                    statusText = "Volume default";
                } else {
                    statusText = "Volume " + String.valueOf(volumeSetting);
                }
                return statusText;

            case 1:
                statusText = null;
                int gain0 = EqualizerSettings.getBand(this, 0);
                int gain1 = EqualizerSettings.getBand(this, 1);
                int gain2 = EqualizerSettings.getBand(this, 2);
                int gain3 = EqualizerSettings.getBand(this, 3);
                int gain4 = EqualizerSettings.getBand(this, 4);
                int gain5 = EqualizerSettings.getBand(this, 5);
                int gain6 = EqualizerSettings.getBand(this, 6);
                // The left part ends in a space so the right part can be appended directly; bands
                // 5 5 5 5 6 5 give "Left default Right 5 6 5".
                if (gain0 == 5 && gain1 == 5 && gain2 == 5) {
                    statusText = "Left default ";
                } else {
                    statusText = "Left ";
                    statusText += String.valueOf(gain0) + " ";
                    statusText += String.valueOf(gain1) + " ";
                    statusText += String.valueOf(gain2) + " ";
                }
                if (gain3 == 5 && gain4 == 5 && gain5 == 5) {
                    statusText += "Right default";
                } else {
                    statusText += "Right ";
                    statusText += String.valueOf(gain3) + " ";
                    statusText += String.valueOf(gain4) + " ";
                    statusText += String.valueOf(gain5);
                }
                return statusText;

            case 2:
                statusText = "Settings";
                return statusText;
        }

        return null;
    }

    /**
     * Shows flipper child index, fills the indicator at the same position and outlines the rest,
     * then announces the tab's summary. Indicator i matches flipper child i because
     * addTabIndicators adds one per child in order.
     */
    private void showTab(int index) {
        getFlipper().setDisplayedChild(index);

        LinearLayout tabLayout;
        tabLayout = findViewById(R.id.tabholder);
        if (tabLayout != null) {
            int count = tabLayout.getChildCount();
            for (int i = 0; i < count; ++i) {
                View child = tabLayout.getChildAt(i);
                if (child == null) continue;
                if (i == index) {
                    child.setBackgroundResource(R.drawable.shape_ring1_filled);
                } else {
                    child.setBackgroundResource(R.drawable.shape_ring1);
                }
            }
        }

        // Toast
        String statusMessage = buildStatusText(index);
        long delay = 0;
        showMessage(statusMessage, delay);
    }

    /**
     * Raises one band by a level and resends all six gains, since MainService takes them together;
     * no upper bound is applied here.
     */
    private void increaseBand(int bandIndex) {
        int gain = EqualizerSettings.getBand(this, bandIndex) + 1;
        EqualizerSettings.setBand(this, bandIndex, gain);
        MainService.setEqualizerGains(
                EqualizerSettings.getBandGain(this, 0),
                EqualizerSettings.getBandGain(this, 1),
                EqualizerSettings.getBandGain(this, 2),
                EqualizerSettings.getBandGain(this, 3),
                EqualizerSettings.getBandGain(this, 4),
                EqualizerSettings.getBandGain(this, 5));
    }

    /**
     * Same as increaseBand but one level down; all six gains are resent, not only the changed one.
     */
    private void decreaseBand(int bandIndex) {
        int gain = EqualizerSettings.getBand(this, bandIndex) - 1;
        EqualizerSettings.setBand(this, bandIndex, gain);
        MainService.setEqualizerGains(
                EqualizerSettings.getBandGain(this, 0),
                EqualizerSettings.getBandGain(this, 1),
                EqualizerSettings.getBandGain(this, 2),
                EqualizerSettings.getBandGain(this, 3),
                EqualizerSettings.getBandGain(this, 4),
                EqualizerSettings.getBandGain(this, 5));
    }

    /**
     * Static hook to redraw the screen from outside the activity; it does nothing while instance
     * is null. Because it calls refreshAllViews directly and that touches views, it has to be
     * called on the main thread.
     */
    public static void refreshIfVisible() {
        if (MainActivity.instance == null) {
            return;
        }
        MainActivity.instance.refreshAllViews();
    }

    /**
     * Without the permission it only asks for it, and onRequestPermissionsResult calls back here
     * once it is granted, so the click still takes effect. With it, MainService.state picks the
     * action: RECORDING stops, and any other state starts.
     */
    private void toggleRecording() {
        if (hasRecordPermission(this) == false) {
            requestRecordPermission();
            return;
        }

        if (MainService.state == MainService.RecordState.RECORDING) {
            MainService.stopRecording(this, false);
        } else {
            MainService.startRecording(this, false);
        }
    }

    /**
     * Request code 0 is the one onRequestPermissionsResult handles itself; other codes go to the
     * superclass.
     */
    private void requestRecordPermission() {
        ActivityCompat.requestPermissions(
                this,
                requiredPermissions,
                0);
    }

    /**
     * Lazy lookup so the many flipper calls share a single findViewById.
     */
    private ViewFlipper getFlipper() {
        if (viewFlipper == null) {
            viewFlipper = findViewById(R.id.view_flipper);
        }
        return viewFlipper;
    }

    /**
     * Adds one ring view per flipper child to the tab holder, each 24 by 24 with 12 side margins
     * and a 3 top margin, all raw pixels rather than density-independent units. It runs once from
     * onCreate; a second call would add another full row.
     */
    private void addTabIndicators() {
        final int miniRingSize = 24;
        final int horizontalSpacePixels = 12;
        final int verticalSpacePixels = 3;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(miniRingSize, miniRingSize);
        if (lp != null) {
            lp.topMargin = verticalSpacePixels;
            lp.leftMargin = horizontalSpacePixels;
            lp.rightMargin = horizontalSpacePixels;
        }

        LinearLayout tabLayout;
        tabLayout = findViewById(R.id.tabholder);
        if (lp != null && tabLayout != null) {
            int count = getFlipper().getChildCount();
            for (int i = 0; i < count; ++i) {
                View v = new View(this);
                if (v == null) {
                    continue;
                }

                v.setBackgroundResource(R.drawable.shape_ring1);
                tabLayout.addView(v, lp);
            }
        }
    }

    /**
     * Returns false without changing anything on the first tab or an out-of-range index; otherwise
     * it sets the animations before showTab so the new tab slides in from the left.
     */
    private boolean showPreviousTab() {
        int currentTab = getFlipper().getDisplayedChild();
        if (currentTab <= 0 || currentTab >= getFlipper().getChildCount()) {
            return false;
        }

        getFlipper().setInAnimation(this, R.anim.in_from_left);
        getFlipper().setOutAnimation(this, R.anim.out_to_right);
        showTab(currentTab - 1);
        return true;
    }

    /**
     * Mirror of showPreviousTab: with 3 children a current index of 2 is the last tab and returns
     * false.
     */
    private boolean showNextTab() {
        int currentTab = getFlipper().getDisplayedChild();
        if (currentTab >= getFlipper().getChildCount() - 1 || currentTab < 0) {
            return false;
        }

        getFlipper().setInAnimation(this, R.anim.in_from_right);
        getFlipper().setOutAnimation(this, R.anim.out_to_left);
        showTab(currentTab + 1);
        return true;
    }

    private void initTabs() {
        addTabIndicators();
    }

    private void showFirstTab() {
        showTab(0);
    }

    private void releaseAudio ()
    {
    }

    private void clearState ()
    {
    }

    /**
     * Each holder is built only while still null, so repeated calls keep the existing objects.
     */
    private void createControllers()
    {
        if (volumeSettings == null) {
            volumeSettings = new VolumeSettings(this);
        }

        if (equalizerSettings == null) {
            equalizerSettings = new EqualizerSettings(this);
        }

        if (recordingDeviceChange == null){
            recordingDeviceChange = new ButtonRecordingDeviceFlag(this);
        }

        if (recordingDeviceStore == null) {
            recordingDeviceStore = new RecordingDeviceSettings(this);
        }

        if (playbackDeviceChange == null){
            playbackDeviceChange = new RecordingDeviceSetFlag(this);
        }

        if (playbackDeviceStore == null) {
            playbackDeviceStore = new PlaybackDeviceSettings(this);
        }
    }

    /**
     * Calls initialize on each holder that exists and then drops it, leaving all six null so
     * attachControllers loads nothing until createControllers runs again.
     */
    private void disposeControllers ()
    {
        if (volumeSettings != null) {
            volumeSettings.initialize(this);
        }
        volumeSettings = null;

        if (equalizerSettings != null) {
            equalizerSettings.initialize(this);
        }
        equalizerSettings = null;

        if (recordingDeviceChange != null) {
            recordingDeviceChange.initialize(this);
        }
        recordingDeviceChange = null;

        if (recordingDeviceStore != null) {
            recordingDeviceStore.initialize(this);
        }
        recordingDeviceStore = null;

        if (playbackDeviceChange != null) {
            playbackDeviceChange.initialize(this);
        }
        playbackDeviceChange = null;

        if (playbackDeviceStore != null) {
            playbackDeviceStore.initialize(this);
        }
        playbackDeviceStore = null;
    }

    /**
     * Loads each stored value through its static loader, only for holders that exist; onResume
     * calls it after onCreate has created them.
     */
    private void attachControllers()
    {
        if (volumeSettings != null) {
            VolumeSettings.loadVolume(this);
        }

        if (equalizerSettings != null) {
            EqualizerSettings.loadAllBands(this);
        }

        if (recordingDeviceChange != null) {
            ButtonRecordingDeviceFlag.loadButtonDeviceSet(this);
        }

        if (recordingDeviceStore != null) {
            RecordingDeviceSettings.loadRecordingDevice(this);
        }

        if (playbackDeviceChange != null) {
            RecordingDeviceSetFlag.loadRecordingDeviceSet(this);
        }

        if (playbackDeviceStore != null) {
            PlaybackDeviceSettings.loadPlaybackDevice(this);
        }
    }

    private void stopMonitoring ()
    {
    }

    private void incrementVolume() {
        VolumeSettings.setVolume(this, VolumeSettings.getVolume(this) + 1);
        MainService.setVolumeGain(VolumeSettings.getVolumeGain(this));
    }

    /**
     * Back ends this activity directly in place of the default handling.
     */
    @Override
    public void onBackPressed () {
        finish();
    }

    /**
     * The content view is set before the license check; when LicenseChecker asks to stop, the
     * activity finishes before any tabs, settings holders or listeners are set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        boolean stopActivity = LicenseChecker.enforceLicense(this);
        if (stopActivity) {
            finish();
            return;
        }

        // Kept for the 2% swipe threshold in onTouchEvent.
        Point screenSize = ScreenMetrics.getScreenSize(this);
        this.screenWidth = screenSize.x;
        this.screenHeight = screenSize.y;

        // Locks portrait, makes the volume keys control STREAM_MUSIC, and keeps the screen on
        // while this window is shown.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Indicators need the flipper's children, which setContentView created; bindViews comes
        // last so the listeners attach to the loaded layout.
        initTabs();

        createControllers();

        bindViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseHandlers();

        // Disposing the holders here pairs with createControllers in onCreate.
        disposeControllers();

        clearState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_contactus) {
            UtilityMenu.sendFeedback(this);
        }

        else if (id == R.id.action_rate) {
            UtilityMenu.rateApp(this);
        }

        else if (id == R.id.action_help) {
            HelpSimpleActivity.start(this, R.layout.activity_simple_help, "Help.  Press Back to return.  Swipe up and down, or Click to listen to the different Help sections", null);
        }

        else if (id == R.id.action_whatsnew) {
            HelpSimpleActivity.start(this, R.layout.activity_simple_whatsnew, "What's New.  Press Back to return.  Swipe up and down, or Click to listen to the different Help sections", null);
        }

        // Handled ids still reach the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared first so refreshIfVisible stops reaching this activity as soon as it leaves the
        // foreground.
        MainActivity.instance = null;

        releaseAudio();

        stopMonitoring();

        clearPendingWork();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Counts granted results and treats anything fewer than the requested count as denied.
        // Example: one permission requested and granted gives 1 of 1, so toggleRecording runs
        // again, now passes its check and starts or stops MainService.
        int granted = 0;
        for (int i = 0; i < grantResults.length; ++i) {
            boolean isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            if (isGranted) {
                ++granted;
            }
        }

        if (granted < permissions.length) {
            // Permission request was denied.
            showPermissionNeededToast(getApplicationContext());
            showPermissionDenied();
        } else {
            toggleRecording();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Order: tab 0 is shown and announced, stored values are loaded, a refresh is queued for
        // 100 ms later, the days-left toast is shown, and only then is instance published for
        // refreshIfVisible.
        showFirstTab();

        attachControllers();

        scheduleRefresh();

        Toast.makeText(this, "Free Trial: " + String.valueOf(TrialHelper.getTrialDaysLeft(this)) + " days left", Toast.LENGTH_LONG)
                .show();

        MainActivity.instance = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {
        // A swipe is judged only from the down and up X positions, and a move must exceed 2% of
        // screen width. Example: on a 1080 px wide screen the threshold is 21.6 px, so a 30 px
        // move to the right shows the previous tab and a 20 px move does nothing.
        switch (touchevent.getAction()) {
            // when user first touches the screen we get the x coordinate
            case MotionEvent.ACTION_DOWN:
                touchStartX = touchevent.getX();
                break;

            case MotionEvent.ACTION_UP:
                float currentX = touchevent.getX();

                // Handling left to right screen swipe.
                if (currentX - touchStartX > screenWidth * 0.02F) {
                    showPreviousTab();
                }

                // Handling right to left screen swipe.
                else if (touchStartX - currentX > screenWidth * 0.02F) {
                    showNextTab();
                }
                break;

                default:
                    break;
        }

        // Returns false on every path, so the event is never marked as consumed here.
        return false;
    }
}
