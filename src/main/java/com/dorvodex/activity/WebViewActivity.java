/*
 * Shows a web page in a WebView, loading the Intent's "start_url" if given and otherwise its
 * "url", with pull-to-refresh tied to load progress, fullscreen video, file downloads and hand-off
 * of non-web links to other apps. PageClient records the first URL it sees in firstPageUrl, which
 * handleBack uses as the root of the history and onResume reloads after returning from another
 * app. DownloadHandler queues downloads through the static downloadManager and records
 * pendingDownloadUrl, which DownloadReceiver clears when a completion broadcast arrives. onCreate
 * must run initViews before initWebView, because the page load started there reports progress to
 * refreshLayout.
 */
package com.dorvodex.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.util.AppUtils;

@SuppressWarnings("deprecation")
public class WebViewActivity extends BaseActivity {

	/**
	 * Set from the first page start or finish while null; handleBack clears it when switching from
	 * startUrl to url, so the next page becomes the new root.
	 */
	private String firstPageUrl;
	private String url;
	private String pageName;
	private String startUrl;
	private WebView webView;
	/**
	 * Static so DownloadReceiver can reuse it; both it and initWebView fetch the service lazily.
	 */
	private static DownloadManager downloadManager;
	private LinearLayout loadingLayout;
	/**
	 * True during the 2-second window after the first back press at the root, when another press
	 * finishes; the "isExit" extra can preset it so the first press finishes at once.
	 */
	private boolean isExit;
	private boolean isDownloadDialog;
	/**
	 * Static and shared with DownloadReceiver, so a repeat download request for the same URL only
	 * shows a toast until any download completes.
	 */
	private static String pendingDownloadUrl;
	private ProgressDialog loadingDialog;
	/**
	 * Set after a link is handed to another app; while true, further non-web links are dropped,
	 * and onResume clears it and reloads firstPageUrl.
	 */
	private boolean needsReload;
	private ImageView closeButton;
	private SwipeRefreshLayout refreshLayout;
	private WebChromeClient chromeClient;
	private boolean inFullscreen;

