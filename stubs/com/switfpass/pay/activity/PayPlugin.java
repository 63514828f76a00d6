/*
 * Stand-in for the SwiftPass pay SDK (com.switfpass.pay, no registry serves it). The
 * pay entry point reaches no pay app: it only logs the request; no payment is made.
 */
package com.switfpass.pay.activity;

import android.app.Activity;
import android.util.Log;

import com.switfpass.pay.bean.RequestMsg;

public class PayPlugin {

    private PayPlugin() {
    }

    public static void unifiedAppPay(Activity activity, RequestMsg msg) {
        Log.d("PayPlugin", "unifiedAppPay " + msg);
    }
}
