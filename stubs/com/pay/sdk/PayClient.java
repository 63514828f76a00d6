/*
 * Stand-in for the pay SDK com.pay.sdk (no registry serves it). It reaches no pay app: startPay
 * only logs. queryOrder asks the xiaoxiao host's order query (POST cporderid, merchantID and the
 * sign its callers pass as queryUrl) on a background thread and hands the answer's resultCode and
 * JSON to the callback on the main thread (-1 and the error when the host can't be reached).
 */
package com.pay.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PayClient {

    private static final String TAG = "PayClient";
    private static final String QUERY_URL = "http://api2.xiaoxiaopay.com:7500/query";

    private final int merchantId;

    PayClient(int merchantId) {
        this.merchantId = merchantId;
    }

    public void startPay(Activity activity, String payUrl, String orderNo, String queryUrl, PayResultCallback callback) {
        Log.d(TAG, "startPay " + merchantId + " " + orderNo + " " + payUrl);
    }

    public void queryOrder(final String orderNo, final String queryUrl, final PayResultCallback callback) {
        Log.d(TAG, "queryOrder " + merchantId + " " + orderNo);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String data;
                try {
                    Request request = new Request.Builder().url(QUERY_URL)
                            .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"),
                                    "cporderid=" + orderNo + "&merchantID=" + merchantId + "&sign=" + queryUrl))
                            .build();
                    data = new OkHttpClient().newCall(request).execute().body().string();
                    code = new JSONObject(data).getInt("resultCode");
                } catch (Exception e) {
                    code = -1;
                    data = e.toString();
                }
                final int resultCode = code;
                final String result = data;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(resultCode, result);
                    }
                });
            }
        }).start();
    }
}
