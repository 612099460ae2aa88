/*
 * Reads integer settings stored as strings, and returns the default instead of throwing when a
 * value has the wrong type or cannot be parsed.
 */
package com.jalmetec.hearing.aid;

import android.content.SharedPreferences;

public class PreferenceReader {

    public static int getInt(SharedPreferences prefs, String key, int defaultValue) {

        int ivalue = defaultValue;

        try {

                String svalue = null;

                // getString throws ClassCastException when the key holds a non-string value, and
                // the outer catch turns that into the default.
                svalue = prefs.getString(key, String.valueOf(defaultValue));

            try {
                ivalue = Integer.parseInt(svalue);
            }
            catch(NumberFormatException e) {
                ivalue = defaultValue;
            }
        }
        catch(ClassCastException e) {
            ivalue = defaultValue;
        }

        return ivalue;
    }

    public static int getIntInRange(SharedPreferences prefs, String key, int defaultValue, int rangeMin, int rangeMax) {

        int ivalue = defaultValue;

        try {

            String svalue = null;

            svalue = prefs.getString(key, String.valueOf(defaultValue));

            try {
                int iread = Integer.parseInt(svalue);

                // A value out of range is replaced by the default, not clamped: with range 0 to 10
                // and default 5, both "11" and "-1" give 5.
                if(iread >= rangeMin && iread <= rangeMax) {
                    ivalue = iread;
                }
            }
            catch(NumberFormatException e) {
                ivalue = defaultValue;
            }
        }
        catch(ClassCastException e) {
            ivalue = defaultValue;
        }

        return ivalue;
    }
}
