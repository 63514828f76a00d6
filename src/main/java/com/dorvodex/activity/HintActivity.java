/*
 * A guide shown over a system settings page: the boolean extra "isNotify" picks one of two texts,
 * each naming the app from R.string.app_name, and the OK button closes the guide.
 */
package com.dorvodex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvodex.R;

/**
 * 跳转到系统设置后显示在其上方的操作引导。
 * 额外参数 isNotify 为 true 时引导开启通知使用权，否则引导开启辅助服务。
 */
public class HintActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hint);

        String name = getString(R.string.app_name);
        TextView hintView = (TextView) findViewById(R.id.hint_tv);
        // A missing extra reads as false, so an intent without it shows the accessibility-service
        // text.
        if (getIntent().getBooleanExtra("isNotify", false)) {
            hintView.setText("请在通知使用权列表中找到【" + name + "】\n打开开关，允许读取通知");
        } else {
            hintView.setText("请在辅助功能（无障碍）列表中找到【" + name + "】\n点击进入并开启服务");
        }
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
