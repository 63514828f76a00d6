package sdk.pay;

import android.annotation.TargetApi;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class PayWebViewClient extends WebViewClient {
    final PayWebHost host;

    PayWebViewClient(PayWebHost param1) {
        host = param1;
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        // Images are re-enabled once loading ends.
        webView.getSettings().setBlockNetworkImage(false);
        if (!webView.getSettings().getLoadsImagesAutomatically()){
            PayLogUtil.log("setLoadsImagesAutomatically");
            webView.getSettings().setLoadsImagesAutomatically(true);
        }

        PayLogUtil.log("onPageFinished url = " + str);
        // Alipay and intent links go to the generic handler, WeChat links to their own
        if (!str.startsWith("alipays://") && !str.contains("alipayqr") && !str.startsWith("intent://")) {
            if (str.startsWith("weixin://")) {
                host.handleWeixinSchema(str);
            }
            return;
        }
        host.handleSchema(str);
    }

    @Override
    public final void onReceivedError(WebView view,int errorCode,String descrip, String failingUrl) {
        PayLogUtil.log("onReceivedError failingUrl = " + failingUrl);
        // An unloadable custom-scheme URL surfaces here as an error, so the failing URL is passed
        // to the schema handler; null or empty URLs are skipped.
        if(!TextUtils.isEmpty(failingUrl)){
            host.handleSchema(failingUrl);
        }
    }

    @Override
    @TargetApi(21)
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error){
        PayLogUtil.log("onReceivedError request = " + request.getUrl());
        if(request.getUrl() != null){
            String url = request.getUrl().toString();
            if(!TextUtils.isEmpty(url)){
                host.handleSchema(url);
            }
        }
    }
}
