/*
 * Shows a full-width dialog with two buttons. Each button notifies the optional RiskCallback
 * (cancel or confirm) and then dismisses, whether or not a callback was set.
 */
package com.dorvodex.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dorvodex.R;

public class RiskDialog extends BaseDialog {

    /**
     * Read only when a button is clicked, so it may be set any time after construction, either
     * directly or through setCallback.
     */
    public RiskCallback callback;

    public RiskDialog(Context context) {
        super(context, R.layout.activity_risk);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null callback just skips the notice, and the dialog still closes.
                if (callback != null) {
                    callback.onCancel();
                }
                dismiss();
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onConfirm();
                }
                dismiss();
            }
        });
    }

    public void setCallback(RiskCallback callback) {
        this.callback = callback;
    }

    public interface RiskCallback {
        void onCancel();

        void onConfirm();
    }
}
