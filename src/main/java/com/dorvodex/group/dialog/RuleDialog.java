/*
 * Shows the group rule layout through BaseDialog, with no buttons wired here.
 */
package com.dorvodex.group.dialog;

import android.app.Activity;

import com.dorvodex.R;
import com.dorvodex.dialog.BaseDialog;

/**
 * 红包群规则
 */
public class RuleDialog extends BaseDialog {

    public RuleDialog(Activity activity) {
        super(activity, R.layout.dialog_group_rule);
    }
}
