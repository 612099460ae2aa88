/*
 * Runs the hearing aid end to end. Samples are written to the input file as raw native-order
 * floats, the echo is started and stopped through MainActivity and MainService, and the stereo
 * floats written to the output file are read back and measured. The tests check the service state,
 * the notification and its actions, the record button icon and the status texts. They also check
 * that the equalizer band and volume gains show up in the output at the expected levels. One test
 * drives EchoEngine directly to show that unit gains copy the input into both interleaved
 * channels.
 */
package com.jalmetec.hearing.aid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.FloatingActionButton;

import com.jalmetec.hearing.aid.oreo.demo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * The hearing aid on and off, through the native echo engine and the AAudio stand-in, whose files
 * surefire names in AAUDIO_STUB_INPUT and AAUDIO_STUB_OUTPUT.
 */
public class EchoTest extends ScreenTestBase {

    /**
     * Sample rate that both file helpers assume, so sample index i falls at i / RATE seconds.
     */
    private static final int RATE = 48000;
    /**
     * Read once when the class loads. If the variable is not set, getenv returns null and the File
     * constructor throws, which fails every test in the class.
     */
    private static final File INPUT = new File(System.getenv("AAUDIO_STUB_INPUT"));
    private static final File OUTPUT = new File(System.getenv("AAUDIO_STUB_OUTPUT"));

