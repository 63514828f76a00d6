/*
 * Waits for AppConfig to load before opening MainActivity2, as a launch screen. When the config
 * supplies both a splash image URL and a download URL, it first shows that image for up to 5 s.
 * Handler message 1 drives every navigation attempt, whether it comes from the timeout, the 500 ms
 * config poll or a tap; message 0 opens a downloaded file. The resumed flag limits navigation to
 * when the activity is in front, and downloadStarted makes the image path run at most once.
 */
package com.dorvodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.sdk.Analytics;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.dorvodex.R;
import com.dorvodex.config.AdManager;
import com.dorvodex.config.AppConfig;
import com.dorvodex.util.AppUtils;
import com.dorvodex.util.HttpUtil;
import com.dorvodex.util.UpdateManager;

import java.io.File;

public class StartActivity extends BaseActivity {

	private ImageView contentImage;

	private TextView skipText;
	private long startTime;
	public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// finish removes only message 1, so this delayed open still runs after the
					// activity has closed, which is why it uses the application context.
					AppUtils.openFile(getApplicationContext(), (String)msg.obj);
					break;
				case 1:
					// Timeout messages carry true, which forces the config to count as loaded so
					// the screen cannot wait forever.
					if (msg.obj != null) {
						AppConfig.getInstance(getApplicationContext()).setConfigLoaded(true);
					}
					goToNextScreen();
					break;
			}
			return true;
		}
	});
	
	@Override
	public void finish() {
		super.finish();
		if (handler.hasMessages(1)) {
			handler.removeMessages(1);
		}
	}

	private boolean resumed;
	
	@Override
    protected void onResume() {
		super.onResume();
		if (resumed) {
			goToNextScreen();
		}
		resumed = true;
    }

	@Override
    protected void onPause() {
		super.onPause();
		resumed = false;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		startTime = System.currentTimeMillis();

		UpdateManager.checkUpdate(this);
		if(!QhbApplication.appReady){
			AppConfig.getInstance(this).loadVipProducts();
		}
		QhbApplication.appReady = false;

		Analytics.start();
		AdManager.load(this);

		contentImage = (ImageView)findViewById(R.id.cont_iv);
		skipText = (TextView)findViewById(R.id.skip_tv);
		goToNextScreenDelayed(1000 - (System.currentTimeMillis() - startTime));
		// Hard 5 s timeout: even if the config never loads, this message marks it loaded and moves
		// on.
		handler.sendMessageDelayed(handler.obtainMessage(1, true), 5000);
	}

	/**
	 * Set once the splash image path starts, so later goToNextScreen calls go straight to
	 * MainActivity2.
	 */
	private boolean downloadStarted;

	private void loadSplashImage() {
		// Restarting the 5 s timeout gives the image its own full display window before the screen
		// advances on its own.
		if (handler.hasMessages(1)) {
			handler.removeMessages(1);
		}

		handler.sendMessageDelayed(handler.obtainMessage(1, true), 5000);

		Glide.with(this)
			.load(AppConfig.getInstance(this).getSplashImageUrl())
			.placeholder(R.drawable.splash)
			.dontAnimate()
			.into(new ImageViewTarget<GlideDrawable>(contentImage) {
				@Override
				protected void setResource(GlideDrawable resource) {
					// The skip control and click handlers are attached only once the image
					// resource arrives, so the placeholder alone cannot be tapped.
					skipText.setVisibility(TextView.VISIBLE);
					skipText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							StartActivity.this.goToNextScreen();
						}
					});
					contentImage.setImageDrawable(resource);
					contentImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Analytics.onEvent("点击", "开屏点击");
							Toast.makeText(StartActivity.this, "开始下载...", Toast.LENGTH_SHORT).show();
							String url = AppConfig.getInstance(getApplicationContext()).getSplashDownloadUrl();
							// The file name is the part of the URL from the last slash on, slash
							// included. With no slash, or one at index 0, the whole URL is used.
							int pos = url.lastIndexOf('/');
							HttpUtil.downloadFileCached(
								url,
								AppUtils.getDownloadDir(StartActivity.this) + "/" + url.substring(pos <= 0 ? 0 : pos),
								new HttpUtil.ResultCallback<File>() {
									@Override
									public void onSuccess(File response) {
										// Opening is deferred by one second through message 0;
										// download errors are ignored.
										handler.sendMessageDelayed(handler.obtainMessage(0, response.getAbsolutePath()), 1000);
									}

									@Override
									public void onError(Exception ex) {}
								}
							);
							// Navigation does not wait for the download. With downloadStarted
							// already true, this proceeds to MainActivity2.
							StartActivity.this.goToNextScreen();
						}
					});
				}
			});
	}

	public void goToNextScreenDelayed(long delayMillis) {
		if (!resumed) {
			resumed = true;
			return;
		}
		if (delayMillis <= 0) {
			goToNextScreen();
			return;
		}

		if (handler.hasMessages(1)) {
			handler.removeMessages(1);
		}
		handler.sendEmptyMessageDelayed(1, delayMillis);
	}
	
	public void goToNextScreen() {
		if (!resumed) {
			resumed = true;
			return;
		}
		if (!AppConfig.getInstance(this).isConfigLoaded() || AppConfig.getInstance(this).isConfigLoading()) {
			handler.sendEmptyMessageDelayed(1, 500);
		} else {
			// The first time the config is ready and both URLs are present, the image is shown
			// instead of leaving; the timeout or a tap calls back here later.
			if (!downloadStarted && !AppUtils.isEmpty(AppConfig.getInstance(this).getSplashImageUrl()) && !AppUtils.isEmpty(AppConfig.getInstance(this).getSplashDownloadUrl())) {
				downloadStarted = true;
				loadSplashImage();
				return;
			}

			if (handler.hasMessages(1)) {
				handler.removeMessages(1);
			}
			Intent intent = new Intent(this, MainActivity2.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
	}
}
