package sdk.pay;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class PayWebViewClient extends WebViewClient {
    final PayWebHost host;

    PayWebViewClient(PayWebHost host) {
        this.host = host;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        // Image loading is turned back on after every page finish, whatever the page.
        webView.getSettings().setBlockNetworkImage(false);
        if (!webView.getSettings().getLoadsImagesAutomatically()){
            PayLogUtil.log("setLoadsImagesAutomatically");
            webView.getSettings().setLoadsImagesAutomatically(true);
        }

        PayLogUtil.log("onPageFinished url = " + url);
        // Alipay and intent links go to the generic handler, WeChat links to their own
        if (!url.startsWith("alipays://") && !url.contains("alipayqr") && !url.startsWith("intent://")) {
            if (url.startsWith("weixin://")) {
                host.handleWeixinSchema(url);
            }
            return;
        }
        host.handleSchema(url);
    }

    @Override
    public final void onReceivedError(WebView view,int errorCode,String description, String failingUrl) {
        PayLogUtil.log("onReceivedError failingUrl = " + failingUrl);
        // Errors with a null or empty URL are dropped.
        if(!TextUtils.isEmpty(failingUrl)){
            host.handleSchema(failingUrl);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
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
