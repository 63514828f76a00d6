/*
 * Sets up process-wide state at startup. It marks appReady, loads the VIP products and initializes
 * Analytics with one of two identity sets and stats hosts, chosen by isAlipayEnabled. It then
 * restores payments through PayManager and turns Logger off.
 */
package com.dorvodex.activity;

import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.dorvodex.util.Logger;
import com.dorvodex.R;
import com.dorvodex.config.AppConfig;
import com.dorvodex.pay.PayManager;
import com.dorvodex.util.AppUtils;
import com.analytics.sdk.Analytics;

public class QhbApplication extends MultiDexApplication {
    public static boolean appReady;
    public static boolean sdkEnabled;

    @Override
    public void onCreate() {
        super.onCreate();
        appReady = true;
        AppConfig.getInstance(this).loadVipProducts();
        String alipayEnabled;
        // The same flag picks the app id, key and stats host; the string copy exists only for the
        // log line.
        if (AppConfig.getInstance(this).isAlipayEnabled()) {
            Analytics.init(this, "qhb", getString(R.string
                    .appkey), AppUtils.getMetaData(this, "QHB_CHANNEL"), "stats1.example");
            alipayEnabled = "true";
        } else {
            Analytics.init(this, "wxqhb", "wxqhbsq",
                    AppUtils.getMetaData(this, "QHB_CHANNEL"), "stats2.example");
            alipayEnabled = "false";
        }
        Log.e("hhh", alipayEnabled);
        PayManager.getInstance().restorePay(this);
        Logger.setEnabled(false);
    }
}
