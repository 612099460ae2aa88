/*
 * Drives the main screen through simulated horizontal swipes and button clicks under Robolectric,
 * checking which ViewFlipper child is shown, which tab ring is filled and which toasts appear.
 * Each test calls launch from ScreenTestBase first, since swipe and assertTab read its activity;
 * the screen-reader test sets the reader flag before launching. swipe sends a down and an up event
 * straight to the activity and then idles so posted work runs before the assertions.
 */
package com.jalmetec.hearing.aid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jalmetec.hearing.aid.oreo.demo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TabsTest extends ScreenTestBase {

    @Test
    public void swipesMoveBetweenTheTabsAndTheFilledRing() {
        launch();
        int width = ScreenMetrics.getScreenSize(activity).x;

        // A swipe of 1% of the screen width is too short to change tabs, so tab 0 stays shown.
        swipe(width * 0.9f, width * 0.9f - width * 0.01f);
        assertTab(0);
        swipe(width * 0.9f, width * 0.1f);
        assertTab(1);
        swipe(width * 0.9f, width * 0.1f);
        assertTab(2);
        // Swiping left again on the last tab keeps tab 2 shown; neither end wraps around.
        swipe(width * 0.9f, width * 0.1f);
        assertTab(2);
        swipe(width * 0.1f, width * 0.9f);
        assertTab(1);
        swipe(width * 0.1f, width * 0.9f);
        // This second right swipe starts on tab 0 and leaves it there.
        swipe(width * 0.1f, width * 0.9f);
        assertTab(0);
    }

    @Test
    public void withAScreenReaderEachTabAndChangeIsSpoken() {
        setScreenReader(true);
        launch();
        assertTrue(ShadowToast.showedToast("Volume default"));

        swipe(300, 10);
        assertEquals("Left default Right default", ShadowToast.getTextOfLatestToast());
        click(R.id.button_equalizer_leftear_band0_down);
        assertEquals("4 Low left", ShadowToast.getTextOfLatestToast());
        swipe(300, 10);
        assertEquals("Settings", ShadowToast.getTextOfLatestToast());
        swipe(10, 300);
        assertEquals("Left 4 5 5 Right default", ShadowToast.getTextOfLatestToast());

        click(R.id.button_volume_up);
        assertEquals("6", ShadowToast.getTextOfLatestToast());

        // The count is taken first because the delayed toast, posted with zero delay, is shown
        // only once idle runs it.
        int toasts = ShadowToast.shownToastCount();
        DelayedToast.showDelayedToast(activity, "7", Toast.LENGTH_SHORT, 0L);
        idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void withoutAScreenReaderChangesAreNotSpoken() {
        launch();
        int toasts = ShadowToast.shownToastCount();

        swipe(300, 10);
        click(R.id.button_volume_up);
        click(R.id.button_equalizer_leftear_band0_up);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    private void swipe(float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        // The up event comes 100 ms after the down at the same height, 200, so only the x distance
        // decides the swipe.
        activity.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 200, 0));
        idle();
    }

    private void assertTab(int index) {
        ViewFlipper flipper = activity.findViewById(R.id.view_flipper);
        assertEquals(index, flipper.getDisplayedChild());
        LinearLayout rings = activity.findViewById(R.id.tabholder);
        // Only the ring at the given index may use the filled drawable; every other ring must use
        // the plain one.
        for (int i = 0; i < rings.getChildCount(); i++) {
            assertEquals(i == index ? R.drawable.shape_ring1_filled : R.drawable.shape_ring1,
                    shadowOf(rings.getChildAt(i).getBackground()).getCreatedFromResId());
        }
    }
}
