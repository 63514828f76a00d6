/*
 * Singleton that confirms a payment after the user leaves the payment screen. startPay, or
 * restorePay with the order PayActivity saved to preferences, opens PayQueryActivity with code
 * A007. That activity calls showResult, which shows the dialog for the code. Confirming payment
 * records orderTime, shows the A003 progress dialog and calls queryOrder. queryOrder polls through
 * a PayChannel every 20 seconds via handler message 1. It stops on A001 or once 300 seconds have
 * passed since orderTime (A006). Either outcome clears the saved order and reopens the query page
 * with the new code. appContext is set only in restorePay, so restorePay must run before startPay
 * or openQueryPage.
 */
package com.dorvodex.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.analytics.sdk.Analytics;
import com.dorvodex.config.AppConfig;
import com.dorvodex.pay.channel.PayChannel;
import com.dorvodex.pay.channel.PayOrder;
import com.dorvodex.util.AppUtils;
import com.dorvodex.util.PrefsHelper;

public class PayManager {

    /**
     * The order being polled. It is replaced by startPay and by restorePay.
     */
    private PayOrder payParams;
    // what 1: query the order again, what 2: advance the progress dialog by one step
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // Ticks stop once the dialog is gone or hidden. They also stop at max-1, so
                    // the bar never completes itself and the poll result ends the wait.
                    if (progressDialog == null) {
                        return true;
                    }
                    if (!progressDialog.isShowing()) {
                        return true;
                    }
                    int progress = progressDialog.getProgress();
                    if (progress < progressDialog.getMax() - 1) {
                        progressDialog.setProgress(progress + 1);
                        handler.sendEmptyMessageDelayed(2, 1000);
                    }
                    break;
                case 1:
                    queryOrder();
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    private static PayManager instance;
    private Context appContext;
    private ProgressDialog progressDialog;
    /**
     * The latest PayQueryActivity passed to showResult. It is finished when a final result
     * arrives.
     */
    private Activity activity;

    private String queryUrl, orderNo, platform, vipType, payType;
    private float price;

    private PayManager() {
    }

