/*
 * Runs one payment from start to finish. onCreate builds an order number and asks the pay server
 * for a pre-order. For "alipay" it renders the returned HTML; for other pay types it opens a
 * callclient page built from the returned tn. Links leaving those pages go to an external app
 * through openPayApp, which sets returnedFromPay, and the next onResume then calls queryPayResult
 * to check the order and unlock vipType. progressDialog is shared by every step, and each ending
 * path dismisses it before finish.
 */
package com.dorvodex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.config.AppConfig;
import com.dorvodex.util.AppUtils;
import com.dorvodex.util.HttpUtil;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity1 extends BaseActivity {
    private ProgressDialog progressDialog;
    /**
     * Key passed to AppConfig.applyFunctionByKey once the status query reports success; read from
     * the vipType extra.
     */
    private String vipType;
    /**
     * Order amount from the price extra, 128 when the extra is absent; sent to the server in
     * hundredths.
     */
    private float price;
    private WebView webView;
    /**
     * Set once a pay link has been handed to another app; onResume uses it to start the status
     * query, and finish clears it.
     */
    private boolean returnedFromPay;
    private long returnTime;
    /**
     * Built once in onCreate and reused by queryPayResult, so the status query names the same
     * order that the pre-order request created.
     */
    private String orderNo;
    private String payType;

    /**
     * Asks order/info.json for the status of orderNo. A network error, an unparsable body, a
     * missing transStatus or any status other than A001 shows the failure toast and finishes. Only
     * A001, compared case-insensitively, enables vipType through AppConfig before finishing.
     */
    private void queryPayResult() {
        progressDialog = ProgressDialog.show(PayActivity1.this,
                "提示", "正在查询支付结果中...");
        HttpUtil.getAsync("http://api.example/cgi/pay.ashx" +
                "/order/info.json" +
                "?orderno=" + orderNo +
                "&paytype=" + payType, new HttpUtil.ResultCallback<String>() {
            @Override
            public void onError(Exception e) {
                // Dialog and toast work is posted to the main looper so it runs on the UI thread,
                // whichever thread delivers the callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != progressDialog) {
                            progressDialog.dismiss();
                        }
                        //支付失败
                        Toast.makeText(PayActivity1.this, "支付失败！",
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }

            @Override
            public void onSuccess(final String response) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != progressDialog) {
                            progressDialog.dismiss();
                        }
                        // A JSONException (bad body or no transStatus) is only logged and then
                        // falls through to the failure toast below, the same as a non-A001 status.
                        try {
                            JSONObject resultObj = new JSONObject(response);
                            if (resultObj.getString("transStatus")
                                    .equalsIgnoreCase("A001")) {
                                //支付成功
                                Toast.makeText(PayActivity1.this, "支付成功！",
                                        Toast.LENGTH_SHORT).show();
                                AppConfig.getInstance(PayActivity1.this)
                                        .applyFunctionByKey(vipType, true);
                                finish();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //支付失败
                        Toast.makeText(PayActivity1.this, "支付失败！",
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Loads the callclient page in a new WebView that replaces the content view. Every link the
     * page tries to follow, http or not, goes to openPayApp instead of loading in place, so this
     * page never navigates by itself.
     */
    private void showWebPage(String url) {
        webView = new WebView(
                this);
        // Initial scale 1 together with wide viewport and overview mode makes the page open zoomed
        // out to fit its width.
        webView.setInitialScale(1);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openPayApp(url);
                return true;
            }
        });
        webView.loadUrl(url);
        setContentView(webView);
    }

    // opens the pay app for the page's pay link; onResume queries the order on return
    private void openPayApp(String url) {
        // ACTION_VIEW with the link as data lets the system choose the app registered for that
        // scheme; if no app handles it, startActivity throws before the flag below is set.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
        // Set after the launch so that the onResume which follows the user's return starts the
        // status query.
        returnedFromPay = true;
        returnTime = System.currentTimeMillis();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Renders the pre-order response body directly as HTML. Links starting with http, which also
     * covers https, reload inside the same WebView so a redirect chain stays in place; any other
     * scheme goes to openPayApp.
     */
    private void showHtmlPage(String html) {
        webView = new WebView(PayActivity1.this);
        webView.setInitialScale(1);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http") || url.startsWith("https")) {
                    view.loadUrl(url);
                } else {
                    openPayApp(url);
                }
                return true;
            }

        });
        webView.loadData(html, "text/html", "UTF-8");
        setContentView(webView);
    }

    @Override
    public void finish() {
        super.finish();
        returnedFromPay = false;
        overridePendingTransition(R.anim.no_change, R.anim.zoom_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.zoom_in, R.anim.no_change);
        returnedFromPay = false;
        progressDialog = ProgressDialog.show(PayActivity1.this,
                "提示", "正在获取预支付订单中...");
        Intent intent = getIntent();
        // The name is URL-encoded because it is pasted straight into the pay.json query string.
        String name = AppUtils.encodeUrl(intent.getStringExtra("name"));
        vipType = intent.getStringExtra("vipType");
        price = intent.getFloatExtra("price", 128f);
        payType = intent.getStringExtra("payType");
        // For payType "weixin" the order is dropped up front when the com.tencent.mm package is
        // not installed. payType must be present in the intent, since equals is called on it.
        if (payType.equals("weixin") && !AppUtils.isAppInstalled(PayActivity1.this,
                "com.tencent.mm")) {
            Toast.makeText(PayActivity1.this, "您的手机未安装微信,无法完成支付！",
                    Toast.LENGTH_SHORT).show();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            finish();
            return;
        }
        // The order number is the current time as yyyyMMddHHmmss, a dash, then the md5 of the
        // device id, the current millis and a random int, so orders made in the same second get
        // different suffixes.
        orderNo = AppUtils.formatCurrentTime("yyyyMMddHHmmss") + "-" +
                AppUtils.md5(AppUtils.getDeviceId(PayActivity1.this) + System.currentTimeMillis() +
                        new Random().nextInt(Integer.MAX_VALUE));
        HttpUtil.getAsync("http://api.example/cgi/pay.ashx" +
                "/pay.json" +
                "?ordername=" + name +
                "&orderamt=" + (int) (price * 100 + 0.5f) +
                "&orderno=" + orderNo +
                "&paytype=" + payType, new HttpUtil.ResultCallback<String>() {
            @Override
            public void onError(Exception e) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != progressDialog) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(PayActivity1.this, "网络连接失败，请稍候重试！",
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }

            @Override
            public void onSuccess(final String response) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // For "alipay" the whole response is HTML rather than JSON and goes
                        // straight to showHtmlPage; the progress dialog stays up until openPayApp
                        // dismisses it.
                        if (payType.equals("alipay")) {
                            showHtmlPage(response);
                            return;
                        }
                        try {
                            JSONObject resultObj = new JSONObject(response);
                            // Other pay types expect JSON with responseCode A001 and a tn value.
                            // tn is URL-encoded and passed as q to the callclient page along with
                            // the pay type.
                            if (resultObj.getString("responseCode")
                                    .equalsIgnoreCase("A001")) {
                                String q = AppUtils.encodeUrl(resultObj.getString("tn"));
                                showWebPage("http://api.example/cgi/pay.ashx" +
                                        "/callclient.do" +
                                        "?q=" + q + "&type=" + payType);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached on a non-A001 code or a JSON error: dismiss the dialog, show the
                        // order-failure toast and finish.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(PayActivity1.this, "下单失败，请稍候重试！",
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // back from the payment app: check the order status
        if (returnedFromPay) {
            queryPayResult();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
