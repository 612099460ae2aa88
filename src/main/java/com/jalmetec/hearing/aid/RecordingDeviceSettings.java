/*
 * Stores the recording device id as a string under "prefeffectsrecordingdevice" with a static
 * cache, so storage is read only on the first getRecordingDevice after process start; MainService
 * passes the value to the engine when the engine starts. setRecordingDevice writes synchronously,
 * updates the cache and accepts any integer.
 */
package com.jalmetec.hearing.aid;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalmetec.hearing.aid.oreo.demo.R;

public class RecordingDeviceSettings {

    private static int device = 0;
    /**
     * Once true, getRecordingDevice returns device without rereading storage.
     */
    private static boolean loaded = false;

    public RecordingDeviceSettings(Context context) {
    }

    public void initialize(Context context) {}

    public static void setRecordingDevice(Context context, int iDevice) {
        SharedPreferences spref = null;
        SharedPreferences.Editor editor = null;

        spref = context.getSharedPreferences(context.getResources().getString(R.string.preffilelocal), Context.MODE_PRIVATE);

        editor = spref.edit();

        // Stored as a string because PreferenceReader.getInt reads with getString; a value of
        // another type would read back as 0.
        editor.putString("prefeffectsrecordingdevice", String.valueOf(iDevice));

        editor.commit();

        device = iDevice;
        loaded = true;
    }

    public static void loadRecordingDevice(Context context) {
        getRecordingDevice(context);
    }

    public static int getRecordingDevice(Context context) {

        if(loaded) {
            return device;
        }

        SharedPreferences spref = null;
        spref = context.getSharedPreferences(context.getResources().getString(R.string.preffilelocal), Context.MODE_PRIVATE);

        String skey = "prefeffectsrecordingdevice";
        // A missing or unparseable value yields 0.
        int ivalue = PreferenceReader.getInt(spref, skey, 0);

        device = ivalue;

        loaded = true;

        return ivalue;
    }
}
