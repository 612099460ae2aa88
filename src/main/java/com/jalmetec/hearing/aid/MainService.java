/*
 * Runs the audio engine inside a foreground service and drives it through start commands. Static
 * helpers such as startRecording send an intent, and onStartCommand hands its action to
 * handleAction. handleAction moves the static state between STOPPED and RECORDING, starts or stops
 * the static EchoEngine, and then either refreshes the notification or stops the service. Engine,
 * state, pending intents and handler are static; onCreate resets the state, and onDestroy stops
 * the engine, drops the notification and clears them. Volume, equalizer and device settings are
 * read only when the engine starts.
 */
package com.jalmetec.hearing.aid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.Toast;

import com.jalmetec.hearing.aid.oreo.demo.R;

public class MainService extends Service {

    /**
     * Non-null only while an engine runs: startEngine sets it and stopEngine nulls it.
     */
    public static EchoEngine echoEngine = null;

    public enum RecordState {
        RECORDING,
        STOPPED
    }

    /**
     * Callers share this value: startRecording and stopRecording read it to skip commands that
     * would change nothing.
     */
    public static RecordState state = RecordState.STOPPED;

    /**
     * Notification action intents, built on first use and reused until onDestroy clears them.
     */
    private static PendingIntent recordIntent = null;
    private static PendingIntent stopIntent = null;
    private static PendingIntent toggleIntent = null;
    private static PendingIntent contentIntent = null;

    private static NotificationCompat.Builder notificationBuilder = null;

    private static Handler handler = null;

    private static PendingIntent createPendingIntent(Context context, String action) {
        Intent si = new Intent(context, MainService.class);
        si.setAction(action);
        // Every call uses request code 0 and flags 0, but the differing actions keep the three
        // pending intents distinct, since intent matching compares actions.
        return PendingIntent.getService(context, 0, si, 0);
    }

    private static void ensureRecordIntent(Context context) {
        if(recordIntent == null) {
            recordIntent = createPendingIntent(context, "com.jalmetec.hearing.aid.MainService.RECORD");
        }
    }

    private static void ensureStopIntent(Context context) {
        if(stopIntent == null) {
            stopIntent = createPendingIntent(context, "com.jalmetec.hearing.aid.MainService.STOP");
        }
    }

    private static void ensureToggleIntent(Context context) {
        if(toggleIntent == null) {
            toggleIntent = createPendingIntent(context, "com.jalmetec.hearing.aid.MainService.RECORDPAUSE_TOGGLE");
        }
    }

