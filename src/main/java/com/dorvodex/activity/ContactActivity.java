/*
 * A contact screen: the back row closes it, and two buttons pass values read from AppConfig to
 * AppUtils, one with the QQ group id and one with the support address.
 */
package com.dorvodex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvodex.R;
import com.dorvodex.config.AppConfig;
import com.dorvodex.util.AppUtils;

/**
 * 联系我们：加入QQ群、联系客服（地址来自 AppConfig）。
 */
public class ContactActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        // The activity is the click listener for all three views, so onClick tells them apart by
        // view id.
        findViewById(R.id.back_lin).setOnClickListener(this);
        ((TextView) findViewById(R.id.name_tv)).setText("联系我们");
        findViewById(R.id.qq_group_btn).setOnClickListener(this);
        findViewById(R.id.kefu_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_lin) {
            finish();
        } else if (id == R.id.qq_group_btn) {
            // AppConfig returns an empty string when the key is absent from the bundled config,
            // and that value is passed on unchanged.
            AppUtils.joinQqGroup(this, AppConfig.getInstance(this).getQqGroupId());
        } else if (id == R.id.kefu_btn) {
            AppUtils.openBrowser(this, AppConfig.getInstance(this).getQqKefu());
        }
    }
}
