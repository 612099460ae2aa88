/*
 * Keeps one boolean preference, "prefbuttonrecordingdevicehasbeenset", cached in this class's own
 * static fields, so storage is read only on the first isRecordingDeviceSet after process start.
 * setRecordingDeviceSet writes synchronously and updates this cache at once.
 */
package com.jalmetec.hearing.aid;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalmetec.hearing.aid.oreo.demo.R;

public class RecordingDeviceSetFlag {

    private static boolean set = false;
    /**
     * Once true, reads return set without touching storage, so a change that other code writes to
     * the stored value is not seen here.
     */
    private static boolean loaded = false;

    public RecordingDeviceSetFlag(Context context) {
    }

    public void initialize(Context context) {}

    public static void setRecordingDeviceSet(Context context, boolean bSet) {
        SharedPreferences spref = null;
        SharedPreferences.Editor editor = null;

        spref = context.getSharedPreferences(context.getResources().getString(R.string.preffilelocal), Context.MODE_PRIVATE);

        editor = spref.edit();

        editor.putBoolean("prefbuttonrecordingdevicehasbeenset", bSet);

        editor.commit();

        set = bSet;
        loaded = true;
    }

    public static void loadRecordingDeviceSet(Context context) {
        isRecordingDeviceSet(context);
    }

    public static boolean isRecordingDeviceSet(Context context) {

        if(loaded) {
            return set;
        }

        SharedPreferences prefs = null;
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.preffilelocal), Context.MODE_PRIVATE);

        boolean bvalue = false;

        // A missing key reads as false.
        bvalue = prefs.getBoolean("prefbuttonrecordingdevicehasbeenset", false);

        set = bvalue;

        loaded = true;

        return bvalue;
    }
}
