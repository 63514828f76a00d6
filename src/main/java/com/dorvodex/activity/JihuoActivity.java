/*
 * Asks a payment channel whether a pending order has been paid and, if it has, turns on the VIP
 * feature that was bought. The screen reads two values stored in preferences: the query target
 * under "queryUrl" and the channel under "platform". It picks a query routine by channel, and that
 * routine parses its channel's own reply format. A confirmed payment calls
 * AppConfig.applyFunctionByKey with the stored "vipType", reports the payment through Analytics,
 * clears "queryUrl" and closes the screen. A network or parse failure only shows a toast and hides
 * the dialog, leaving "queryUrl" in place so the paid button can be pressed again.
 */
package com.dorvodex.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.analytics.sdk.Analytics;
import com.pay.sdk.PayResultCallback;
import com.pay.sdk.PayClientFactory;
import com.dorvodex.R;
import com.dorvodex.config.AppConfig;
import com.dorvodex.util.AppUtils;
import com.dorvodex.util.HttpUtil;
import com.dorvodex.util.PrefsHelper;
import com.switfpass.pay.utils.XmlUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog-style screen with a close button, a paid button, a not-paid button and kf_btn; only the
 * paid button starts a remote query, and the others resolve locally.
 */
public class JihuoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Assigned only in checkPayResult once a queryUrl exists, so it is null until then; every
     * dismiss is guarded by a null check for that reason.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jihuo);
        // Paired with the transition in finish, so the screen zooms in on open and zooms out on
        // close while the previous screen keeps the no_change animation.
        overridePendingTransition(R.anim.zoom_in, R.anim.no_change);

        // close button click listener
        findViewById(R.id.close_iv).setOnClickListener(this);
        // All four buttons share this activity as their listener, and onClick tells them apart by
        // view id.
        findViewById(R.id.payed_btn).setOnClickListener(this);
        findViewById(R.id.nopay_btn).setOnClickListener(this);
        findViewById(R.id.kf_btn).setOnClickListener(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Must come after super.finish() to replace the default exit animation; it mirrors the
        // zoom_in set in onCreate.
        overridePendingTransition(R.anim.no_change, R.anim.zoom_out);
    }

    @Override
    public void onClick(View v) {
        // Any id not matched by the first three branches falls to the last one, and among the
        // registered views that can only be kf_btn.
        if (v.getId() == R.id.close_iv) {
            finish();
        } else if (v.getId() == R.id.payed_btn) {
            checkPayResult();
        } else if (v.getId() == R.id.nopay_btn) {
            Toast.makeText(this, "用户未支付！", Toast.LENGTH_SHORT).show();
            // Clearing "queryUrl" here means a later press of the paid button finds nothing to
            // query and reports unpaid straight away.
            PrefsHelper.removePref(this, "queryUrl");
            finish();
        } else {
            // Opens the QQ group whose id comes from AppConfig, then drops the pending query
            // exactly as the not-paid button does.
            AppUtils.joinQqGroup(this, AppConfig.getInstance(this).getQqGroupId());
            PrefsHelper.removePref(this, "queryUrl");
            finish();
        }
    }

    /**
     * Runs when the paid button is pressed and dispatches to one query routine. Each routine later
     * dismisses the progress dialog on every outcome and closes the screen once it has a definite
     * paid or unpaid answer.
     */
    private void checkPayResult() {
        // The preference value is cast to String, so whatever is stored under "queryUrl" must be a
        // String; a missing or empty value is handled as an order that was never paid.
        String queryUrl = (String) PrefsHelper.getPref(this, "queryUrl", 1);
        if (AppUtils.isEmpty(queryUrl)) {
            Toast.makeText(this, "用户未支付！", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Shown before the channel check so that it covers the whole asynchronous query until a
        // routine dismisses it.
        progressDialog = ProgressDialog.show(this, null, "正在查询支付结果...");

        String platform = (String) PrefsHelper.getPref(this, "platform", 1);
        // Without a stored channel there is no way to choose a reply format, so the pending query
        // is dropped and the screen closes.
        if (AppUtils.isEmpty(platform)) {
            PrefsHelper.removePref(this, "queryUrl");
            finish();
            return;
        }

        // The channel string selects how the reply is read. Five channels share the JSON
        // transStatus check, and the rest each have their own format. For example, platform "qr"
        // with a stored URL goes to queryTransStatus, which GETs that URL.
        switch (platform) {
            case "pub":
            case "wap":
            case "qr":
            case "intentPub":
            case "beifubaoQR":
                queryTransStatus(queryUrl);
                break;
            case "weifutong":
                queryXmlStatus(queryUrl);
                break;
            case "yibaite":
                queryGbkStatus(queryUrl);
                break;
            case "junfutongPub":
                queryDataArrayStatus(queryUrl);
                break;
            case "beifubao":
                queryMerchantStatus(queryUrl);
                break;
            case "xiaoxiaobeiPub":
                queryXxbStatus(queryUrl);
                break;
            // An unknown channel is treated like an unpaid order and clears the pending query.
            default:
                Toast.makeText(this, "用户未支付！", Toast.LENGTH_SHORT).show();
                PrefsHelper.removePref(this, "queryUrl");
                finish();
                break;
        }

    }

    /**
     * GETs the stored URL and reads the top-level transStatus field; only a case-insensitive match
     * with A001 counts as paid. For example, {"transStatus":"a001"} grants the VIP type,
     * {"transStatus":"B002"} shows unpaid, and a reply without that field throws JSONException.
     */
    private void queryTransStatus(String url) {
        HttpUtil.getAsync(url, new HttpUtil.ResultCallback<String>() {

            @Override
            public void onError(Exception e) {
                // Work is posted with runOnUiThread, so the toast, the dialog and finish run on
                // the main thread whichever thread delivers the HttpUtil callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                        if (progressDialog != null) progressDialog.dismiss();
                    }
                });
            }

            @Override
            public void onSuccess(final String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String trans = null;
                        try {
                            JSONObject obj = new JSONObject(response);
                            trans = obj.getString("transStatus");
                            if (trans.equalsIgnoreCase("A001")) {
                                // Unlocks the feature keyed by the vipType that was saved together
                                // with the order.
                                AppConfig.getInstance(JihuoActivity.this)
                                        .applyFunctionByKey((String) PrefsHelper.getPref(JihuoActivity.this, "vipType", 1), true);

                                // Every report field comes from preferences saved with the order.
                                // The source label appends ",jihuo" to the platform, so "qr"
                                // becomes "qr,jihuo". The (float) cast requires the object stored
                                // under "price" to be a Float.
                                Analytics.reportPayment((String) PrefsHelper.getPref(JihuoActivity.this, "payType", 1), // 支付服务商
                                        (String) PrefsHelper.getPref(JihuoActivity.this, "orderNo", 1), // 订单号
                                        true, // 支付结果
                                        (String) PrefsHelper.getPref(JihuoActivity.this, "vipType", 1), // 会员类型
                                        (float) PrefsHelper.getPref(JihuoActivity.this, "price", 4), // 支付额度
                                        PrefsHelper.getPref(JihuoActivity.this, "platform", 1) + ",jihuo" // activity来源 异步回调,激活
                                );

                                Toast.makeText(JihuoActivity.this, "支付成功！", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(JihuoActivity.this, "用户未支付！", Toast.LENGTH_SHORT).show();
                            }

                            // Both the paid and the unpaid outcome clear "queryUrl" and close, so
                            // either answer is final; only the catch branch keeps the query for a
                            // retry.
                            PrefsHelper.removePref(JihuoActivity.this, "queryUrl");
                            if (progressDialog != null) progressDialog.dismiss();
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                            if (progressDialog != null) progressDialog.dismiss();
                        }// try-catch
                    }
                });
            }
        });
    }

    private void queryXmlStatus(String queryUrl) {
        // For this channel the stored value is sent as the POST body to a fixed gateway rather
        // than used as a URL, and the reply is XML that XmlUtils turns into a key-value map.
        HttpUtil.postAsync("https://pay.swiftpass.cn/pay/gateway", queryUrl, new HttpUtil.ResultCallback<String>() {

            @Override
            public void onError(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                        if (progressDialog != null) progressDialog.dismiss();
                    }
                });
            }

            @Override
            public void onSuccess(final String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> payResult = XmlUtils.parse(response);
                        // A null map or a status other than "0" is shown as a network error
                        // without clearing the query, so the user can retry.
                        if (payResult == null || !payResult.get("status").equals("0")) {
                            Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                            if (progressDialog != null) progressDialog.dismiss();
                            return;
                        }

                        // Only reached with status "0": trade_state "SUCCESS" counts as paid, and
                        // any other trade_state counts as unpaid and closes the screen.
                        String tradeStatus = payResult.get("trade_state");
                        if (tradeStatus.equals("SUCCESS")) {
                            AppConfig.getInstance(JihuoActivity.this)
                                    .applyFunctionByKey((String) PrefsHelper.getPref(JihuoActivity.this, "vipType", 1), true);

                            Analytics.reportPayment((String) PrefsHelper.getPref(JihuoActivity.this, "payType", 1), // 支付服务商
                                    (String) PrefsHelper.getPref(JihuoActivity.this, "orderNo", 1), // 订单号
                                    true, // 支付结果
                                    (String) PrefsHelper.getPref(JihuoActivity.this, "vipType", 1), // 会员类型
                                    (float) PrefsHelper.getPref(JihuoActivity.this, "price", 4), // 支付额度
                                    PrefsHelper.getPref(JihuoActivity.this, "platform", 1) + ",jihuo" // activity来源 异步回调,激活
                            );

                            Toast.makeText(JihuoActivity.this, "支付成功！", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(JihuoActivity.this, "用户未支付！", Toast.LENGTH_SHORT).show();
                        }

                        PrefsHelper.removePref(JihuoActivity.this, "queryUrl");
                        if (progressDialog != null) progressDialog.dismiss();
                        finish();
                    }
                });
            }
        });
    }

    private void queryGbkStatus(String queryUrl) {
        // GETs the URL, decoding the reply as GB2312, and uses a substring test instead of
        // parsing. Any reply containing rb_PayStatus=SUCCESS counts as paid, and every other
        // successful reply counts as unpaid and closes the screen.
        HttpUtil.getAsyncWithCharset(queryUrl, "GB2312", new HttpUtil.ResultCallback<String>() {

            @Override
            public void onError(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                        if (progressDialog != null) progressDialog.dismiss();
                    }
                });
            }

            @Override
            public void onSuccess(final String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response.contains("rb_PayStatus=SUCCESS")) {
                            AppConfig.getInstance(JihuoActivity.this)
                                    .applyFunctionByKey((String) PrefsHelper.getPref(JihuoActivity.this, "vipType", 1), true);

                            Analytics.reportPayment((String) PrefsHelper.getPref(JihuoActivity.this, "payType", 1), // 支付服务商
                                    (String) PrefsHelper.getPref(JihuoActivity.this, "orderNo", 1), // 订单号
                                    true, // 支付结果
                                    (String) PrefsHelper.getPref(JihuoActivity.this, "vipType", 1), // 会员类型
                                    (float) PrefsHelper.getPref(JihuoActivity.this, "price", 4), // 支付额度
                                    PrefsHelper.getPref(JihuoActivity.this, "platform", 1) + ",jihuo" // activity来源 异步回调,激活
                            );

                            Toast.makeText(JihuoActivity.this, "支付成功！", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(JihuoActivity.this, "用户未支付！", Toast.LENGTH_SHORT).show();
                        }

                        PrefsHelper.removePref(JihuoActivity.this, "queryUrl");
                        if (progressDialog != null) progressDialog.dismiss();
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Reads payStatus from the first element of the data array, and only the string "1" counts as
     * paid. For example, {"data":[{"payStatus":"1"}]} grants the VIP type. An empty array makes
     * getJSONObject(0) throw, which takes the retry path.
     */
    private void queryDataArrayStatus(String url) {
        HttpUtil.getAsync(url, new HttpUtil.ResultCallback<String>() {

            @Override
            public void onError(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                        if (progressDialog != null) progressDialog.dismiss();
                    }
                });
            }

            @Override
            public void onSuccess(final String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String trans = null;
                        try {
                            JSONObject obj = new JSONObject(response);
                            JSONArray objArr = obj.getJSONArray("data");
                            obj = objArr.getJSONObject(0);
                            trans = obj.getString("payStatus");
                            if (trans.equals("1")) {
                                AppConfig.getInstance(JihuoActivity.this)
                                        .applyFunctionByKey((String) PrefsHelper.getPref(JihuoActivity.this, "vipType", 1), true);

                                Analytics.reportPayment((String) PrefsHelper.getPref(JihuoActivity.this, "payType", 1), // 支付服务商
                                        (String) PrefsHelper.getPref(JihuoActivity.this, "orderNo", 1), // 订单号
                                        true, // 支付结果
                                        (String) PrefsHelper.getPref(JihuoActivity.this, "vipType", 1), // 会员类型
                                        (float) PrefsHelper.getPref(JihuoActivity.this, "price", 4), // 支付额度
                                        PrefsHelper.getPref(JihuoActivity.this, "platform", 1) + ",jihuo" // activity来源 异步回调,激活
                                );

                                Toast.makeText(JihuoActivity.this, "支付成功！", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(JihuoActivity.this, "用户未支付！", Toast.LENGTH_SHORT).show();
                            }

                            PrefsHelper.removePref(JihuoActivity.this, "queryUrl");
                            if (progressDialog != null) progressDialog.dismiss();
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                            if (progressDialog != null) progressDialog.dismiss();
                        }// try-catch
                    }
                });
            }
        });
    }

    private void queryMerchantStatus(String payQuery) {
        // POSTs the stored value as the body to a fixed endpoint and reads an integer status,
        // where 1 counts as paid. getInt also accepts a numeric string, so {"status":"1"} is
        // treated as paid too.
        HttpUtil.postAsync("http://lftpay.jieshenkj.com/ali_pay/merchantsearch", payQuery, new HttpUtil.ResultCallback<String>() {
            @Override
            public void onError(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                        if (progressDialog != null) progressDialog.dismiss();
                    }
                });
            }

            @Override
            public void onSuccess(final String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject obj = new JSONObject(response);
                            int trans_status = obj.getInt("status");
                            if (trans_status == 1) {
                                AppConfig.getInstance(JihuoActivity.this)
                                        .applyFunctionByKey((String) PrefsHelper.getPref(JihuoActivity.this, "vipType", 1), true);

                                Analytics.reportPayment((String) PrefsHelper.getPref(JihuoActivity.this, "payType", 1), // 支付服务商
                                        (String) PrefsHelper.getPref(JihuoActivity.this, "orderNo", 1), // 订单号
                                        true, // 支付结果
                                        (String) PrefsHelper.getPref(JihuoActivity.this, "vipType", 1), // 会员类型
                                        (float) PrefsHelper.getPref(JihuoActivity.this, "price", 4), // 支付额度
                                        PrefsHelper.getPref(JihuoActivity.this, "platform", 1) + ",jihuo" // activity来源 异步回调,激活
                                );
                                Toast.makeText(JihuoActivity.this, "支付成功！", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(JihuoActivity.this, "用户未支付！", Toast.LENGTH_SHORT).show();
                            }

                            PrefsHelper.removePref(JihuoActivity.this, "queryUrl");
                            if (progressDialog != null) progressDialog.dismiss();
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                            if (progressDialog != null) progressDialog.dismiss();
                        }// try-catch
                    }
                });
            }
        });
    }

    /**
     * Uses PayClientFactory instead of HttpUtil. The client is chosen by the stored "xxbmch"
     * value, which must parse as an int, and it is queried with the stored order number together
     * with queryUrl. The result is handled directly in onResult without runOnUiThread.
     */
    private void queryXxbStatus(String queryUrl) {
        // 查询订单信息
        String xxbmch = (String) PrefsHelper.getPref(this, "xxbmch", 1);
        String out_trade_no = (String) PrefsHelper.getPref(this, "orderNo", 1);
        PayClientFactory.create(Integer.parseInt(xxbmch)).queryOrder(out_trade_no, queryUrl, new PayResultCallback() {

            @Override
            public void onResult(int payCode, String payInfo) {
                // Only payCode 20000 goes on to parse payInfo; any other code is shown as a
                // network error and keeps "queryUrl" for a retry.
                if (payCode == 20000) {
                    try {
                        JSONObject jsonObject = new JSONObject(payInfo);
                        jsonObject = jsonObject.getJSONObject("info");
                        // optInt yields 0 when result is missing or not numeric, so such a reply
                        // reads as unpaid rather than throwing. A missing info object still
                        // throws. For example, {"info":{"result":1}} grants the VIP type.
                        int res = jsonObject.optInt("result");
                        if (res == 1) {
                            AppConfig.getInstance(JihuoActivity.this)
                                    .applyFunctionByKey((String) PrefsHelper.getPref(JihuoActivity.this, "vipType", 1), true);

                            Analytics.reportPayment((String) PrefsHelper.getPref(JihuoActivity.this, "payType", 1), // 支付服务商
                                    (String) PrefsHelper.getPref(JihuoActivity.this, "orderNo", 1), // 订单号
                                    true, // 支付结果
                                    (String) PrefsHelper.getPref(JihuoActivity.this, "vipType", 1), // 会员类型
                                    (float) PrefsHelper.getPref(JihuoActivity.this, "price", 4), // 支付额度
                                    PrefsHelper.getPref(JihuoActivity.this, "platform", 1) + ",jihuo" // activity来源 异步回调,激活
                            );
                            Toast.makeText(JihuoActivity.this, "支付成功！", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(JihuoActivity.this, "用户未支付！", Toast.LENGTH_SHORT).show();
                        }

                        PrefsHelper.removePref(JihuoActivity.this, "queryUrl");
                        if (progressDialog != null) progressDialog.dismiss();
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                        if (progressDialog != null) progressDialog.dismiss();
                    }// try-catch

                } else {
                    Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                    if (progressDialog != null) progressDialog.dismiss();
                }
            }

        });
    }

}
