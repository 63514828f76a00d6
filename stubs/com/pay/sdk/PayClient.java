/*
 * Stand-in for the pay SDK com.pay.sdk (no registry serves it). It reaches no pay app or
 * server: startPay only logs, and queryOrder always answers unpaid
 * (20000 with {"info":{"result":0}}), at once on the caller's thread.
 */
package com.pay.sdk;

import android.app.Activity;
import android.util.Log;

public class PayClient {

    private static final String TAG = "PayClient";

    private final int merchantId;

    PayClient(int merchantId) {
        this.merchantId = merchantId;
    }

    public void startPay(Activity activity, String payUrl, String orderNo, String queryUrl, PayResultCallback callback) {
        Log.d(TAG, "startPay " + merchantId + " " + orderNo + " " + payUrl);
    }

    public void queryOrder(String orderNo, String queryUrl, PayResultCallback callback) {
        Log.d(TAG, "queryOrder " + merchantId + " " + orderNo);
        callback.onResult(20000, "{\"info\":{\"result\":0}}");
    }
}
