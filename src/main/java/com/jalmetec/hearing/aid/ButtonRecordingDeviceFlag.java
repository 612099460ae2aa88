/*
 * Keeps one boolean preference, stored under "prefbuttonrecordingdevicehasbeenset" in the app's
 * private preference file, and caches it in static fields so that only the first read after
 * process start touches storage. Writes go to storage synchronously and update the cache at once,
 * so later reads see them without a reload.
 */
package com.jalmetec.hearing.aid;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalmetec.hearing.aid.oreo.demo.R;

public class ButtonRecordingDeviceFlag {

    private static boolean set = false;
    /**
     * Once true, isButtonDeviceSet returns the cached value and never rereads the file.
     */
    private static boolean loaded = false;

    public ButtonRecordingDeviceFlag(Context context) {
    }

    public void initialize(Context context) {}

    public static void setButtonDeviceSet(Context context, boolean bSet) {
        SharedPreferences spref = null;
        SharedPreferences.Editor editor = null;

        spref = context.getSharedPreferences(context.getResources().getString(R.string.preffilelocal), Context.MODE_PRIVATE);

        editor = spref.edit();

        editor.putBoolean("prefbuttonrecordingdevicehasbeenset", bSet);

        // commit blocks until the value is written, so storage holds it before the cache is
        // updated.
        editor.commit();

        set = bSet;
        loaded = true;
    }

    public static void loadButtonDeviceSet(Context context) {
        isButtonDeviceSet(context);
    }

    public static boolean isButtonDeviceSet(Context context) {

        if(loaded) {
            return set;
        }

        SharedPreferences prefs = null;
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.preffilelocal), Context.MODE_PRIVATE);

        boolean bvalue = false;

        bvalue = prefs.getBoolean("prefbuttonrecordingdevicehasbeenset", false);

        set = bvalue;

        loaded = true;

        return bvalue;
    }
}