    @Test
    public void recordButtonRunsTheEchoWithBandAndVolumeGains() throws Exception {
        // 1.5 s of mono input, 72000 samples: a 100 Hz tone and a 6000 Hz tone of amplitude 0.25
        // each, so their sum stays within ±0.5.
        float[] input = new float[RATE * 3 / 2];
        for (int i = 0; i < input.length; i++) {
            input[i] = 0.25f * (float) (Math.sin(2 * Math.PI * 100 * i / RATE) + Math.sin(2 * Math.PI * 6000 * i / RATE));
        }
        startEcho(input);

        assertEquals(MainService.RecordState.RECORDING, MainService.state);
        Notification notification = notification();
        assertEquals(1, notification.actions.length);
        assertEquals("Stop", notification.actions[0].title);
        FloatingActionButton fab = activity.findViewById(R.id.fab_recordstop);
        assertEquals(R.mipmap.icon_fab_stop, shadowOf(fab.getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(R.string.status_echoing), text(R.id.status_volume_text));
        assertEquals(app.getString(R.string.status_echoing), text(R.id.status_equalizer_text));

        // The sleep lets about 1.7 s of audio pass, which is longer than the 1.5 s input, so the
        // window measured below has been written before the stop.
        click(R.id.button_equalizer_leftear_band0_up);
        click(R.id.button_volume_up);
        Thread.sleep(1700);
        click(R.id.fab_recordstop);
        deliver(shadowOf(app).getNextStartedService());

        assertEquals(MainService.RecordState.STOPPED, MainService.state);
        assertEquals(R.mipmap.icon_fab_play, shadowOf(fab.getDrawable()).getCreatedFromResId());
        float[] output = readOutput();
        // From 0.9 s to 1.4 s, long after the clicks: band 0 gain 1.25 on the left, volume 1.5.
        double leftLow = amplitude(output, 0, 100);
        double rightLow = amplitude(output, 1, 100);
        // Only the left low tone is boosted, so dividing it by the right low tone cancels the
        // volume gain and leaves just the band gain.
        assertEquals(1.25, leftLow / rightLow, 0.03);
        // The expected level is the input amplitude 0.25 times the volume gain 1.5, about 0.375.
        // The 6000 Hz lines check that the left band 0 boost leaves that tone untouched in both
        // ears.
        assertEquals(1.5 * 0.25, rightLow, 0.02);
        assertEquals(1.5 * 0.25, amplitude(output, 0, 6000), 0.02);
        assertEquals(1.5 * 0.25, amplitude(output, 1, 6000), 0.02);
    }

    @Test
    public void notificationActionsStopAndStartTheEcho() throws Exception {
        // An empty input file is enough here, since these checks look only at state and not at the
        // output.
        startEcho(new float[0]);
        Notification notification = notification();
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Delivers the single action's pending intent as a tap on it would, and the test expects
        // this to stop the echo and drop the engine.
        deliver(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        assertEquals(MainService.RecordState.STOPPED, MainService.state);
        assertEquals(null, MainService.echoEngine);

        deliver(new Intent(app, MainService.class).setAction("com.jalmetec.hearing.aid.MainService.RECORD"));
        assertEquals(MainService.RecordState.RECORDING, MainService.state);
        // RECORDPAUSE_TOGGLE flips between the two states, so two deliveries in a row return to
        // RECORDING.
        deliver(new Intent(app, MainService.class).setAction("com.jalmetec.hearing.aid.MainService.RECORDPAUSE_TOGGLE"));
        assertEquals(MainService.RecordState.STOPPED, MainService.state);
        deliver(new Intent(app, MainService.class).setAction("com.jalmetec.hearing.aid.MainService.RECORDPAUSE_TOGGLE"));
        assertEquals(MainService.RecordState.RECORDING, MainService.state);
        assertNotNull(MainService.echoEngine);

        // Destroying the service is expected to clear the static engine. Setting the field to null
        // keeps the @After hook from destroying it a second time.
        service.destroy();
        service = null;
        assertEquals(null, MainService.echoEngine);
    }

    @Test
    public void recordWhileRecordingKeepsTheEngineAndStopOrRefreshWhileStoppedEndTheService() throws Exception {
        startEcho(new float[0]);
        EchoEngine engine = MainService.echoEngine;
        // A second RECORD while recording must keep the running engine rather than build another.
        deliver(action("RECORD"));
        assertSame(engine, MainService.echoEngine);
        assertEquals(MainService.RecordState.RECORDING, MainService.state);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        deliver(action("STOP"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each idle action goes to a brand-new service that has not recorded. The test expects it
        // to post no notification and stop itself.
        for (String idle : new String[] {"STOP", "REFRESH_BUTTONS_COUNTER_WIDGETS_NOTIFICATIONS"}) {
            // The previous service is destroyed and all notifications are cancelled first, so the
            // size check counts only what the new service posts.
            service.destroy();
            manager.cancelAll();
            service = Robolectric.buildService(MainService.class).create();
            deliver(action(idle));
            assertEquals(MainService.RecordState.STOPPED, MainService.state);
            assertEquals(null, MainService.echoEngine);
            assertEquals(0, shadowOf(manager).size());
            assertTrue(idle, shadowOf(service.get()).isStoppedBySelf());
        }
    }

    @Test
    public void withoutPermissionTheButtonAsksAndADenialShows() {
        // No permission is granted here, so the click has to request RECORD_AUDIO and start no
        // service.
        setInstallTime(System.currentTimeMillis());
        launch();
        click(R.id.fab_recordstop);

        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(null, shadowOf(app).getNextStartedService());
        // Feeds a denial back as the system would after the permission dialog.
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.status_need_record_audio_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.status_record_audio_denied), text(R.id.status_settings_text));
        assertEquals(MainService.RecordState.STOPPED, MainService.state);
    }

    @Test
    public void engineWithGainsAtOnePassesTheInputUnchanged() throws Exception {
        // 0.2 s of input, 9600 samples, mixing a fast sine with a slow one.
        float[] input = new float[RATE / 5];
        for (int i = 0; i < input.length; i++) {
            input[i] = (float) Math.sin(i * 0.37) * 0.5f + (float) Math.sin(i * 0.011) * 0.3f;
        }
        writeInput(input);
        // Used without the service. With every gain at 1, the output should be an exact copy of
        // the input in both channels.
        EchoEngine engine = new EchoEngine();
        engine.setVolume(1.0f);
        engine.setEqualizer(1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f);
        // The test expects configure to return true when it starts on input 7 and output 9. It
        // should return false when called with every flag off, which resets the input device to 0,
        // and false again after release.
        assertTrue(engine.configure(true, true, 7, true, 9));
        assertEquals(7, EchoEngine.getInputDevice());
        assertEquals(9, EchoEngine.getOutputDevice());
        // 600 ms gives the engine time to consume all 200 ms of input before it is stopped.
        Thread.sleep(600);
        assertFalse(engine.configure(false, false, 0, false, 0));
        assertEquals(0, EchoEngine.getInputDevice());
        engine.release();
        assertFalse(engine.configure(true, false, 0, false, 0));

        float[] output = readOutput();
        float[] left = new float[input.length];
        float[] right = new float[input.length];
        // The output is interleaved stereo: frame i keeps the left sample at 2i and the right
        // sample at 2i + 1.
        for (int i = 0; i < input.length; i++) {
            left[i] = output[2 * i];
            right[i] = output[2 * i + 1];
        }
        // The 1e-5 tolerance leaves room for float rounding only.
        assertArrayEquals(input, left, 1e-5f);
        assertArrayEquals(input, right, 1e-5f);
    }

    private void startEcho(float[] input) throws IOException {
        writeInput(input);
        setInstallTime(System.currentTimeMillis());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        clickRecordAndStartService();
    }

    private Intent action(String name) {
        return new Intent(app, MainService.class).setAction("com.jalmetec.hearing.aid.MainService." + name);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertNotNull(notification);
        return notification;
    }

    private static void writeInput(float[] samples) throws IOException {
        // Each sample takes four bytes in native byte order, the same order readOutput uses.
        // Deleting the old output makes a run that writes nothing fail on reading instead of
        // passing on stale data.
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 4).order(ByteOrder.nativeOrder());
        bytes.asFloatBuffer().put(samples);
        Files.write(INPUT.toPath(), bytes.array());
        Files.deleteIfExists(OUTPUT.toPath());
    }

    private static float[] readOutput() throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(OUTPUT.toPath())).order(ByteOrder.nativeOrder());
        // Integer division drops any trailing bytes that do not make up a whole float.
        float[] samples = new float[bytes.remaining() / 4];
        bytes.asFloatBuffer().get(samples);
        return samples;
    }

    /**
     * The amplitude of one frequency in one channel of the stereo output, from 0.9 s to 1.4 s.
     */
    private static double amplitude(float[] stereo, int channel, double frequency) {
        // A single-bin Fourier sum: the channel is correlated with a cosine and a sine of the
        // frequency, and twice the magnitude divided by the sample count is the peak amplitude. A
        // pure sine of 0.25 gives 0.25, because 100 Hz and 6000 Hz complete whole cycles in the
        // window (50 and 3000), so the other tone cancels out.
        double re = 0;
        double im = 0;
        // At 48 kHz the window is samples 43200 to 67200, or 24000 frames, so the output must hold
        // at least 134400 floats.
        int from = RATE * 9 / 10;
        int to = RATE * 14 / 10;
        for (int i = from; i < to; i++) {
            double phase = 2 * Math.PI * frequency * i / RATE;
            re += stereo[2 * i + channel] * Math.cos(phase);
            im += stereo[2 * i + channel] * Math.sin(phase);
        }
        return 2 * Math.hypot(re, im) / (to - from);
    }
}
