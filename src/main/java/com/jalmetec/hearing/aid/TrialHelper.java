package com.jalmetec.hearing.aid;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Helper class for the 7-day trial period.
 */
public class TrialHelper {

    /**
     * 604,800,000 ms; the long literal keeps every later subtraction in long arithmetic.
     */
    private static final long TRIAL_DURATION_MS = 7L * 24 * 60 * 60 * 1000; // 7 days

    /**
     * Returns the number of days left in the trial (rounded up), or 0 if expired.
     */
    public static long getTrialDaysLeft(Context context) {
        try {
            long installTime = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .firstInstallTime;
            long elapsed = System.currentTimeMillis() - installTime;
            if (elapsed > TRIAL_DURATION_MS) return 0;
            // Integer division floors, and then one is added. With 1.5 days elapsed, 5.5 days
            // remain, giving 5 + 1 = 6. At exactly seven days elapsed this still returns 1; it
            // returns 0 only once the duration is exceeded.
            return (TRIAL_DURATION_MS - elapsed) / (24 * 60 * 60 * 1000) + 1;
        } catch (PackageManager.NameNotFoundException e) {
            // If the own package cannot be looked up, one day is reported, so the trial never
            // counts as expired.
            return 1;
        }
    }

    /**
     * Returns true if the trial has fully expired.
     */
    public static boolean isTrialExpired(Context context) {
        return getTrialDaysLeft(context) <= 0;
    }

    /**
     * Attempts to navigate to the parent store listing.
     * Returns true if the listing was opened, false otherwise.
     */
    public static boolean canOpenParentStore(Context context) {
        String prefix = getPackagePrefix(context);
        if (prefix == null) return false;
        return UtilityMenu.openStoreListing(context, prefix, null);
    }

    /**
     * Extracts the parent package name by stripping the last segment of the package name.
     */
    private static String getPackagePrefix(Context context) {
        String name = context.getPackageName();
        if (name == null) return null;
        int lastDot = name.lastIndexOf(".");
        // A name without a dot has no parent prefix, so the caller returns false without opening
        // anything.
        if (lastDot < 0) return null;
        try {
            return name.substring(0, lastDot);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }
}
