/*
 * Stand-in for the analytics SDK that the app reports to (no registry serves it).
 * It keeps nothing and sends nothing: each call is written to the log so that the
 * app's own code runs unchanged.
 */
package com.analytics.sdk;

import android.content.Context;
import android.util.Log;

public class Analytics {
    private static final String TAG = "Analytics";

    public static void init(Context context, String appName, String appKey, String channel, String host) {
        Log.d(TAG, "init " + appName + " " + channel + " " + host);
    }

    public static void start() {
        Log.d(TAG, "start");
    }

    public static void onEvent(String name, String label) {
        Log.d(TAG, "event " + name + " " + label);
    }

    public static void onEvent(int code) {
        Log.d(TAG, "event " + code);
    }

    public static void reportPayment(String payType, String orderNo, boolean success, String product, float amount, String source) {
        Log.d(TAG, "payment " + payType + " " + orderNo + " " + success + " " + product + " " + amount + " " + source);
    }
}
