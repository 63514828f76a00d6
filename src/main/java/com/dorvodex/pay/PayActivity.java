/*
 * Hosts one payment attempt. start puts the order and callback in static fields and launches this
 * activity, so it must be called before the activity is created. onCreate builds a PayChannel,
 * takes the order number and query url from it, saves the order to preferences so
 * PayManager.restorePay can resume polling later, reports the payment as unpaid and starts it.
 * onPause, onResume and onDestroy then cancel or re-arm messages 0 to 3 on the channel's handler.
 */
package com.dorvodex.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.analytics.sdk.Analytics;
import com.dorvodex.R;
import com.dorvodex.pay.channel.PayChannel;
import com.dorvodex.pay.channel.PayOrder;
import com.dorvodex.util.PrefsHelper;
import com.dorvodex.util.ResultDispatcher;

import sdk.pay.PayUtilListener;

public class PayActivity extends Activity implements PayUtilListener {

    /**
     * Static, shared between start and the created instance. A second start replaces the order and
     * the callback.
     */
    private static PayChannel channel;
    private static PayOrder order;
    private static PayLauncher.PayCallback callback;

    public static void start(Context context, PayOrder order, PayLauncher.PayCallback callback) {
        String platform = order.getPlatform();
        if (platform == null) {
            // An order without a platform defaults to "wap". The order is changed in place, so the
            // caller sees it too.
            platform = "wap";
            order.setPlatform(platform);
        }

        PayActivity.order = order;
        PayActivity.callback = callback;

        Intent intent = new Intent(context, PayActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back does not close this screen. Only the "showWap" platform
        // reacts, by calling onPrepare on the channel.
        if (order.getPlatform().equals("showWap")) {
            channel.onPrepare();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to this window.
        if (order.getPlatform().equals("showWap")) {
            setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);

        channel = PayChannel.createChannel(this, order, callback);

        String orderNo = channel.createRequestId();
        order.setOrderNo(orderNo);
        order.setQueryUrl(channel.getPayUrl());
        // saved so that the order can be queried again later
        PrefsHelper.putPref(this, "price", order.getAmount(), 4);
        PrefsHelper.putPref(this, "vipType", order.getProductCode(), 1);
        PrefsHelper.putPref(this, "orderNo", order.getOrderNo(), 1);
        PrefsHelper.putPref(this, "payType", order.getPayType(), 1);
        PrefsHelper.putPref(this, "platform", order.getPlatform(), 1);
        PrefsHelper.putPref(this, "queryUrl", order.getQueryUrl(), 1);

        Analytics.reportPayment(order.getPayType(), order.getOrderNo(), false, order.getProductCode(), order.getAmount(), order.getPlatform());

        Log.e("hhh", "LBStat.pay false");
        channel.startPay();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending messages 0, 1 and 2 are removed while paused, so none fires in the background.
        // onResume schedules what is needed again.
        if (channel == null) {
            return;
        }
        if (channel.getHandler().hasMessages(1)) {
            channel.getHandler().removeMessages(1);
        }

        if (channel.getHandler().hasMessages(2)) {
            channel.getHandler().removeMessages(2);
        }
        if (channel.getHandler().hasMessages(0)) {
            channel.getHandler().removeMessages(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (channel == null) {
            return;
        }
        // A finished channel on a "showWap" order switches to the transparent theme and releases
        // the channel. Either way, message 1 is sent.
        if (channel.isFinished()) {
            if (order.getPlatform().equals("showWap")) {
                setTheme(R.style.AppTheme_Transparent);
                channel.onRelease();
            }
            channel.getHandler().sendEmptyMessage(1);
        } else {
            if (!order.getPlatform().equals("showWap")) {
                // An unfinished non-"showWap" payment re-arms message 0 for 20 seconds. The
                // pending copy is removed first, so only one is queued.
                if (channel.getHandler().hasMessages(0)) {
                    channel.getHandler().removeMessages(0);
                }
                channel.getHandler().sendEmptyMessageDelayed(0, 20000L);
            }
        }
        // Message 3 is removed on every resume and again in onDestroy.
        if (channel.getHandler().hasMessages(3)) {
            channel.getHandler().removeMessages(3);
        }

    }

    @Override
    public void onPayStatus(int payStatus, String orderId, String payMoney, String payTime) {
    }

    @Override
    public void onPayException(int code, String message) {
    }

    @Override
    public void onPayDataResult() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (channel.getHandler().hasMessages(3)) {
            channel.getHandler().removeMessages(3);
        }
    }

    @Override
    public void onPayProgressDialog() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are passed to ResultDispatcher.
        ResultDispatcher.dispatch(requestCode, permissions, grantResults);
    }

}
