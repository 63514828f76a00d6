/*
 * Reads, writes and removes values in one private preferences file, picking the typed accessor
 * from the type code. A missing key reads as 0, null, false, 0L or 0f. Writes go through apply, so
 * a read in the same process right after a put already sees the new value.
 */
package com.dorvodex.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file. type: 0 int, 1 String, 2 boolean, 3 long, 4 float.
 */
public class PrefsHelper {

    private static final String PREFS_NAME = "qhb_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Object getPref(Context context, String key, int type) {
        SharedPreferences sp = prefs(context);
        switch (type) {
            case 0:
                return sp.getInt(key, 0);
            case 1:
                return sp.getString(key, null);
            case 2:
                return sp.getBoolean(key, false);
            case 3:
                return sp.getLong(key, 0L);
            case 4:
                return sp.getFloat(key, 0f);
            // An unknown type code reads as null.
            default:
                return null;
        }
    }

    public static void putPref(Context context, String key, Object value, int type) {
        SharedPreferences.Editor editor = prefs(context).edit();
        switch (type) {
            case 0:
                // The value must be boxed to match the type code: an Integer passed with type 3
                // fails the Long cast with a ClassCastException.
                editor.putInt(key, (Integer) value);
                break;
            case 1:
                editor.putString(key, (String) value);
                break;
            case 2:
                editor.putBoolean(key, (Boolean) value);
                break;
            case 3:
                editor.putLong(key, (Long) value);
                break;
            case 4:
                editor.putFloat(key, (Float) value);
                break;
        }
        // An unknown type code still reaches apply, which then commits an empty edit.
        editor.apply();
    }

    public static void removePref(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
