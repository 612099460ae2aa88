/*
 * Gives each screen test a fresh application, cleared settings caches and a stopped record state.
 * It also offers helpers that launch MainActivity, click views, read texts and run the main
 * looper, plus a MainService controller that plays the system's part in starting the service.
 * Tests call launch before click or text. deliver needs service, which clickRecordAndStartService
 * or the test itself builds. Any service that was built is destroyed after each test so its echo
 * does not outlive it.
 */
package com.jalmetec.hearing.aid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.accessibility.AccessibilityManager;

import com.jalmetec.hearing.aid.oreo.demo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/**
 * Starts MainActivity from the manifest's launcher entry with fresh settings caches, as a new
 * process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

    /**
     * Milliseconds in a day, computed as long from the first factor on.
     */
    protected static final long DAY_MS = 24L * 60 * 60 * 1000;

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected ServiceController<MainService> service;

    @Before
    public void resetProcessState() {
        app = RuntimeEnvironment.getApplication();
        reloadSettings();
        // The checker keeps its result in a static field, so it is cleared here for the check to
        // run again rather than reuse an earlier test's answer.
        ReflectionHelpers.setStaticField(AccessibilityChecker.class, "resolved", false);
        // The state is static as well, so a test that left it at RECORDING would otherwise leak
        // into the next one.
        MainService.state = MainService.RecordState.STOPPED;
    }

    @After
    public void stopEcho() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Forgets what the settings classes cached, so their next read comes from the preference file.
     */
    protected static void reloadSettings() {
        // Each settings class keeps what it has read in static fields. Clearing these flags makes
        // the next read go to the preference file. The equalizer keeps one flag per band, six in
        // all.
        ReflectionHelpers.setStaticField(VolumeSettings.class, "loaded", false);
        ReflectionHelpers.setStaticField(EqualizerSettings.class, "loadedbands", new boolean[6]);
        ReflectionHelpers.setStaticField(RecordingDeviceSettings.class, "loaded", false);
        ReflectionHelpers.setStaticField(PlaybackDeviceSettings.class, "loaded", false);
        ReflectionHelpers.setStaticField(ButtonRecordingDeviceFlag.class, "loaded", false);
        ReflectionHelpers.setStaticField(RecordingDeviceSetFlag.class, "loaded", false);
    }

    protected void setInstallTime(long installTime) {
        // Writes firstInstallTime into the package manager's record for this package. The tests
        // move it to days before now to control the trial.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = installTime;
    }

    protected void setScreenReader(boolean on) {
        AccessibilityManager manager = (AccessibilityManager) app.getSystemService(Application.ACCESSIBILITY_SERVICE);
        shadowOf(manager).setEnabled(on);
        shadowOf(manager).setTouchExplorationEnabled(on);
    }

    protected MainActivity launch() {
        // The intent is taken from the manifest's launcher entry, so a change there shows up here.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Runs the looper after setup so work queued on resume happens before a test reads the
        // screen.
        idle();
        return activity;
    }

    /**
     * Runs what the main looper has queued, the first refresh 100 ms after onResume included.
     */
    protected static void idle() {
        // Only tasks due within the next 200 ms of looper time run; anything due later stays
        // queued.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /**
     * Clicks the record button and plays the system's part: the intent that MainActivity sent with
     * startService reaches a new MainService.
     */
    protected void clickRecordAndStartService() {
        click(R.id.fab_recordstop);
        Intent intent = shadowOf(app).getNextStartedService();
        // Builds a new controller each time. create runs onCreate before the intent is delivered.
        service = Robolectric.buildService(MainService.class, intent).create();
        deliver(intent);
    }

    protected void deliver(Intent intent) {
        // Uses flags 0 and start id 1 on every delivery, then runs the looper so posted work is
        // done before the next assertion.
        service.withIntent(intent).startCommand(0, 1);
        idle();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected String text(int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }
}