    private static void ensureContentIntent(Context context) {
        if(contentIntent == null) {
            Intent mainintent = new Intent(context, MainActivity.class);

            if(mainintent != null) {
                // NEW_TASK together with CLEAR_TASK opens MainActivity as the only activity in a
                // fresh task.
                mainintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                final int reqCode = 0;

                contentIntent = PendingIntent.getActivity(context, reqCode, mainintent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
    }

    /**
     * onStartCommand reads the extras back under the same keys, and ifromalarm travels as 1 or 0.
     */
    private static void sendCommand(Context context, String action, String input_key1_String, String input_key2_String, int ifromalarm) {
        Intent serviceIntent = new Intent(context, MainService.class);
        serviceIntent.setAction(action);
        serviceIntent.putExtra("input_key1String", input_key1_String);
        serviceIntent.putExtra("input_key2String", input_key2_String);
        serviceIntent.putExtra("input_key3Int", ifromalarm);
        context.startService(serviceIntent);
    }

    public static void startRecording(Context context, boolean bfromalarm) {

        // state changes only once the service handles the command, so a second call made before
        // that still sends; handleAction then ignores the repeat.
        if(state == RecordState.RECORDING) {
            return;
        }

        sendCommand(context, "com.jalmetec.hearing.aid.MainService.RECORD", null, null, bfromalarm ? 1 : 0);
    }

    public static void stopRecording(Context context, boolean bfromalarm) {

        if(state == RecordState.STOPPED) {
            return;
        }

        sendCommand(context, "com.jalmetec.hearing.aid.MainService.STOP", null, null, bfromalarm ? 1 : 0);
    }

    public static void setVolumeGain(float fVolume) {

        // Copied to a local so that the null check and the call use the same engine, even if
        // stopEngine clears the field in between.
        EchoEngine iengine = echoEngine;

        if(iengine == null) {
            return;
        }

        iengine.setVolume(fVolume);
    }

    public static void setEqualizerGains(float f1, float f2, float f3, float f4, float f5, float f6) {

        EchoEngine iengine = echoEngine;

        if(iengine == null) {
            return;
        }

        iengine.setEqualizer(f1, f2, f3, f4, f5, f6);
    }

    public static void setRecordingDevice(int ideviceid) {}

    public static void setPlaybackDevice(int ideviceid) {}

    private void initHandler() {
        getHandler(this);
    }

    private void releaseHandler() {
        if(handler != null) {
            // Removes queued messages so none is handled after the service is destroyed; the next
            // onCreate makes a fresh handler.
            handler.removeMessages(10);
            handler.removeMessages(11);
            handler.removeMessages(18);
            handler.removeMessages(20);
            handler = null;
        }
    }

    /**
     * Creates the shared handler only once: message 11 shows the bundle's "output_key1String" as a
     * short toast, 18 runs the refresh action through handleAction, and 20 stops recording.
     */
    private static Handler getHandler(final MainService service) {

        Handler ihandler = handler;

        if(ihandler != null) {
            return ihandler;
        }

        // The no-argument constructor binds to the calling thread's Looper, which is the main
        // thread when this is reached from onCreate.
        handler = new Handler() {
            public void handleMessage(Message msg) {

                int imessagewhat = msg.what;

                if(imessagewhat == 11) {
                    Bundle outputbundle = msg.getData();

                    String smessage = null;

                    if(outputbundle != null) {
                        smessage = outputbundle.getString("output_key1String");
                    }

                    if(smessage != null) {
                        Toast.makeText(service, smessage, Toast.LENGTH_SHORT).show();
                    }
                }
                else if(imessagewhat == 18) {
                    service.dispatchAction("com.jalmetec.hearing.aid.MainService.REFRESH_BUTTONS_COUNTER_WIDGETS_NOTIFICATIONS");
                }
                else if(imessagewhat == 20) {
                    // Sends a STOP command instead of stopping directly, and nothing is sent if
                    // state is already STOPPED.
                    stopRecording(service, false);
                }
            }
        };

        return handler;
    }

    private void initState() {
        clearState();
    }

    private void clearState() {
        // Both onCreate and onDestroy use this, so every service instance starts and ends in
        // STOPPED.
        state = RecordState.STOPPED;
    }

    private void createNotificationChannel() {

        // Notification channels exist only from Android 8.0 (API 26), and older versions ignore
        // the builder's channel id.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("recording_channel", "Playing", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Playing notification needed for stability during recording.");
            NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            if(channel != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void updateNotification(RecordState istate) {

        // These defaults give the stopped look, and the switch overrides the icons and text for
        // the current state.
        int ismallicon = R.drawable.notification_setsmallicon_stop_hollow_150x150;
        int iaction1 = R.drawable.notification_action_play;
        int iaction2 = R.drawable.notification_action_stop;
        int iaction3 = R.drawable.notification_action_play;

        String title = "Click to show..";

        switch (istate) {
            case RECORDING:

                title = getString(R.string.title_notifications_playing);
                ismallicon = R.drawable.earpiece1_transparent_white_512x512_420x420_blur_36x36;
                iaction1 = R.drawable.notification_action_record_ring;
                iaction3 = R.drawable.notification_action_record_ring;

                break;

            case STOPPED:

                title = getString(R.string.title_notifications_notrecordingorplaying);
                iaction2 = R.drawable.notification_action_stop_ring;
                iaction3 = R.drawable.notification_action_play;

                break;
        }

        ensureRecordIntent(this);
        ensureStopIntent(this);
        ensureToggleIntent(this);
        ensureContentIntent(this);

        // Each update makes a new builder, so no action or setting carries over from the previous
        // state.
        notificationBuilder = new NotificationCompat.Builder(this, "recording_channel");

        notificationBuilder.setSmallIcon(ismallicon);

        Bitmap ibitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.notification_setlargeicon1_96x96);

        notificationBuilder.setLargeIcon(ibitmap1);

        notificationBuilder.setColor(Color.WHITE);
        notificationBuilder.setLights(Color.GREEN, 300, 300);

        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(title);

        notificationBuilder.setOngoing(false);

        NotificationCompat.BigTextStyle istyle = new NotificationCompat.BigTextStyle().bigText(title);

        notificationBuilder.setStyle(istyle);

        if(contentIntent != null) {
            notificationBuilder.setContentIntent(contentIntent);
        }

        NotificationCompat.Action action1 = new NotificationCompat.Action.Builder(iaction1, "Rec", recordIntent)
                .extend(new NotificationCompat.Action.WearableExtender().setAvailableOffline(false)).build();

        NotificationCompat.Action action2 = new NotificationCompat.Action.Builder(iaction2, "Stop", stopIntent)
                .extend(new NotificationCompat.Action.WearableExtender().setAvailableOffline(false)).build();

        NotificationCompat.Action action3 = new NotificationCompat.Action.Builder(iaction3, "Toggle", toggleIntent)
                .extend(new NotificationCompat.Action.WearableExtender().setHintDisplayActionInline(true).setAvailableOffline(false)).build();

        // Only one action button is shown: Rec while stopped and Stop while recording.
        if(istate == RecordState.STOPPED) {
            notificationBuilder.addAction(action1);
        }
        else {
            notificationBuilder.addAction(action2);
        }

        if(istate == RecordState.RECORDING) {
            // While recording the bar is indeterminate; otherwise it sits at 0.
            notificationBuilder.setProgress(100, 50, true);
        }
        else {
            notificationBuilder.setProgress(100, 0, false);
        }

        Notification inotification = notificationBuilder.build();

        // Posting with id 1 and then going foreground with the same id keeps one notification,
        // which each update replaces.
        NotificationManagerCompat.from(this).notify(1, inotification);

        startForeground(1, inotification);
    }

    /**
     * RECORD acts only from STOPPED and STOP only from RECORDING (a STOP while stopped only stops
     * the service); the toggle picks by current state. Any other action, refresh included, just
     * updates.
     */
    private void handleAction(String saction, int ifromalarm, String input_key1_String, String input_key2_String) {

        boolean bstart = false;
        boolean bstop = false;
        boolean btoggle = false;

        if(saction.equals("com.jalmetec.hearing.aid.MainService.RECORD")) {
            bstart = true;
        }
        else if(saction.equals("com.jalmetec.hearing.aid.MainService.STOP")) {
            bstop = true;
        }
        else if(saction.equals("com.jalmetec.hearing.aid.MainService.RECORDPAUSE_TOGGLE")) {
            btoggle = true;
        }

        //toggle stops when recording, otherwise starts
        if(btoggle) {
            if(state == RecordState.RECORDING) {
                bstop = true;
            }
            else {
                bstart = true;
            }
        }

        // Example: a refresh while STOPPED refreshes MainActivity and stops the service; while
        // RECORDING it falls through and redraws the notification.
        if(!bstart && !bstop) {
            if("com.jalmetec.hearing.aid.MainService.REFRESH_BUTTONS_COUNTER_WIDGETS_NOTIFICATIONS".equals(saction)) {
                MainActivity.refreshIfVisible();
            }

            if(state == RecordState.STOPPED) {
                stopSelf();
                return;
            }
        }
        else {
            RecordState inextstate;

            if(bstart) {
                if(state != RecordState.STOPPED) {
                    // A RECORD while already recording returns before the engine or the
                    // notification is touched.
                    return;
                }

                inextstate = RecordState.RECORDING;
            }
            else {
                if(state != RecordState.RECORDING) {
                    stopSelf();
                    return;
                }

                stopEngine();

                inextstate = RecordState.STOPPED;
            }

            // Example: a RECORD from STOPPED without record permission makes startEngine return
            // false, so state stays STOPPED and the service stops itself.
            if(bstart && !startEngine(this)) {
                inextstate = RecordState.STOPPED;
            }

            state = inextstate;

            // Runs after the state change, so the activity sees the new value.
            MainActivity.refreshIfVisible();

            if(state == RecordState.STOPPED) {
                stopSelf();
                return;
            }
        }

        updateNotification(state);
    }

    /**
     * Nulling the field makes later setVolumeGain/setEqualizerGains calls no-ops.
     */
    private static void stopEngine() {
        if(echoEngine == null) {
            return;
        }

        // The engine is reconfigured with everything off before its native handle is freed.
        echoEngine.configure(false, false, 0, false, 0);
        echoEngine.release();
        echoEngine = null;
    }

    private static boolean startEngine(Context context) {

        if(!MainActivity.hasRecordPermission(context)) {
            MainActivity.showPermissionNeededToast(context.getApplicationContext());
            return false;
        }

        // A running engine is torn down first, so each start gets a new native handle.
        if(echoEngine != null) {
            stopEngine();
        }

        if(echoEngine == null) {
            echoEngine = new EchoEngine();
        }

        EchoEngine iengine = echoEngine;

        if(iengine == null) {
            return false;
        }

        // Volume and equalizer are applied before configure, from cached or freshly loaded
        // settings.
        iengine.setVolume(VolumeSettings.getVolumeGain(context));

        iengine.setEqualizer(EqualizerSettings.getBandGain(context, 0),
                EqualizerSettings.getBandGain(context, 1),
                EqualizerSettings.getBandGain(context, 2),
                EqualizerSettings.getBandGain(context, 3),
                EqualizerSettings.getBandGain(context, 4),
                EqualizerSettings.getBandGain(context, 5));

        // This result decides whether handleAction enters RECORDING.
        return iengine.configure(true, ButtonRecordingDeviceFlag.isButtonDeviceSet(context), RecordingDeviceSettings.getRecordingDevice(context), RecordingDeviceSetFlag.isRecordingDeviceSet(context), PlaybackDeviceSettings.getPlaybackDevice(context));
    }

    private void dispatchAction(String saction) {
        // Internal actions carry no alarm flag and no string parameters.
        handleAction(saction, 0, null, null);
    }

    public MainService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        initHandler();
        initState();
        createNotificationChannel();
    }

    @Override
    public void onDestroy() {

        // The engine may still be running at this point; if state is RECORDING, this redraws the
        // notification before stopEngine and clearPendingIntents remove it.
        dispatchAction("com.jalmetec.hearing.aid.MainService.REFRESH_BUTTONS_COUNTER_WIDGETS_NOTIFICATIONS");

        stopEngine();
        clearPendingIntents();
        clearState();
        releaseHandler();
    }

    @Override
    public int onStartCommand(Intent intent, int iflags, int istartid) {

        // A null intent, or one without an action, is ignored.
        if(intent != null) {
            String saction = intent.getAction();
            if(saction != null) {
                String sparam1 = intent.getStringExtra("input_key1String");
                String sparam2 = intent.getStringExtra("input_key2String");
                int ifromalarm = intent.getIntExtra("input_key3Int", 0);

                handleAction(saction, ifromalarm, sparam1, sparam2);
            }
        }

        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    private void clearPendingIntents() {
        // Removes the foreground status and its notification before the cached intents and builder
        // are dropped, and the next updateNotification rebuilds them.
        stopForeground(true);

        recordIntent = null;
        stopIntent = null;
        toggleIntent = null;
        contentIntent = null;

        notificationBuilder = null;
    }
}
