/*
 * Starts Play Store and email intents for the main menu and builds a plain-text diagnostic report.
 * Store links go through openStoreListing, which tries the market URI, then the https web page,
 * and finally shows a toast. Feedback goes through sendEmail with the device report appended to
 * the body. getDeviceInfo combines package version data, Build fields, screen metrics and
 * getAccessibilityReport, which picks its screen-reader check by API level. The class keeps no
 * state, so its methods can be called in any order.
 */
package com.jalmetec.hearing.aid;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import com.jalmetec.hearing.aid.oreo.demo.R;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Contains code for main menu google play store related functions.
 * E.g. feedback, rate app and others.
 */
public class UtilityMenu {

    /**
     * Reads the address, chooser title, subject and message from resources and returns whatever
     * sendEmail returns, so false means the chooser activity could not be started.
     */
    public static boolean sendFeedback(Context context){

        String emailAddress = context.getString(R.string.email_feedback_emailaddress);
        String emailChooserTitle = context.getString(R.string.email_feedback_title);
        String emailSubject = context.getString(R.string.email_feedback_subject);
        // getText yields a CharSequence, and concatenating it with the device report turns it into
        // a plain String, so any styling in the resource is lost.
        String emailBody = context.getText(R.string.email_feedback_message)
                + UtilityMenu.getDeviceInfo(context);

        return UtilityMenu.sendEmail(
                context,
                emailAddress,
                emailChooserTitle,
                emailSubject,
                emailBody);
    }
    /**
     * Opens the listing for this app's own package with no suffix, using the same market-then-web
     * fallback.
     */
    public static boolean rateApp(Context context){
        return UtilityMenu.openStoreListing(context, getAppPackageName(context), null);
    }


