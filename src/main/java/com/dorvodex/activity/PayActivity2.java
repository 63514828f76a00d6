/*
 * Runs a payment entirely inside a WebView. start stores the order details and the callback in
 * static fields and launches the activity; onCreate then builds the view and loads pay.json in url
 * mode. PaymentWebViewClient routes every navigation: web links reload in place under a 20 s
 * timeout, and app-scheme links open externally and mark returnedFromPay. On the user's return,
 * onResume schedules queryPayStatus, which reports the result through PayCallback. finish tears
 * down the WebView and the dialog.
 */
package com.dorvodex.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dorvodex.config.AppConfig;
import com.dorvodex.util.AppUtils;
import com.dorvodex.util.HttpUtil;
import com.dorvodex.util.PrefsHelper;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity2 extends BaseActivity {
    private boolean returnedFromPay;
    private WebView webView;
    private String orderNo;
    /**
     * These statics are filled by start before the activity launches, and onCreate and the status
     * query read them, so the activity relies on start having been called.
     */
    private static String payType;
    private static String orderName;
    private static float price;
    private static String vipType;
    /**
     * Called with no null check on both the success path and the saveOrderAndExit path.
     */
    private static PayCallback payCallback;
    private static ProgressDialog progressDialog;
    // 0: request timed out, 1: query the payment result
    private Handler timeoutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Fires when no navigation cleared the timeout within 20 s of the last load; the
                // activity just ends, and payCallback is not called.
                case 0:
                    Toast.makeText(PayActivity2.this, "网络连接超时，请稍候再试！",
                            Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 1:
                    queryPayStatus();
                    break;
            }
            return true;
        }
    });

    /**
     * Used for every pay type except "weixin". http and https links reload here and re-arm the
     * timeout, and alipays links launch an external app. Any other scheme is dropped, because
     * shouldOverrideUrlLoading still returns true.
     */
    private void handleUrl(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            view.loadUrl(url);
            timeoutHandler.sendEmptyMessageDelayed(0, 20 * 1000);
        } else if (url.startsWith("alipays://")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
            returnedFromPay = true;
        }
    }

    /**
     * For "weixin", only weixin and mqqapi links go out to another app. Everything else, whatever
     * its scheme, loads in the WebView under the timeout.
     */
    private void handleWeixinUrl(String url) {
        if (url.startsWith("weixin://") || url.startsWith("mqqapi://")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
            returnedFromPay = true;
            return;
        }
        webView.loadUrl(url);
        timeoutHandler.sendEmptyMessageDelayed(0, 20 * 1000);
    }

    /**
     * Keeps price, vipType and the status-query URL in preferences through PrefsHelper, then
     * finishes and reports failure. Used when the status query fails on the network or returns a
     * body that is not JSON with a transStatus.
     */
    private void saveOrderAndExit(String jihuoUrl) {
        PrefsHelper.putPref(PayActivity2.this, "price", price, 4);
        PrefsHelper.putPref(PayActivity2.this, "vipType", vipType, 1);
        PrefsHelper.putPref(PayActivity2.this, "jihuoUrl", jihuoUrl, 1);
        Toast.makeText(PayActivity2.this, "网络异常，请重试！",
                Toast.LENGTH_SHORT).show();
        finish();
        payCallback.onPayFailure();
    }

    /**
     * Must run before startPayRequest, which loads into the WebView created here and set as the
     * content view.
     */
    private void initWebView() {
        webView = new WebView(PayActivity2.this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new PaymentWebViewClient());
        setContentView(webView);
    }

    private void startPayRequest() {
        // Unlike the dash-separated form, this order number puts the md5 part straight after the
        // yyyyMMddHHmmss timestamp.
        orderNo = AppUtils.formatCurrentTime("yyyyMMddHHmmss") +
                AppUtils.md5(AppUtils.getDeviceId(PayActivity2.this) + System.currentTimeMillis() +
                        new Random().nextInt(Integer.MAX_VALUE));

        if (PayActivity2.payType.equals("alipay")) {
        }

        String orderName = AppUtils.encodeUrl(PayActivity2.orderName);
        // Price in hundredths, rounded to the nearest whole number: 19.9 gives about 1990.5, which
        // is truncated to 1990.
        int totalFee = (int) (price * 100 + 0.5f);
        String payUrl = "http://api.example/cgi/pay.ashx" +
                "/pay.json" +
                "?ordername=" + orderName +
                "&orderamt=" + totalFee +
                "&orderno=" + orderNo +
                "&paytype=" + payType +
                "&mode=url";
        // The timeout is armed before the load starts. It is cleared only when the page tries to
        // navigate and shouldOverrideUrlLoading runs.
        timeoutHandler.sendEmptyMessageDelayed(0, 20 * 1000);
        webView.loadUrl(payUrl);
    }

    private void queryPayStatus() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(PayActivity2.this,
                    "提示", "正在查询支付结果...");
        } else {
            progressDialog.setMessage("正在查询支付结果...");
        }
        // Kept final so that both callbacks can hand the same URL to saveOrderAndExit.
        final String jihuoUrl = "http://api.example/cgi/pay.ashx" +
                "/order/info.json" +
                "?orderno=" + orderNo +
                "&paytype=" + payType;
        HttpUtil.getAsync(jihuoUrl, new HttpUtil.ResultCallback<String>() {
            @Override
            public void onError(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        saveOrderAndExit(jihuoUrl);
                    }
                });
            }

            @Override
            public void onSuccess(final String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject resultObj = new JSONObject(response);
                            // A001, compared case-insensitively, enables vipType and reports
                            // success. Any other status only shows the not-paid toast and
                            // finishes, with no callback and nothing saved.
                            if (resultObj.getString("transStatus")
                                    .equalsIgnoreCase("A001")) {
                                //支付成功
                                Toast.makeText(PayActivity2.this, "支付成功！",
                                        Toast.LENGTH_SHORT).show();
                                AppConfig.getInstance(PayActivity2.this)
                                        .applyFunctionByKey(vipType, true);
                                finish();
                                payCallback.onPaySuccess();
                            } else {
                                //用户未支付
                                Toast.makeText(PayActivity2.this, "用户未支付！",
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            saveOrderAndExit(jihuoUrl);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void finish() {
        // Stops and destroys the WebView and dismisses the dialog after super.finish; every exit
        // path ends here.
        super.finish();
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWebView();
        startPayRequest();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending status query while the activity is not in front; onResume schedules it
        // again.
        if (timeoutHandler.hasMessages(1)) {
            timeoutHandler.removeMessages(1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // returnedFromPay is never cleared, so every resume after the first hand-off schedules a
        // query 600 ms later.
        if (returnedFromPay) {
            timeoutHandler.sendEmptyMessageDelayed(1, 600);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Each navigation first cancels the pending timeout and is then routed by payType. Returning
     * true keeps the WebView from loading the URL itself, so pages load only where the handlers
     * call loadUrl.
     */
    class PaymentWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (timeoutHandler.hasMessages(0)) {
                timeoutHandler.removeMessages(0);
            }
            if (payType.equals("weixin")) {
                handleWeixinUrl(url);
            } else {
                handleUrl(view, url);
            }
            return true;
        }
    }

    /**
     * Stores the arguments in the statics, then launches the activity with a plain intent carrying
     * no extras.
     */
    public static void start(Context context, String orderName, float price, String payType, String vipType, PayCallback payCallback) {
        PayActivity2.orderName = orderName;
        PayActivity2.price = price;
        PayActivity2.payType = payType;
        PayActivity2.vipType = vipType;
        PayActivity2.payCallback = payCallback;
        context.startActivity(new Intent(context, PayActivity2.class));
    }

    public interface PayCallback {
        void onPaySuccess();

        void onPayFailure();
    }
}
