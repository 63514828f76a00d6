/*
 * checkUpdate takes an activity and returns at once without doing any work.
 */
package com.dorvodex.util;

import android.app.Activity;

/**
 * Stand-in for the app's update service: the code names no update source, so the check finds
 * no newer version and shows nothing.
 */
public class UpdateManager {

    public static void checkUpdate(Activity activity) {
    }
}
