/*
 * Checks what a fresh launch shows and how the install time, the licence check and the debug flag
 * change it. A normal start shows three tabs with the first ring filled, volume 5, a trial toast
 * and the record button. The trial is counted in whole days. The licence dialog leaves the screen
 * usable, and a debuggable build finishes at once.
 */
package com.jalmetec.hearing.aid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.jalmetec.hearing.aid.oreo.demo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends ScreenTestBase {

    @Test
    public void startShowsThreeTabsRingsVolumeAndTrialToast() {
        // Half a day after install still counts as 7 days left, so the count rounds up. 6.5 days
        // remaining reads as 7.
        setInstallTime(System.currentTimeMillis() - DAY_MS / 2);
        launch();

        ViewFlipper flipper = activity.findViewById(R.id.view_flipper);
        assertEquals(3, flipper.getChildCount());
        assertEquals(0, flipper.getDisplayedChild());
        LinearLayout rings = activity.findViewById(R.id.tabholder);
        assertEquals(3, rings.getChildCount());
        // Only the first ring uses the filled shape, which marks the tab being shown.
        assertEquals(R.drawable.shape_ring1_filled, shadowOf(rings.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.shape_ring1, shadowOf(rings.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals("5", text(R.id.textView_volume));
        assertEquals("Free Trial: 7 days left", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_recordstop).getVisibility());
        android.support.v7.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Four items, matching the contact, rate, help and what's new entries that MenuTest
        // selects.
        assertEquals(4, toolbar.getMenu().size());
    }

    @Test
    public void trialHasOneDayLeftUntilSevenDaysHavePassed() {
        long minute = 60 * 1000L;
        // One minute before the seven days are up, rounding up gives 1. One minute after, it gives
        // 0 and the trial counts as expired.
        setInstallTime(System.currentTimeMillis() - 7 * DAY_MS + minute);
        assertEquals(1, TrialHelper.getTrialDaysLeft(app));
        assertFalse(TrialHelper.isTrialExpired(app));

        setInstallTime(System.currentTimeMillis() - 7 * DAY_MS - minute);
        assertEquals(0, TrialHelper.getTrialDaysLeft(app));
        assertTrue(TrialHelper.isTrialExpired(app));
    }

    @Test
    public void unauthorizedInstallShowsLicenceDialogAndScreenStillWorks() {
        // The test expects the licence dialog on a plain launch, yet the activity stays open and
        // the volume buttons still respond.
        launch();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertFalse(activity.isFinishing());
        click(R.id.button_volume_up);
        assertEquals("6", text(R.id.textView_volume));
    }

    @Test
    public void debuggableBuildFinishesAtOnce() {
        // Setting the flag on the application info before launch is enough for the test to expect
        // the activity to finish with no dialog shown.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        launch();

        assertTrue(activity.isFinishing());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
