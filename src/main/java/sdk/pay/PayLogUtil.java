/*
 * Sends messages to the Android debug log under one fixed tag, but only while the static debug
 * switch, which starts on, is set.
 */
package sdk.pay;

import android.util.Log;

public final class PayLogUtil {
    private static final String TAG = "PaySdk";
    private static boolean debug = true;

    public static void setDebug(boolean debug) {
        PayLogUtil.debug = debug;
    }

    public static void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }
}
