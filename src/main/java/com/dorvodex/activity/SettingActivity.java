/*
 * Lists every purchasable feature from AppConfig as one VipItemHolder row in vip_lin, built once
 * in onCreate in the order getFunctionItems returns. The "coupon" extra is written onto the shared
 * svip item first, and onResume asks every row to refresh so state changed while the screen was
 * hidden shows again.
 */
package com.dorvodex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvodex.R;
import com.dorvodex.config.AppConfig;
import com.dorvodex.config.PayItem;
import com.dorvodex.dialog.VipItemHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * VIP 功能设置：每个功能一行（VipItemHolder），回到界面时刷新。
 * 额外参数 coupon（VipHintActivity 赠送的优惠金额）抵扣 SVIP 的价格。
 */
public class SettingActivity extends BaseActivity {

    /**
     * Kept so onResume can refresh the same rows that onCreate added to the layout.
     */
    private List<VipItemHolder> holders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        findViewById(R.id.back_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.name_tv)).setText("VIP功能");

        AppConfig config = AppConfig.getInstance(this);
        PayItem svip = config.findFunction("svip");
        if (svip != null) {
            // The svip PayItem belongs to the AppConfig singleton, so this discount stays on it
            // after the screen closes; opening the screen without the extra writes 0 and clears an
            // earlier coupon.
            svip.setDiscount(getIntent().getFloatExtra("coupon", 0));
        }
        LinearLayout container = (LinearLayout) findViewById(R.id.vip_lin);
        for (PayItem item : config.getFunctionItems()) {
            VipItemHolder holder = new VipItemHolder(this, item);
            container.addView(holder.getView());
            holders.add(holder);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (VipItemHolder holder : holders) {
            holder.refresh();
        }
    }
}
