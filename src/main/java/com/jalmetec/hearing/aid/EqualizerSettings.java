/*
 * Holds six equalizer band levels, each an integer from 0 to 10 with a default of 5, stored as
 * strings under "prefeffectsequalizerband0" to "prefeffectsequalizerband5" and cached per band in
 * static arrays. getBand loads a band from storage only on its first read, setBand clamps the
 * level and writes it to both storage and cache, and getBandGain turns a level into a linear gain
 * through a fixed table. A band index outside 0 to 5 is clamped, not rejected.
 */
package com.jalmetec.hearing.aid;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalmetec.hearing.aid.oreo.demo.R;

public class EqualizerSettings {

    /**
     * Parallel to bands: true once that band's value has come from storage or from setBand.
     */
    private static boolean[] loadedbands = new boolean[6];
    private static int[] bands = new int[6];

    private static float[] bandgainvalues1 = null;
    private static float[] bandgainvalues2 = null;

    static {
        loadDefaults();

        // In the first table, level 5 gives gain 1.0 and each step multiplies by 1.25, so level 6
        // gives 1.25 and level 4 gives 0.8; level 0 gives 0.
        bandgainvalues1 = new float[] {0.0f, 0.4096f, 0.5120f, 0.6400f, 0.8000f, 1.0000f, 1.2500f, 1.5625f, 1.953125f, 2.4414062f, 3.0517578f};
        bandgainvalues2 = new float[] {0.0f, 0.30106822f, 0.4064421f, 0.5486968f, 0.7407407f, 1.0f, 1.35f, 1.8225f, 2.460375f, 3.3215063f, 4.4840336f};
    }

    public EqualizerSettings(Context context) {
    }

    public void initialize(Context context) {
    }

    private static void loadDefaults() {
        for(int i = 0; i < 6; i++) {
            loadedbands[i] = false;
            bands[i] = 5;
        }
    }

    public static int getBand(Context context, int iband) {

        if(iband < 0) {
            iband = 0;
        }

        if(iband >= 6) {
            iband = 5;
        }

        if(loadedbands[iband]) {
            return bands[iband];
        }

        SharedPreferences spref = null;
        spref = context.getSharedPreferences(context.getResources().getString(R.string.preffilelocal), Context.MODE_PRIVATE);

        int ivalue = 5;

        String skey = "prefeffectsequalizerband" + String.valueOf(iband);

        // A stored level outside 0 to 10 falls back to 5 rather than being clamped, so "12" reads
        // as 5.
        ivalue = PreferenceReader.getIntInRange(spref, skey, 5, 0, 10);

        bands[iband] = ivalue;

        loadedbands[iband] = true;

        return ivalue;
    }

    public static void setBand(Context context, int iband, int ivalue) {

        if(iband < 0) {
            iband = 0;
        }

        if(iband >= 6) {
            iband = 5;
        }
        if(ivalue > 10) {
            ivalue = 10;
        }

        if(ivalue < 0) {
            ivalue = 0;
        }

        SharedPreferences spref = null;
        SharedPreferences.Editor editor = null;

        spref = context.getSharedPreferences(context.getResources().getString(R.string.preffilelocal), Context.MODE_PRIVATE);

        editor = spref.edit();

        String skey = "prefeffectsequalizerband" + String.valueOf(iband);

        editor.putString(skey, String.valueOf(ivalue));
        editor.commit();

        bands[iband] = ivalue;
        loadedbands[iband] = true;
    }

    public static void loadAllBands(Context context) {
        for(int i = 0; i < 6; i++) {
            getBand(context, i);
        }
    }

    public static float getBandGain(Context context, int iband) {

        int ivalue = getBand(context, iband);

        if(ivalue < 0) {
            ivalue = 0;
        }

        if(ivalue > 10) {
            ivalue = 10;
        }

        return bandgainvalues1[ivalue];
    }
}