    /**
     * Returns false only when no activity handles ACTION_VIEW for the URL; any other exception
     * from startActivity is not caught here.
     */
    private static boolean openUrl(Context context, String url){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            Log.d("UtilityMenu", "Could not open webpage.");
            return false;
        }
    }

    public static boolean openStoreListing(Context context, String packageName, String suffix){
        String openAppUrl;
        String showAppUrl;
        if(suffix == null) {
            openAppUrl = "market://details?id=" + packageName;
            showAppUrl = "https://play.google.com/store/apps/details?id=" + packageName;
        }
        else{
            openAppUrl = "market://details?id=" + packageName + suffix;
            showAppUrl = "https://play.google.com/store/apps/details?id=" + packageName + suffix;
        }
        return openStoreOrWeb (context, openAppUrl, showAppUrl);
    }

    /**
     * Wraps the message in an ACTION_SEND intent shown behind a chooser titled emailChooserTitle;
     * it returns true once the chooser starts, not when a mail is actually sent.
     */
    public static boolean sendEmail(
            final Context context,
            String emailAddress,
            String emailChooserTitle,
            String emailSubject,
            String emailBody){

        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/html");
            // EXTRA_EMAIL expects a String array, so the single address is wrapped in a
            // one-element array.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
            context.startActivity(Intent.createChooser(emailIntent, emailChooserTitle));
            return true;
        }
        catch(ActivityNotFoundException ex){
            //No email app available.
            Log.d("UtilityMenu", "Could not send e-mail");
            return false;
        }
    }

    /**
     * Get information about the device, e.g. Build.MODEL, display density, etc.
     */
    public static String getDeviceInfo(Context context){
        // The x and y of the returned Point are reported as width and height, in that order.
        android.graphics.Point screenWH = ScreenMetrics.getScreenSize(context);
        int screenWidth = screenWH.x;
        int screenHeight = screenWH.y;
        DisplayMetrics displayMetrics = ScreenMetrics.getDisplayMetrics(context);

        // The four leading newlines leave space between the feedback message and this report when
        // it is appended to an email body.
        return "\n\n\n\n----------"
                + "\nApp package: "
                + context.getPackageName()
                + "\nApp versionName: "
                + getVersionName(context)
                + "\nApp versionCode: "
                + String.valueOf(getVersionCode(context))
                + "\n----------"
                + "\nBuild.MANUFACTURER: "
                + Build.MANUFACTURER
                + "\nBuild.MODEL: "
                + Build.MODEL
                + "\nBuild.PRODUCT: "
                + Build.PRODUCT
                + "\n----------"
                + "\nBuild.VERSION.RELEASE: "
                + Build.VERSION.RELEASE
                + "\nBuild.VERSION.SDK_INT: "
                + Build.VERSION.SDK_INT
                + "\n----------"
                + "\nScreen width height: "
                + screenWidth
                + " "
                + screenHeight
                + "\nScreen xdpi ydpi: "
                + displayMetrics.xdpi
                + " "
                + displayMetrics.ydpi
                + "\nScreen density: "
                + ScreenMetrics.getDensityName(displayMetrics.densityDpi)
                + "\n----------"
                + "\nRes values folder: "
                + context.getText(R.string.values_name).toString()
                + "\n----------"
                + "\n" + getAccessibilityReport(context)
                + "\n----------\n";
    }

    /**
     * Tries the store app URI first, then the web URL through openUrl, and shows a long toast only
     * if both fail; it returns true as soon as either activity starts.
     */
    private static boolean openStoreOrWeb (Context context, String openAppUrl, String showAppUrl){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openAppUrl));
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            //Could not find google play app.
            //Try web page link

            if(openUrl(context, showAppUrl)){
                return true;
            }

            Toast.makeText(context,
                    context.getText(R.string.googleplay_notfound_string).toString(),
                    Toast.LENGTH_LONG)
                    .show();
            return false;
        }
    }

    /**
     * Looks up this app's PackageInfo via ApplicationInfo.packageName and returns "0.0.0" if the
     * lookup throws NameNotFoundException.
     */
    public static String getVersionName(Context context){
        //Get version name from package manager
        try{
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getApplicationInfo().packageName, 0);
            return info.versionName;
        }
        catch(PackageManager.NameNotFoundException ex){
            return "0.0.0";
        }
    }

    /**
     * Same lookup as getVersionName, returning 0 instead when the package is not found.
     */
    public static int getVersionCode(Context context){
        //Get version code from package manager
        try{
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getApplicationInfo().packageName, 0);
            return info.versionCode;
        }
        catch(PackageManager.NameNotFoundException ex){
            return 0;
        }
    }

    /**
     * Get a report on the accessibility state and the installed screen readers.
     */
    public static String getAccessibilityReport(Context context){
        // Builds the report by appending to this String: the header, the two check results and the
        // screen-reader list, in that order.
        String outputText = "";
        boolean hasAccessibility;
        boolean hasExploreByTouch;

        AccessibilityManager accessibilityManager =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        hasAccessibility = accessibilityManager.isEnabled();

        // From API 26 the result is touch exploration; below that it comes from
        // hasScreenReaderLegacy, so this line means different things on different API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            hasExploreByTouch = accessibilityManager.isTouchExplorationEnabled();
        } else {
            // Pre-API 26: look for a running spoken-feedback service
            hasExploreByTouch = hasScreenReaderLegacy(context);
        }

        String versionName = getVersionName(context);

        outputText += context.getPackageName() + " " + versionName + " results:\n\n";
        outputText += "Simple accessibility check: " + hasAccessibility + "\n";
        outputText += "Explore by Touch check: " + hasExploreByTouch + "\n";
        outputText += "\nList of screen readers:\n\n";

        // Counts only readers found among running services, so it stays 0 on API 26 and up, where
        // running state is not gathered.
        int count = 0;

        //Ability to query device accessibility services exists from API 14.
        //If API is lower, stop here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            final Intent spokenService =
                    new Intent("android.accessibilityservice.AccessibilityService");
            spokenService.addCategory("android.accessibilityservice.category.FEEDBACK_SPOKEN");

            PackageManager pm = context.getPackageManager();

            // Lists every installed service that handles the accessibility-service action in the
            // spoken-feedback category; an empty list prints no reader lines.
            List<ResolveInfo> spokenList = pm.queryIntentServices(spokenService, 0);

            // On API 26+ the running state is not checked.
            // Use null to signal "cannot check" and output a different message.
            boolean canCheckRunning = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
            // null and an empty list mean different things below: null means running state was not
            // checked, while empty means it was checked and nothing is running.
            List<String> runningServicePackages = null;
            if (canCheckRunning) {
                runningServicePackages = new ArrayList<String>();
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Integer.MAX_VALUE asks for as many running services as the system will return;
                // only their package names are kept.
                List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
                for (ActivityManager.RunningServiceInfo task : services) {
                    runningServicePackages.add(task.service.getPackageName());
                }
            }

            for (ResolveInfo service : spokenList) {
                String readerVersion;
                try {
                    // A reader whose package cannot be looked up is shown with version "0.0.0"
                    // rather than stopping the report.
                    readerVersion = pm.getPackageInfo(service.serviceInfo.packageName, 0).versionName;
                } catch (PackageManager.NameNotFoundException ex) {
                    readerVersion = "0.0.0";
                }
                outputText += service.serviceInfo.packageName
                        + ", version: " + readerVersion;

                // Each reader line ends here, with no status when running state is unknown,
                // otherwise ON or OFF depending on whether its package appears among running
                // services.
                if (runningServicePackages == null) {
                    // Cannot determine running state on API 26+
                    outputText += "\n";
                } else if (runningServicePackages.contains(service.serviceInfo.packageName)) {
                    ++count;
                    outputText += ", is ON\n";
                } else {
                    outputText += ", is OFF\n";
                }
            }

            if (runningServicePackages != null) {
                outputText += "\nScreen readers running: " + count;
            } else {
                outputText += "\nScreen readers running: on Oreo and higher devices, we cannot check if above screen readers are running or not.";
            }
        }
        else {
            // Below API 14 the reader list is replaced by this single line and count is never
            // reported.
            outputText += "Run this app on android API 14, that is ICE_CREAM_SANDWICH and above.";
        }
        return outputText;
    }

    /**
     * Returns the application package name.
     */
    private static String getAppPackageName(Context context){
        return context.getPackageName();
    }

    /**
     * Returns true if a spoken-feedback screen reader is running.
     * Always false on API 26 and up.
     */
    private static boolean hasScreenReaderLegacy(Context context) {
        // The early return keeps the result false on API 26 and up even if this is called there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return false;

        // API 14-25: match spoken-feedback services against the running services
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final Intent spokenService =
                    new Intent("android.accessibilityservice.AccessibilityService");
            spokenService.addCategory("android.accessibilityservice.category.FEEDBACK_SPOKEN");

            PackageManager pm = context.getPackageManager();

            List<ResolveInfo> spokenList = pm.queryIntentServices(spokenService, 0);

            // Matching is by package name, so any running service from a reader's package counts
            // as that reader running; a reader package with only a helper service active still
            // returns true.
            List<String> runningServicePackages = new ArrayList<String>();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo task : services) {
                runningServicePackages.add(task.service.getPackageName());
            }

            for (ResolveInfo service : spokenList) {
                // Returns on the first spoken-feedback package found running, so the order of
                // spokenList does not affect the result.
                if (runningServicePackages.contains(service.serviceInfo.packageName)) {
                    return true;
                }
            }
            return false;
        }

        // Below API 14: fallback path using StatusProvider
        else {
            final Intent spokenService =
                    new Intent("android.accessibilityservice.AccessibilityService");
            spokenService.addCategory("android.accessibilityservice.category.FEEDBACK_SPOKEN");
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> spokenList = pm.queryIntentServices(spokenService, 0);
            ContentResolver contentResolver = context.getContentResolver();

            for (ResolveInfo service : spokenList) {
                // Each reader is asked for its own StatusProvider at
                // package.providers.StatusProvider, and a value of 1 in the first column of the
                // first row means running.
                Uri uri = Uri.parse("content://" + service.serviceInfo.packageName + ".providers.StatusProvider");
                Cursor cursor = contentResolver.query(uri, null, null, null, null);
                // A null cursor, as when no provider answers that URI, skips to the next reader.
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            int running = cursor.getInt(0);
                            if (running == 1) {
                                return true;
                            }
                        }
                    } finally {
                        // Closing in finally releases the cursor even when the return inside the
                        // try exits the loop early.
                        cursor.close();
                    }
                }
            }
            return false;
        }
    }
}
