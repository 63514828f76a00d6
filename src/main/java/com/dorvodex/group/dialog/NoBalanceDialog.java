/*
 * Offers recharging; the pay button first dismisses this dialog and then opens a new PayDialog on
 * the same activity, so the two are not on screen together.
 */
package com.dorvodex.group.dialog;

import android.app.Activity;
import android.view.View;

import com.dorvodex.R;
import com.dorvodex.dialog.BaseDialog;

/**
 * 余额不足 10 元时提示充值
 */
public class NoBalanceDialog extends BaseDialog {

    public NoBalanceDialog(final Activity activity) {
        super(activity, R.layout.dialog_group_nobalance);
        findViewById(R.id.pay_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissIfShowing();
                new PayDialog(activity).show();
            }
        });
    }
}
