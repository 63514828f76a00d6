/*
 * Shown before taking a packet; the rob button may save the no-hint preference, closes this dialog
 * and then opens HbTakeDialog for the same MsgItem.
 */
package com.dorvodex.group.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import com.dorvodex.R;
import com.dorvodex.dialog.BaseDialog;
import com.dorvodex.group.model.MsgItem;
import com.dorvodex.util.PrefsHelper;

/**
 * 抢包前说明规则；勾选“不再提示”后（isTakeHint）直接抢
 */
public class RobConfirmDialog extends BaseDialog {

    public RobConfirmDialog(final Activity activity, final MsgItem msgItem) {
        super(activity, R.layout.dialog_group_rob);
        final CheckBox noHintCb = (CheckBox) findViewById(R.id.nohint_cb);
        findViewById(R.id.rob_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a checked box writes the preference, and it is always written as true, so
                // unchecking later never clears a stored value.
                if (noHintCb.isChecked()) PrefsHelper.putPref(activity, "isTakeHint", true, 2);
                dismissIfShowing();
                new HbTakeDialog(activity, msgItem).show();
            }
        });
    }
}
