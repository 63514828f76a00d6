/*
 * Full-screen WebView that loads the URL passed through startActivity and exposes this activity to
 * page script under the names JHBack and JHMobile. The page calls click to load another URL, or
 * invoke with an encrypted command that opens a payment or share screen in the com.tencent.mm app;
 * both first show a progress dialog. The activity also serves as the PayWebHost given to
 * PayWebViewClient. Pausing dismisses the dialog and finishes the activity.
 */
package sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PayWebViewActivity extends Activity implements PayWebHost {
    /**
     * Created on the first showDialog and reused after that.
     */
    protected Dialog progressDialog;

    // the page's script calls click and invoke on a background thread: dialogs are shown and dismissed on the UI thread
    private final Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            showDialog();
        }
    };

    private final Runnable dismissDialogRunnable = new Runnable() {
        @Override
        public void run() {
            dismissDialog();
        }
    };

    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            PayLogUtil.log("dismiss");
            progressDialog.dismiss();
        }
    }

    /**
     * The WebView must be driven from the UI thread, so loading is posted as a LoadUrlRunnable.
     */
    private void loadUrl(String url) {
        PayLogUtil.log("loadUrl url = " + url);
        runOnUiThread(new LoadUrlRunnable(PayWebViewActivity.this, url));
    }

    /**
     * Builds a custom-scheme link from the app id and the encoded page URL and sends it straight
     * to a fixed component of the com.tencent.mm app. An empty or missing appid falls back to a
     * built-in id, and if the target cannot be started, a toast is shown instead.
     */
    private void openWeixinPay(String url, String appId) {
        if (TextUtils.isEmpty(appId)) {
            appId = "YOUR_WX_APP_ID";
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.BROWSABLE");
        String encodedUrl = URLEncoder.encode(url);
        intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXCustomSchemeEntryActivity"));
        intent.setData(Uri.parse("weixin://dl/businessWebview/link/?appid=" + appId + "&url=" + encodedUrl + "&scene=WXSceneSession"));
        intent.putExtra("translate_link_scene", 1);
        try {
            startActivity(intent);
        } catch (Exception e) {
            ToastUtil.showToast(PayWebViewActivity.this, "WeiXin can't be found!");
        }
    }

    /**
     * The first call creates a cancellable dialog; later calls show the same one again.
     */
    private void showDialog() {
        if (progressDialog != null) {
            progressDialog.show();
        } else {
            progressDialog = ProgressDialog.show(PayWebViewActivity.this, "", "正在支付...", false, true, null);
        }
    }

    private void shareToWeixin(String url) {
        if (!TextUtils.isEmpty(url) && url.contains("weixin")) {
            url = url.substring(url.indexOf("weixin"));
            PayLogUtil.log("newStr = " + url);
        }
        url = URLDecoder.decode(url);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
        intent.setAction("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", url);
        try {
            startActivity(intent);
        } catch (Exception e) {
            ToastUtil.showToast(PayWebViewActivity.this, "WeiXin can't be found!");
        }
    }

    @Override
    public void handleSchema(String url) {
        try {
            startActivity(url.startsWith("intent://") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } catch (Exception e) {
            PayLogUtil.log("handleSchema exception message = " + e.getMessage());
        }
    }

    @Override
    public void handleWeixinSchema(String url) {
        try {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } catch (Exception e) {
            ToastUtil.showToast(PayWebViewActivity.this, "WeiXin can't be found!");
        }
    }

    /**
     * Used by PayDispatchRunnable; the URL travels in the "url" extra that onCreate reads.
     */
    public static void startActivity(Activity activity, String url) {
        Intent intent = new Intent(activity, PayWebViewActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    /**
     * The dialog stays up after loading; only onPause or a failure in invoke dismisses it.
     */
    @JavascriptInterface
    public void click(String url) {
        PayLogUtil.log("onClick !!!!! str = " + url);
        runOnUiThread(showDialogRunnable);
        loadUrl(url);
    }

    @JavascriptInterface
    public void invoke(final String data) {
        runOnUiThread(showDialogRunnable);
        PayLogUtil.log("invoke = " + data);
        if (!TextUtils.isEmpty(data)) {
            // An empty key and IV make CryptoUtil use its built-in pair, so the page's data must
            // be encrypted with that pair.
            byte[] decrypted = CryptoUtil.decrypt(Base64.decode(data, Base64.DEFAULT), "", "");
            if (decrypted == null) {
                PayLogUtil.log("getPayTypes decryptResult exception");
                runOnUiThread(dismissDialogRunnable);
                return;
            }
            try {
                // The expected shape is an object with method and paramList, where paramList is
                // itself a JSON string holding url, type and an optional appid; type "2" opens
                // payment and any other type shares.
                JSONObject json = new JSONObject(new String(decrypted));
                String method = json.getString("method");
                json = new JSONObject(json.getString("paramList"));
                String url = json.getString("url");
                String type = json.getString("type");
                String appId = null;
                if (json.has("appid")) {
                    appId = json.getString("appid");
                }
                PayLogUtil.log(" method = " + method + " url = " + url);
                // On success the dialog is left showing, and onPause clears it once the activity
                // leaves the foreground.
                if (!TextUtils.isEmpty(url)) {
                    if (type.equals("2")) {
                        openWeixinPay(url, appId);
                    } else {
                        shareToWeixin(url);
                    }
                }
            } catch (JSONException e) {
                PayLogUtil.log("invoke exception message = " + e.getMessage());
                runOnUiThread(dismissDialogRunnable);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new PayWebViewClient(this));
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered under two names, so pages using either one reach the same click and invoke
        // methods.
        webView.addJavascriptInterface(this, "JHBack");
        webView.addJavascriptInterface(this, "JHMobile");
        webView.loadUrl(getIntent().getStringExtra("url"));
        setContentView(webView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissDialog();
        // Finishing here means the user does not come back to this page after leaving it.
        finish();
    }
}