	private void initViews() {
		findViewById(R.id.back_lin).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleBack();
					}
				});
		TextView nameTv = (TextView) findViewById(R.id.name_tv);
		nameTv.setText(pageName);
		closeButton = (ImageView) findViewById(R.id.close_iv);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBack();
			}
		});
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_srl);
		// 设置下拉刷新的按钮的颜色
		refreshLayout.setDistanceToTriggerSync(dpToPx(this, 100));
		refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
		refreshLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Shows the spinner for the first load; VideoChromeClient hides it when progress reaches
		// 100.
		refreshLayout.setRefreshing(true);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshLayout.setRefreshing(true);
				webView.reload();
			}
		});
	}

	private void initWebView() {
		startUrl = getIntent().getStringExtra("start_url");
		if (downloadManager == null) {
			downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		}
		webView = (WebView) findViewById(R.id.main_wv);
		webView.setInitialScale(1);// 使打开页面缩放到适应屏幕的比例
		WebSettings settings = webView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);// 设置可以解析javascript
		settings.setSupportZoom(true);// 设置可以支持缩放
		settings.setBuiltInZoomControls(true);// 设置出现缩放工具
		settings.setDisplayZoomControls(false);
		settings.setUseWideViewPort(true);// 扩大比例的缩放
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");
		loadingLayout = (LinearLayout) findViewById(R.id.loading);
		loadingLayout.setVisibility(View.GONE);
		webView.setWebViewClient(new PageClient());
		chromeClient = new VideoChromeClient();
		webView.setWebChromeClient(chromeClient);
		webView.setDownloadListener(new DownloadHandler());
		// startUrl wins when present; url is loaded only later, from handleBack.
		webView.loadUrl(startUrl == null ? url : startUrl);
	}

	// 处理返回
	private void handleBack() {
		// Back steps in order: leave fullscreen video, go back in history unless on the root page,
		// leave startUrl for url, then require a second press within 2 seconds to finish.
		if (inFullscreen) {
			chromeClient.onHideCustomView();
		} else if (!webView.getUrl().equals(firstPageUrl)
				&& webView.canGoBack()) {
			webView.goBack();
		} else if (startUrl != null) {
			startUrl = null;
			firstPageUrl = null;
			webView.loadUrl(url);
		} else if (!isExit) {
			isExit = true;
			Toast.makeText(this, "再按一次返回键退出程序！", Toast.LENGTH_SHORT).show();
			webView.postDelayed(new Runnable() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		} else {
			finish();
		}
	}

	/**
	 * 根据手机分辨率从dp转成px
	 */
	public int dpToPx(Context context, float dpValue) {
		// Zero and negative values are cast without scaling; otherwise the value is rounded after
		// scaling, e.g. 100 dp at density 2.0 gives 200 px.
		if (dpValue <= 0) {
			return (int) dpValue;
		}
		final float scale = context.getResources().getDisplayMetrics().density;
		return Math.round(dpValue * scale);
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		Intent intent = getIntent();
		pageName = intent.getStringExtra("name");
		url = intent.getStringExtra("url");
		isExit = intent.getBooleanExtra("isExit", false);
		isDownloadDialog = intent.getBooleanExtra("isDownloadDialog", true);
		initViews();
		initWebView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView.removeAllViews();
		webView.destroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.onResume();
		}
		// Runs once after returning from the app started by shouldOverrideUrlLoading, taking down
		// the loading dialog shown before it.
		if (needsReload) {
			needsReload = false;
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			webView.loadUrl(firstPageUrl);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.onPause();
		}
	}

	public static class DownloadReceiver extends BroadcastReceiver {
		/**
		 * Looks up the finished download's local file name by ID, returning null if the query
		 * gives no cursor or no row; the cursor is closed on every path.
		 */
		public String getLocalFilePath(Context context, long downloadID) {
			if (downloadManager == null) {
				downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
			}
			DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadID);
			Cursor c = null;
			try {
				c = downloadManager.query(query);
				if (c == null) {
					return null;
				}
				if (!c.moveToFirst()) {
					return null;
				}
				int columnIndex = c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_FILENAME);
				return c.getString(columnIndex);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		private void handleDownloadComplete(Context context, long downloadID) {
			// -1 is the default used by onReceive when the broadcast has no download ID.
			if (downloadID == -1) {
				return;
			}
			String filePath = getLocalFilePath(context, downloadID);
			if (AppUtils.isEmpty(filePath)) {
				return;
			}
			AppUtils.openFile(context, filePath);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				handleDownloadComplete(context, intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, -1));
				// Cleared after any completion broadcast, whichever download finished.
				pendingDownloadUrl = null;
			}
		}
	}

	class DownloadHandler implements DownloadListener {
		private void startDownload(String downloadUrl, String fileName,
				String mimetype) {
			// Recorded before queueing so a second onDownloadStart for this URL is treated as a
			// repeat.
			pendingDownloadUrl = downloadUrl;
			Toast.makeText(WebViewActivity.this, "开始下载...", Toast.LENGTH_SHORT)
					.show();
			// 这是下载构造的链接
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
			request.setMimeType(mimetype);
			// Files go to the app's external files directory under "download", the same path the
			// dialog shows.
			request.setDestinationInExternalFilesDir(WebViewActivity.this,
					"download", fileName);
			// The completion notification is requested only for non-APK types and only on API 11
			// and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
					&& !mimetype.equals("application/vnd.android.package-archive")) {
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			}
			downloadManager.enqueue(request);
		}

		public float roundToTwoDecimals(float d) {
			return roundToDecimals(d, 2);
		}

		/**
		 * Multiplies by 10 to the power digit, rounds, and divides back: 1.2345 with digit 2 uses
		 * c = 100, rounds 123.45 to 123 and returns 1.23; digit below 1 rounds to a whole number.
		 */
		public float roundToDecimals(float d, int digit) {
			if (digit < 1) {
				return Math.round(d);
			}
			float c = 10;
			for (int i = 1; i < digit; i++) {
				c *= 10;
			}
			return Math.round(d * c) / c;
		}

		/**
		 * Divides by 1024 once per unit step until the value is below 1024, e.g. 1536 gives 1.5KB
		 * and 5242880 gives 5.0MB; anything from 1024 GB upward is shown in TB.
		 */
		public String formatFileSize(double size) {
			if (size < 1024) {
				return roundToTwoDecimals((float) size) + "B";
			} else if ((size /= 1024) < 1024) {
				return roundToTwoDecimals((float) size) + "KB";
			} else if ((size /= 1024) < 1024) {
				return roundToTwoDecimals((float) size) + "MB";
			} else if ((size /= 1024) < 1024) {
				return roundToTwoDecimals((float) size) + "GB";
			} else {
				return roundToTwoDecimals((float) (size /= 1024)) + "TB";
			}
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onDownloadStart(final String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			if (pendingDownloadUrl != null && pendingDownloadUrl.equals(url)) {
				// 提示用户该文件正在下载
				Toast.makeText(WebViewActivity.this, "正在下载...",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// 转换得到文件名
			final String fileName = URLUtil.guessFileName(url,
					contentDisposition,
					"application/vnd.android.package-archive");
			// With the "isDownloadDialog" extra false, downloads start at once without
			// confirmation.
			if (!isDownloadDialog) {
				startDownload(url, fileName, "application/vnd.android.package-archive");
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
			builder.setTitle("下载文件");
			View view = View.inflate(WebViewActivity.this, R.layout.download_dialog,
					null);
			((TextView) view.findViewById(R.id.download_name_tv))
					.setText(fileName);
			((TextView) view.findViewById(R.id.download_size_tv))
					.setText(contentLength < 0 ? "未知" : formatFileSize(contentLength));
			((TextView) view.findViewById(R.id.download_path_tv))
					.setText(getExternalFilesDir("download").getAbsolutePath());
			builder.setView(view);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startDownload(url, fileName,
									"application/vnd.android.package-archive");
						}
					});
			builder.setNegativeButton("取消", null);
			Dialog dialog = builder.create();
			dialog.show();
		}
	}

	class VideoChromeClient extends WebChromeClient {
		CustomViewCallback customViewCallback;
		FrameLayout fullscreenContainer;

		/**
		 * Undoes enterFullscreen: portrait orientation, WebView visible, video view removed, and
		 * the window fullscreen flag cleared.
		 */
		private void exitFullscreen() {
			inFullscreen = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if (webView.getVisibility() != View.VISIBLE) {
				webView.setVisibility(View.VISIBLE);
			}
			if (customViewCallback != null) {
				// Tells the WebView that its custom view is gone, so playback can return inline.
				customViewCallback.onCustomViewHidden();
			}
			if (fullscreenContainer != null) {
				fullscreenContainer.setKeepScreenOn(false);
				fullscreenContainer.removeAllViews();
				if (fullscreenContainer.getVisibility() == View.VISIBLE) {
					fullscreenContainer.setVisibility(View.GONE);
				}
				// Dropped so the next enterFullscreen looks the container up again.
				fullscreenContainer = null;
			}
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			// Clears only the fullscreen bit and keeps the other window flags.
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
		}

		private void enterFullscreen(View view) {
			inFullscreen = true;
			// Landscape follows the sensor while the video fills the video_fl container over the
			// hidden WebView.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			if (webView.getVisibility() == View.VISIBLE) {
				webView.setVisibility(View.INVISIBLE);
			}
			fullscreenContainer = (FrameLayout) findViewById(R.id.video_fl);
			fullscreenContainer.setKeepScreenOn(true);
			fullscreenContainer.addView(view,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			if (fullscreenContainer.getVisibility() != View.VISIBLE) {
				fullscreenContainer.setVisibility(View.VISIBLE);
			}
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		@Override
		public void onHideCustomView() {
			exitFullscreen();
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Keeps the spinner on below 100 and off at 100; the early returns skip calls when it
			// is already in that state.
			if (newProgress < 100) {
				if (refreshLayout.isRefreshing()) {
					return;
				}
				refreshLayout.setRefreshing(true);
			} else {
				if (!refreshLayout.isRefreshing()) {
					return;
				}
				refreshLayout.setRefreshing(false);
			}
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			customViewCallback = callback;
			enterFullscreen(view);
		}
	}

	class PageClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			if (firstPageUrl == null) {
				firstPageUrl = url;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (firstPageUrl == null) {
				firstPageUrl = url;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// http and https links stay in the WebView; any other scheme is opened through an
			// ACTION_VIEW intent.
			if (url.startsWith("http://")) {
				return false;
			} else if (url.startsWith("https://")) {
				return false;
			} else {
				if (needsReload) {
					return true;
				}
				// A non-cancelable dialog covers the screen until onResume dismisses it or the
				// launch fails.
				loadingDialog = ProgressDialog.show(WebViewActivity.this, null, "正在加载中...");
				loadingDialog.setCancelable(false);
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(url)));
					// Only set after startActivity returns, so a failed launch leaves links
					// enabled.
					needsReload = true;
					return true;
				} catch (Exception e) {
					// For example, when no app handles the scheme the dialog is dismissed at once;
					// returning true still keeps the WebView from loading the link.
					e.printStackTrace();
					loadingDialog.dismiss();
				}
			}
			return true;
		}
	}
}
