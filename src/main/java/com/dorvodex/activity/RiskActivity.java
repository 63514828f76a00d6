/*
 * Shows a two-button confirmation screen that back cannot dismiss. cancel_btn and ok_btn each
 * notify the callback field, when one is set, and then close the screen with no transition
 * animation.
 */
package com.dorvodex.activity;

import android.os.Bundle;
import android.view.View;

import com.dorvodex.R;

public class RiskActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Public and never assigned here; when it is null, both buttons only close the screen.
     */
    public RiskCallback callback;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.no_change, R.anim.no_change);
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel_btn) {
            if (callback != null) {
                callback.onCancel();
            }
            finish();
        }
        if (id == R.id.ok_btn) {
            if (callback != null) {
                callback.onConfirm();
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_risk);
        overridePendingTransition(R.anim.no_change, R.anim.no_change);

        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.ok_btn).setOnClickListener(this);
    }

    public interface RiskCallback {
        void onCancel();

        void onConfirm();
    }
}
