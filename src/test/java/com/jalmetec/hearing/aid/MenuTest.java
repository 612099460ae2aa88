/*
 * Selects MainActivity's toolbar menu items and presses its store buttons, then checks the
 * activities they start. These are an email chooser carrying a device report, the store listing by
 * market URI or web URL, the help screens, and the parent app's listing while the trial runs or
 * after it has run out. Menu items are fed straight to onOptionsItemSelected as RoboMenuItem, so
 * no menu is opened. Started activities are taken in order from the shadow application's queue.
 */
package com.jalmetec.hearing.aid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.jalmetec.hearing.aid.oreo.demo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends ScreenTestBase {

    @Test
    public void contactUsOpensAnEmailChooserWithTheDeviceReport() {
        launch();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_contactus));

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {app.getString(R.string.email_feedback_emailaddress)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.email_feedback_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith(app.getString(R.string.email_feedback_message)));
        // Only pieces of the report are checked, since density and other values depend on the
        // device. Accessibility reads false because no test here turns on a screen reader.
        assertTrue(body.contains("Screen density: "));
        assertTrue(body.contains("App versionName: 1.0"));
        assertTrue(body.contains("Simple accessibility check: false"));
    }

    @Test
    public void rateOpensTheMarketThenTheWebListingThenToasts() {
        launch();
        String listing = "details?id=com.jalmetec.hearing.aid.oreo.demo";
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_rate));
        // Without activity checking the shadow starts any intent, so the first choice, the market
        // URI, goes through.
        assertEquals(Uri.parse("market://" + listing), shadowOf(app).getNextStartedActivity().getData());

        // From here on, starting an intent that no activity resolves fails, which should push the
        // rate action on to its web fallback.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + listing));
        // The browser registered here resolves only the web URL, so the market URI still fails.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_rate));
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());

        // With the browser removed neither intent resolves, so nothing starts and the test expects
        // a toast instead.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(web, browser.activityInfo.packageName);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_rate));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.googleplay_notfound_string), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpAndWhatsNewShowTheirLayoutAndTitle() {
        launch();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        // Builds the help activity from the intent the menu started, as the system would.
        HelpSimpleActivity help = startHelp(shadowOf(app).getNextStartedActivity()).get();
        assertTrue(help.getTitle().toString().startsWith("Help."));
        assertTrue(shownText(help).startsWith("Help"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_whatsnew));
        HelpSimpleActivity whatsNew = startHelp(shadowOf(app).getNextStartedActivity()).get();
        assertTrue(whatsNew.getTitle().toString().startsWith("What's New."));
        assertTrue(shownText(whatsNew).startsWith("What's new"));

        // A help intent without extras is expected to make the activity finish at once.
        assertTrue(startHelp(new Intent(app, HelpSimpleActivity.class)).get().isFinishing());
    }

    @Test
    public void fullAppButtonOpensTheParentListing() {
        setInstallTime(System.currentTimeMillis());
        launch();
        click(R.id.fab_takedemotofullapp);
        assertEquals(Uri.parse("market://details?id=com.jalmetec.hearing.aid.oreo"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void expiredTrialHidesTheRecordButtonAndTheSnackbarOpensTheListing() {
        // Eight days after install, one day past the seven days StartTest shows to be the trial
        // length.
        setInstallTime(System.currentTimeMillis() - 8 * DAY_MS);
        launch();

        assertEquals("Free Trial: 0 days left", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fab_recordstop).getVisibility());
        // The snackbar's action is found by the support library's id, because the snackbar view is
        // created at runtime.
        click(android.support.design.R.id.snackbar_action);
        assertEquals(Uri.parse("market://details?id=com.jalmetec.hearing.aid.oreo"), shadowOf(app).getNextStartedActivity().getData());
    }

    private static ActivityController<HelpSimpleActivity> startHelp(Intent intent) {
        return Robolectric.buildActivity(HelpSimpleActivity.class, intent).setup();
    }

    /**
     * Follows first children down from the content root until it reaches a TextView. It assumes
     * that chain reaches one.
     */
    private static String shownText(HelpSimpleActivity help) {
        View content = help.findViewById(android.R.id.content);
        while (!(content instanceof TextView)) {
            content = ((android.view.ViewGroup) content).getChildAt(0);
        }
        return ((TextView) content).getText().toString();
    }
}
