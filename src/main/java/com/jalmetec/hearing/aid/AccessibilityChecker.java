package com.jalmetec.hearing.aid;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects whether a screen reader (TalkBack or similar) is running.
 * Uses a different method depending on the API level.
 */
public class AccessibilityChecker {

    /**
     * These static values are never reset, so the first result holds for the whole process, even
     * if the screen reader is later turned on or off.
     */
    private static boolean resolved = false;
    private static boolean cachedEnabled = false;

    /**
     * Returns true if accessibility is enabled and a screen reader is active.
     * Caches the result for subsequent calls.
     * <p>
     * On API 26+: checks isTouchExplorationEnabled().
     * Below API 26: looks for a running spoken-feedback service.
     */
    public static boolean isAccessibilityActive(Context context) {
        // After the first call, the context is no longer used.
        if (resolved) return cachedEnabled;

        AccessibilityManager mgr =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean enabled = mgr.isEnabled();
        boolean screenReaderActive;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            screenReaderActive = mgr.isTouchExplorationEnabled();
        } else {
            screenReaderActive = isScreenReaderRunning(context);
        }

        resolved = true;
        // Both must hold. Accessibility enabled without a detected screen reader gives false, and
        // that false is cached too.
        cachedEnabled = enabled && screenReaderActive;
        return cachedEnabled;
    }

    /**
     * Returns true if a spoken-feedback screen reader is running.
     * Always false on API 26 and up.
     */
    private static boolean isScreenReaderRunning(Context context) {
        // Repeats the caller's API check so the method returns false on API 26 and up even when
        // called directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return false;
        }

        // API 14-25: match spoken-feedback services against the running services
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final Intent spokenService =
                    new Intent("android.accessibilityservice.AccessibilityService");
            spokenService.addCategory("android.accessibilityservice.category.FEEDBACK_SPOKEN");

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> spokenList = pm.queryIntentServices(spokenService, 0);

            // Matching is done by package name. Any running service from a reader's package counts
            // as the reader running.
            List<String> runningServicePackages = new ArrayList<String>();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services =
                    manager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo task : services) {
                runningServicePackages.add(task.service.getPackageName());
            }

            for (ResolveInfo service : spokenList) {
                if (runningServicePackages.contains(service.serviceInfo.packageName)) {
                    // The first match is enough to return true.
                    return true;
                }
            }
            return false;
        }

        // Below API 14: query each service's StatusProvider
        final Intent spokenService =
                new Intent("android.accessibilityservice.AccessibilityService");
        spokenService.addCategory("android.accessibilityservice.category.FEEDBACK_SPOKEN");
        PackageManager pm = context.getPackageManager();
        // Below API 14 the running services are not listed. Each reader is asked through its own
        // status provider instead.
        List<ResolveInfo> spokenList = pm.queryIntentServices(spokenService, 0);
        ContentResolver contentResolver = context.getContentResolver();

        for (ResolveInfo service : spokenList) {
            // A reader without this provider yields a null cursor and is skipped.
            Uri uri = Uri.parse("content://" + service.serviceInfo.packageName + ".providers.StatusProvider");
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor == null) {
                continue;
            }
            try {
                if (cursor.moveToFirst()) {
                    // Only the first column of the first row is read. A value of 1 means the
                    // reader is running.
                    int running = cursor.getInt(0);
                    if (running == 1) {
                        return true;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }
}
