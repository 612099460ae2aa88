/*
 * Stores a volume level from 0 to 10, default 5, as a string under "prefeffectsvolume", caches it
 * statically after the first read, and maps it to a linear gain for the engine. setVolume clamps
 * the level before writing it, while getVolume replaces an out-of-range stored value with 5.
 */
package com.jalmetec.hearing.aid;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalmetec.hearing.aid.oreo.demo.R;

public class VolumeSettings {

    private static int volume = 5;
    private static boolean loaded = false;

    /**
     * Level 5 gives gain 1.0 and each step multiplies by 1.5, so level 7 gives 2.25 and level 4
     * gives about 0.667; level 0 gives 0.
     */
    private static float[] gainvalues1 = new float[] {0.0f, 0.19753087f, 0.2962963f, 0.44444445f, 0.6666667f, 1.0f, 1.5f, 2.25f, 3.375f, 5.0625f, 7.59375f};

    public VolumeSettings(Context context) {
    }

    public void initialize(Context context) {
    }

    public static void setVolume(Context context, int iVolume) {

        if(iVolume > 10) {
            iVolume = 10;
        }

        if(iVolume < 0) {
            iVolume = 0;
        }

        SharedPreferences spref = null;
        SharedPreferences.Editor editor = null;

        spref = context.getSharedPreferences(context.getResources().getString(R.string.preffilelocal), Context.MODE_PRIVATE);

        editor = spref.edit();

        editor.putString("prefeffectsvolume", String.valueOf(iVolume));

        editor.commit();

        volume = iVolume;
        loaded = true;
    }

    public static void loadVolume(Context context) {
        getVolume(context);
    }

    public static int getVolume(Context context) {

        if(loaded) {
            return volume;
        }

        SharedPreferences spref = null;
        spref = context.getSharedPreferences(context.getResources().getString(R.string.preffilelocal), Context.MODE_PRIVATE);

        int ivalue = 5;

        String skey = "prefeffectsvolume";
        ivalue = PreferenceReader.getIntInRange(spref, skey, 5, 0, 10);

        volume = ivalue;

        loaded = true;

        return ivalue;
    }

    public static float getVolumeGain(Context context) {

        int ivalue = getVolume(context);

        // getVolume already keeps the level within 0 to 10, so these clamps only guard the array
        // index.
        if(ivalue < 0) {
            ivalue = 0;
        }

        if(ivalue > 10) {
            ivalue = 10;
        }

        return gainvalues1[ivalue];
    }
}
