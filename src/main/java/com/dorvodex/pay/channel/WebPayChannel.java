/*
 * Opens a payment page chosen by the order's pay type and web mode: in a WebView set as the
 * activity's content, through a WeChat deep link, or as a QR code shown by ScanHintActivity.
 * PayWebViewClient lets http and https load in the WebView and hands every other scheme to
 * dispatchUrl, which starts an external activity or calls launchWeChat. The platform value
 * "showWap" makes the WebView visible with a progress dialog. It also suppresses the delayed
 * handler message 0 that the other modes restart on each hand-off. queryResult takes the
 * transStatus field of the order-info reply as the result code.
 */
package com.dorvodex.pay.channel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvodex.activity.ScanHintActivity;
import com.dorvodex.config.AppConfig;
import com.dorvodex.pay.PayLauncher.PayCallback;
import com.dorvodex.util.AppUtils;
import com.dorvodex.util.DesCipher;
import com.dorvodex.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPayChannel extends PayChannel {

	class PayWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// Returning true consumes non-web schemes, so the WebView never tries to load them
			// itself.
			if(url.startsWith("http://") || url.startsWith("https://")) {
				return false;
			} else {
				dispatchUrl(url);
				return true;
			}
		}
		@Override
		public void onPageStarted(WebView webView, String url, Bitmap favicon) {
			if(progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.show();
			}
		}
		@Override
		public void onPageFinished(WebView webView, String url) {
			// After a hand-off has set finished, the dialog is not dismissed here.
			if(!finished) {
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
	}

	private WebView webView;
	private ProgressDialog progressDialog;

	public WebPayChannel(Activity activity, PayOrder order, PayCallback callback) {
		super(activity, order, callback);
	}

	private void launchWeChat(String url) {
		// If decryption fails, this literal default is used as the app id.
		String appid = "YOUR_WECHAT_APP_ID";
		try {
			appid = DesCipher.decryptDes(order.getAppId(), "YOUR_DES_KEY");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String target;
		if(url.startsWith("intent://")) {
			order.setPlatform("intentPub");
			url = url.replace("intent://", "weixin://");
			// appidStart + 7 skips the seven characters of "?appid=", so the text up to the last
			// "&url=" is the old app id that replaceFirst swaps for the decrypted one.
			int appidStart = url.indexOf("?appid="), appidEnd = url.lastIndexOf("&url=");
			// a link without the appid or url parameter is passed on as it is
			target = appidStart < 0 || appidEnd < appidStart + 7 ? url
					: url.replaceFirst(url.substring(appidStart + 7, appidEnd), appid);
		} else {
			// Repeated decoding strips every layer of percent-encoding before a single encodeUrl,
			// so a link encoded twice still ends up encoded once.
			while(url.contains("%")) {
				url = AppUtils.urlDecode(url);
			}
			target = AppUtils.encodeUrl(url);
		}
		// Every link, rewritten or not, is wrapped as the url parameter of a WeChat
		// business-webview link that carries the decrypted app id, and is sent to an explicit
		// WeChat activity.
		Intent intent = new Intent().addCategory(Intent.CATEGORY_BROWSABLE)
			.setAction(Intent.ACTION_VIEW)
			.setClassName("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXCustomSchemeEntryActivity")
			.setData(Uri.parse("weixin://dl/businessWebview/link/?appid=" + appid + "&url=" + target))
			.putExtra("translate_link_scene", 1);
		try {
			activity.startActivity(intent);
			finished = true;
		} catch(Exception e) {
			e.printStackTrace();
			finishWithCode("A005");
		}
	}

	private void dispatchUrl(String url) {
		if(handler.hasMessages(0)) {
			handler.removeMessages(0);
		}
		// showWap pages stay on screen, so no delayed message 0 is queued for them.
		if(!order.getPlatform().equals("showWap")) {
			handler.sendEmptyMessageDelayed(0, 20000L);
		}
		if(url.startsWith("intent://") || url.endsWith("connect_redirect=1#wechat_redirect123")) {
			launchWeChat(url);
		} else {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(intent);
				finished = true;
				// In showWap mode the WebView is kept, since it is the visible page.
				if(!order.getPlatform().equals("showWap")) {
					webView.destroy();
				}
			} catch(Exception e) {
				e.printStackTrace();
				finishWithCode("A005");
			}
		}
	}

	private void setupWebView() {
		webView = new WebView(activity);
		// The WebView is hidden unless the platform is showWap, yet it is still set as the
		// activity's content so that pages load and redirect in it.
		webView.setVisibility(order.getPlatform().equals("showWap") ? View.VISIBLE : View.INVISIBLE);
		WebSettings settings = webView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(true);
		if(AppUtils.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
			settings.setDisplayZoomControls(false);
		}
		settings.setUseWideViewPort(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");
		webView.setWebViewClient(new PayWebViewClient());
		activity.setContentView(webView);
		if(order.getPlatform().equals("showWap")) {
			progressDialog = ProgressDialog.show(activity, null, "正在加载中...");
			progressDialog.show();
		}
	}

	private void loadPayPage() {
		String domain = AppConfig.getInstance(activity).isOfficialChannel() ? "pay.example" : "pay-backup.example";
		// The amount is sent in cents, rounded half up: 12.3 becomes 1230.
		String url = new StringBuilder(128).append("https://").append(domain).append("/cgi/pay.ashx/pay.json")
			.append("?ordername=").append(AppUtils.encodeUrl(order.getProductName()))
			.append("&orderamt=").append((int) (order.getAmount() * 100f + 0.5f))
			.append("&orderno=").append(order.getOrderNo())
			.append("&paytype=").append(order.getPayType())
			.append("&mode=").append(order.getWebType())
			.toString();
		if(order.getPayType().equals("weixin")) {
			if(order.getWebType().equals("pub")) {
				launchWeChat(url);
				return;
			} else if(order.getWebType().equals("qr") || order.getWebType().equals("gzh")) {
				if(handler.hasMessages(0)) {
					handler.removeMessages(0);
				}
				handler.sendEmptyMessageDelayed(0, 20000L);
				// For qr and gzh the raw response body is passed as the qrcode extra. Message 0 is
				// restarted both before the request and on success, so the 20 seconds count from
				// whichever comes last.
				HttpUtil.getAsync(url, new HttpUtil.ResultCallback<String>() {
					@Override
					public void onSuccess(String response) {
						if(handler.hasMessages(0)) {
							handler.removeMessages(0);
						}
						handler.sendEmptyMessageDelayed(0, 20000L);
						activity.startActivity(new Intent(activity, ScanHintActivity.class)
							.putExtra("qrcode", response));
						finished = true;
					}
					@Override
					public void onError(Exception e) {
						finishWithCode("A005");
					}
				});
				return;
			}
		}
		// Every other combination loads in the WebView, whose client then routes non-web redirects
		// to dispatchUrl.
		webView.loadUrl(url);
		if(handler.hasMessages(0)) {
			handler.removeMessages(0);
		}
		if(!order.getPlatform().equals("showWap")) {
			handler.sendEmptyMessageDelayed(0, 20000L);
		}
	}

	@Override
	public void onPrepare() {
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		finishWithCode("A007");
	}

	@Override
	public void onRelease() {
		// webView is created only by startPay through setupWebView, so this must not run before
		// it.
		webView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void startPay() {
		setupWebView();
		loadPayPage();
	}

	@Override
	public String getPayUrl() {
		String domain = AppConfig.getInstance(activity).isOfficialChannel() ? "pay.example" : "pay-backup.example";
		return new StringBuilder(128).append("http://").append(domain).append("/cgi/pay.ashx/order/info.json")
			.append("?orderno=").append(order.getOrderNo())
			.append("&paytype=").append(order.getPayType())
			.toString();
	}

	@Override
	public void queryResult() {
		HttpUtil.getAsync(order.getQueryUrl(), new HttpUtil.ResultCallback<String>() {
			@Override
			public void onSuccess(String response) {
				String status;
				try {
					// The server's transStatus string is passed through unchanged as the result
					// code; a reply without it ends with A007.
					status = new JSONObject(response).getString("transStatus");
				} catch (JSONException e) {
					e.printStackTrace();
					status = "A007";
				}
				finishWithCode(status);
			}
			@Override
			public void onError(Exception e) {
				finishWithCode("A007");
			}
		});
	}

}
