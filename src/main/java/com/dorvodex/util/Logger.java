/*
 * Writes debug-level logs tagged with the caller's simple class name while a global switch, on by
 * default, is enabled; source must not be null.
 */
package com.dorvodex.util;

import android.util.Log;

public class Logger {

    private static boolean enabled = true;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void log(Object source, String msg) {
        if (enabled) {
            Log.d(source.getClass().getSimpleName(), msg);
        }
    }
}