    public static PayManager getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }
        return instance;
    }

    public void showResult(final Activity activity, final String resultCode) {
        // A null or empty code only closes the activity.
        if (AppUtils.isEmpty(resultCode)) {
            activity.finish();
        } else {
            this.activity = activity;
            String message, positiveText, negativeText = null;
            switch (resultCode) {
                case "A007":
                    message = "是否已完成付款？";
                    positiveText = "已付款";
                    negativeText = "未付款";
                    break;
                case "A001":
                    message = "恭喜您开通VIP成功！";
                    positiveText = "我知道了";
                    break;
                case "A006":
                    message = "经过查询您的上笔订单未付款\n请问您对此订单是否有疑问？";
                    positiveText = "联系客服";
                    negativeText = "没有问题";
                    break;
                case "A003":
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(false);
                    // dif is the number of seconds since orderTime, so max is what remains of the
                    // 300-second window. For example, an order placed 40 seconds ago gives a bar
                    // of 260 steps.
                    int dif = (int) ((System.currentTimeMillis() - (long) PrefsHelper.getPref(activity, "orderTime", 3)) / 1000);
                    progressDialog.setMax(300 - dif);
                    progressDialog.setProgress(1);
                    progressDialog.setTitle("查询订单");
                    progressDialog.setMessage("正在查询订单结果，请您耐心稍等片刻...");
                    // "Not paid" stops both polling and ticks. It also forgets the saved order so
                    // restorePay will not resume it, then closes.
                    progressDialog.setButton2("未付款", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (handler.hasMessages(1)) {
                                handler.removeMessages(1);
                            }
                            if (handler.hasMessages(2)) {
                                handler.removeMessages(2);
                            }
                            PrefsHelper.removePref(activity, "queryUrl");
                            PrefsHelper.removePref(activity, "orderTime");
                            dialog.dismiss();
                            activity.finish();
                        }
                    });
                    // "Background" stops only the ticks. Message 1 polling goes on after the
                    // activity closes, and a final result reopens the query page. The toast shows
                    // max minus progress, for example 260 - 60 = 200 seconds.
                    progressDialog.setButton("后台查询", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (handler.hasMessages(2)) {
                                handler.removeMessages(2);
                            }
                            Toast toast = Toast.makeText(appContext,
                                    "正在后台查询订单中...\n大概需要等待“" + (progressDialog.getMax() - progressDialog.getProgress()) + "秒“",
                                    Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast.show();
                            dialog.dismiss();
                            activity.finish();
                        }
                    });
                    progressDialog.show();
                    handler.sendEmptyMessageDelayed(2, 1000);
                    // A003 returns here, so the AlertDialog below is built only for A007, A001 and
                    // A006.
                    return;
                default:
                    activity.finish();
                    return;
            }
            new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle("支付结果")
                    .setMessage(message)
                    .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only for A007 does "not paid" forget the saved order. A006's "no
                            // problem" just closes.
                            if (resultCode.equals("A007")) {
                                PrefsHelper.removePref(activity, "queryUrl");
                                PrefsHelper.removePref(activity, "orderTime");
                            }
                            dialog.dismiss();
                            activity.finish();
                        }
                    })
                    .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (resultCode.equals("A007")) {
                                // orderTime is written only when it reads 0. Repeated
                                // confirmations therefore keep the first 300-second window.
                                if ((long) PrefsHelper.getPref(activity, "orderTime", 3) == 0) {
                                    PrefsHelper.putPref(activity, "orderTime", System.currentTimeMillis(), 3);
                                }
                                // The progress dialog appears first, then one immediate poll runs
                                // instead of waiting 20 seconds.
                                showResult(activity, "A003");
                                PayManager.getInstance().queryOrder();
                            } else {
                                if (resultCode.equals("A006")) {
                                    // A006's confirm button opens the support link from AppConfig
                                    // before closing.
                                    AppUtils.openBrowser(activity, AppConfig.getInstance(activity).getQqKefu());
                                }
                                activity.finish();
                            }
                        }
                    })
                    .show();
        }
    }

    public void restorePay(Context context) {
        appContext = context.getApplicationContext();
        payParams = new PayOrder();
        // appContext is stored even when nothing is pending. A missing or empty saved queryUrl
        // means there is no order to resume.
        queryUrl = (String) PrefsHelper.getPref(context, "queryUrl", 1);
        if (AppUtils.isEmpty(queryUrl)) {
            return;
        }
        price = (float) PrefsHelper.getPref(context, "price", 4);
        vipType = (String) PrefsHelper.getPref(context, "vipType", 1);
        payType = (String) PrefsHelper.getPref(context, "payType", 1);
        orderNo = (String) PrefsHelper.getPref(context, "orderNo", 1);
        platform = (String) PrefsHelper.getPref(context, "platform", 1);
        payParams.setQueryUrl(queryUrl);
        payParams.setAmount(price);
        payParams.setProductCode(vipType);
        payParams.setPayType(payType);
        payParams.setOrderNo(orderNo);
        payParams.setPlatform(platform);
        payParams.setMerchantId((String) PrefsHelper.getPref(context, "xxbmch", 1));
        openQueryPage("A007");
    }

    public void startPay(PayOrder payParams) {
        this.payParams = payParams;
        openQueryPage("A007");
    }

    public void openQueryPage(String resultCode) {
        Intent intent = new Intent(appContext, PayQueryActivity.class);
        intent.putExtra("resultCode", resultCode);
        // NEW_TASK is required because the activity is started from the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    /**
     * Only the next scheduled poll is removed. A request already in flight still delivers its
     * result.
     */
    public void cancelPolling() {
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
    }

    public void queryOrder() {
        // The pending poll is removed first so only one poll chain exists. An order with no query
        // url is not polled.
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        if (AppUtils.isEmpty(payParams.getQueryUrl())) {
            return;
        }
        PayChannel.createChannel(null, payParams, new PayLauncher.PayCallback() {
            @Override
            public void onPayResult(String resultCode, String message) {
                // dif is measured when each result arrives and compared against the 300-second
                // window.
                long dif = (System.currentTimeMillis() - (long) PrefsHelper.getPref(appContext, "orderTime", 3)) / 1000;
                if (resultCode.equals("A001")) {
                    String msg = "";
                    // The "reward" product gets a fixed thank-you message. Other products show the
                    // channel's message. applyFunctionByKey then turns on the bought feature.
                    if (payParams.getProductCode().equals("reward")) {
                        msg = "非常感谢您的打赏！";
                    } else {
                        msg = message;
                    }
                    Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
                    AppConfig.getInstance(appContext).applyFunctionByKey(payParams.getProductCode(), true);
                    Analytics.reportPayment(payParams.getPayType(), payParams.getOrderNo(), true, payParams.getProductCode(), payParams.getAmount(), payParams.getPlatform());
                    PrefsHelper.removePref(appContext, "queryUrl");
                    PrefsHelper.removePref(appContext, "orderTime");
                    if (handler.hasMessages(2)) {
                        handler.removeMessages(2);
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (activity != null) {
                        activity.finish();
                    }
                    openQueryPage("A001");
                } else if (dif >= 300) {
                    Toast.makeText(appContext, "用户未支付！", Toast.LENGTH_SHORT).show();
                    PrefsHelper.removePref(appContext, "queryUrl");
                    PrefsHelper.removePref(appContext, "orderTime");
                    if (handler.hasMessages(2)) {
                        handler.removeMessages(2);
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (activity != null) {
                        activity.finish();
                    }
                    openQueryPage("A006");
                } else {
                    // Otherwise the order is polled again in 20 seconds, which allows about 15
                    // polls in the 300-second window.
                    handler.sendEmptyMessageDelayed(1, 20 * 1000);
                }
            }
        }).queryResult();
    }

}
