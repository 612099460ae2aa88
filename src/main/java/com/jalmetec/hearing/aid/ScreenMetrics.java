/*
 * Reads the size and density of the default display through the window manager, and turns a
 * density in dpi into its bucket name. Each call looks the display up again, so nothing is cached
 * between calls. The first two methods fill and return a new object on each call.
 */
package com.jalmetec.hearing.aid;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Size and density of the default display.
 */
public class ScreenMetrics {

    /**
     * The default display is taken from the window manager of whatever context is passed in.
     */
    private static Display getDisplay(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }

    public static Point getScreenSize(Context context) {
        Point size = new Point();
        // getSize writes the size in pixels into the point, with the width in x and the height in
        // y.
        getDisplay(context).getSize(size);
        return size;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getDisplay(context).getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * The name of the density bucket, or the number itself for a density between buckets.
     */
    public static String getDensityName(int densityDpi) {
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "mdpi";
            case DisplayMetrics.DENSITY_TV:
                return "tvdpi";
            case DisplayMetrics.DENSITY_HIGH:
                return "hdpi";
            case DisplayMetrics.DENSITY_XHIGH:
                return "xhdpi";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "xxhdpi";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "xxxhdpi";
            default:
                // A density with no bucket, such as 420, falls through and comes back as its
                // number in text, "420".
                return String.valueOf(densityDpi);
        }
    }
}
