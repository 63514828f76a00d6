package com.dorvodex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dorvodex.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Update check against the shipped config (res/raw/app_config.json): keys "versionCode"
 * (newest version) and "updateUrl" (page opened in the browser). Nothing happens when the
 * config names no newer version than the installed one.
 */
public class UpdateManager {

    public static void checkUpdate(final Activity activity) {
        JSONObject config;
        try {
            InputStream in = activity.getResources().openRawResource(R.raw.app_config);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            config = new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return;
        }
        final String url = config.optString("updateUrl");
        if (config.optInt("versionCode") <= AppUtils.getVersionCode(activity) || AppUtils.isEmpty(url)) {
            return;
        }
        new AlertDialog.Builder(activity).setTitle("发现新版本").setMessage("有新版本可用，是否前往更新？")
                .setNegativeButton("以后再说", null)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.openBrowser(activity, url);
                    }
                }).show();
    }
}
