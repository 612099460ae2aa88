/*
 * Checks that choosing audio devices in the recording and playback spinners is saved, read back
 * after a restart, handed to the echo engine and reset. It also checks that a saved device which
 * is no longer present falls back to the default. Before each test the shadowed audio manager gets
 * one input device with id 11 and one output device with id 22. The install time is set to now, so
 * the trial has not run out.
 */
package com.jalmetec.hearing.aid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.google.sample.audio_device.AudioDeviceSpinner;
import com.jalmetec.hearing.aid.oreo.demo.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

public class DevicesTest extends ScreenTestBase {

    /**
     * Looked up again by launchWithSpinners after each launch, because a relaunch replaces the
     * activity and its views.
     */
    private AudioDeviceSpinner recording;
    private AudioDeviceSpinner playback;

    @Before
    public void addDevices() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Each list holds one device, so with the "Default" entry at position 0 each spinner has
        // two items, and position 1 is the device.
        shadowOf(audioManager).setInputDevices(Collections.singletonList(device(AudioDeviceInfo.TYPE_USB_DEVICE, 11, "USB microphone", 1)));
        shadowOf(audioManager).setOutputDevices(Collections.singletonList(device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 22, "Headset", 2)));
        setInstallTime(System.currentTimeMillis());
    }

    @Test
    public void pickedDevicesAreStoredReadBackAndUsedByTheEcho() {
        launchWithSpinners();
        assertEquals(2, recording.getCount());
        assertEquals("Default", recording.getItemAtPosition(0).toString());
        assertEquals("USB microphone", recording.getItemAtPosition(1).toString());
        assertEquals("Headset", playback.getItemAtPosition(1).toString());

        recording.setSelection(1);
        playback.setSelection(1);
        // Runs the looper so the spinners' selection callbacks happen before the stored ids are
        // read.
        idle();
        assertEquals(11, RecordingDeviceSettings.getRecordingDevice(app));
        assertTrue(ButtonRecordingDeviceFlag.isButtonDeviceSet(app));
        assertEquals(22, PlaybackDeviceSettings.getPlaybackDevice(app));
        assertTrue(RecordingDeviceSetFlag.isRecordingDeviceSet(app));

        // The permission has to be granted before the click, because without it the activity asks
        // for it and starts no service, as EchoTest shows.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        clickRecordAndStartService();
        assertEquals(11, EchoEngine.getInputDevice());
        assertEquals(22, EchoEngine.getOutputDevice());
        // While the echo runs, both spinners are expected to be disabled, so the devices cannot
        // change mid-run. Stopping enables them again.
        assertFalse(recording.isEnabled());
        assertFalse(playback.isEnabled());

        click(R.id.fab_recordstop);
        // The stop click makes the activity send the service another intent, and delivering it
        // here plays the system's part.
        deliver(shadowOf(app).getNextStartedService());
        assertTrue(recording.isEnabled());
        assertTrue(playback.isEnabled());

        // Destroying the activity and clearing the settings caches mimics a new process, so the
        // positions restored below must come from the preference file.
        controller.pause().stop().destroy();
        reloadSettings();
        launchWithSpinners();
        assertEquals(1, recording.getSelectedItemPosition());
        assertEquals(1, playback.getSelectedItemPosition());
        assertEquals(11, RecordingDeviceSettings.getRecordingDevice(app));

        // No echo runs now, so the engine's current devices are the defaults.
        click(R.id.button_settings_reset);
        assertEquals(0, RecordingDeviceSettings.getRecordingDevice(app));
        assertEquals(0, PlaybackDeviceSettings.getPlaybackDevice(app));
        assertEquals(0, recording.getSelectedItemPosition());
    }

    @Test
    public void aStoredDeviceThatIsGoneFallsBackToTheDefault() {
        // Id 99 is not among the devices set up above, so the stored choice cannot be matched to
        // any spinner entry.
        RecordingDeviceSettings.setRecordingDevice(app, 99);
        ButtonRecordingDeviceFlag.setButtonDeviceSet(app, true);
        reloadSettings();
        launchWithSpinners();

        // Besides selecting the default entry, the test expects the stored id to be overwritten
        // with 0.
        assertEquals(0, recording.getSelectedItemPosition());
        assertEquals(0, RecordingDeviceSettings.getRecordingDevice(app));
    }

    private void launchWithSpinners() {
        launch();
        recording = activity.findViewById(R.id.recording_devices_spinner);
        playback = activity.findViewById(R.id.playback_devices_spinner);
    }

    /**
     * The builder only sets the type, so the id, name and role are written by reflection into the
     * device's audio port, with the id going into the port's handle. ReflectionHelpers throws if a
     * named field does not exist.
     */
    private static AudioDeviceInfo device(int type, int id, String name, int role) {
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(info, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        ReflectionHelpers.setField(port, "mName", name);
        ReflectionHelpers.setField(port, "mRole", role);
        return info;
    }
}
