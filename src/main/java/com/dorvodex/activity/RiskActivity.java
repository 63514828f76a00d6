package com.dorvodex.activity;

import android.os.Bundle;
import android.view.View;

import com.dorvodex.AppResources;

public class RiskActivity extends BaseActivity implements View.OnClickListener {
    public RiskCallback callback;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(AppResources.Anim.no_change, AppResources.Anim.no_change);
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == AppResources.Id.cancel_btn) {
            if (callback != null) {
                callback.onCancel();
            }
            finish();
        }
        if (i == AppResources.Id.ok_btn) {
            if (callback != null) {
                callback.onConfirm();
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.activity_risk);
        overridePendingTransition(AppResources.Anim.no_change, AppResources.Anim.no_change);

        findViewById(AppResources.Id.cancel_btn).setOnClickListener(this);
        findViewById(AppResources.Id.ok_btn).setOnClickListener(this);
    }

    public interface RiskCallback {
        void onCancel();

        void onConfirm();
    }
}
