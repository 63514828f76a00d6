/*
 * Shows a splash layout while startup work begins (update check, VIP product loading, analytics),
 * then polls the shared AppConfig until its config is loaded and opens MainActivity2. Every
 * navigation attempt goes through goToNextScreen. The handler re-enters it through message 1 every
 * 500 ms while the config is loading. resumedOnce gates it so that navigation only happens while
 * the activity is in front, and finish clears any queued attempts.
 */
package com.dorvodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.analytics.sdk.Analytics;
import com.dorvodex.R;
import com.dorvodex.config.AppConfig;
import com.dorvodex.util.ResultDispatcher;
import com.dorvodex.util.UpdateManager;

public class SplashActivity extends BaseActivity {

    private ViewGroup splashContainer;
    private ImageView splashHolder;
    private TextView skipView;

    /**
     * Set false by onPause. When goToNextScreen and goToNextScreenDelayed see false, they flip it
     * to true and return without acting, leaving onResume to retry the check.
     */
    private boolean resumedOnce;
    public long startTime;
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Message 0 arms a navigation attempt 3 s later before starting the splash.
                    handler.sendEmptyMessageDelayed(1, 3000);
                    startSplash();
                    break;
                case 1:
                    // A non-null payload marks the config as loaded, so the next check proceeds
                    // even if loading never completed.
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
        // Dropping queued message 1 stops the 500 ms poll from calling goToNextScreen and starting
        // MainActivity2 again after this activity is gone.
        super.finish();
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a resume that follows a pause-then-retry, or onCreate's flag-setting call, triggers
        // the navigation check.
        if (resumedOnce) {
            goToNextScreen();
        }
        resumedOnce = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumedOnce = false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        startTime = System.currentTimeMillis();

        UpdateManager.checkUpdate(this);
        // VIP products are reloaded unless appReady was already set; the flag is then cleared, so
        // a later launch reloads them.
        if(!QhbApplication.appReady){
            AppConfig.getInstance(this).loadVipProducts();
        }
        QhbApplication.appReady = false;

        Analytics.start();

        splashContainer = (ViewGroup) findViewById(R.id.splash_container);
        skipView = (TextView) findViewById(R.id.skip_view);
        splashHolder = (ImageView) findViewById(R.id.splash_holder);
        // Aims at a one-second minimum: 120 ms spent here gives an 880 ms delay. On first creation
        // resumedOnce is still false, so this call only sets the flag, and the first onResume
        // performs the check.
        goToNextScreenDelayed(1000 - (System.currentTimeMillis() - startTime));
    }

    private void startSplash() {
    }

    public void goToNextScreenDelayed(long delayMillis) {
        if (!resumedOnce) {
            resumedOnce = true;
            return;
        }
        if (delayMillis <= 0) {
            goToNextScreen();
            return;
        }

        // Replacing any queued message 1 keeps a single pending timed attempt.
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        handler.sendEmptyMessageDelayed(1, delayMillis);
    }

    public void goToNextScreen() {
        if (!resumedOnce) {
            resumedOnce = true;
            return;
        }
        // While config is missing or still loading, retry in 500 ms. The retry carries no payload,
        // so it only waits and never forces the loaded flag.
        if (!AppConfig.getInstance(this).isConfigLoaded() || AppConfig.getInstance(this).isConfigLoading()) {
            handler.sendEmptyMessageDelayed(1, 500);
        } else {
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded so that callers who requested permissions through ResultDispatcher
        // receive them.
        ResultDispatcher.dispatch(requestCode, permissions, grantResults);
    }
}
