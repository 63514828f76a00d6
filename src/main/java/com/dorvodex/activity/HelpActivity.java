/*
 * A fixed help page: it sets the shared title bar to "红包帮助", fills the body with numbered steps,
 * and closes when the back row is tapped.
 */
package com.dorvodex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvodex.R;

/**
 * 红包帮助。
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        findViewById(R.id.back_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.name_tv)).setText("红包帮助");
        ((TextView) findViewById(R.id.cont_tv)).setText(
                "1. 在主页点击“开启抢红包”，在系统辅助功能（无障碍）中开启【" + getString(R.string.app_name) + "】服务。\n\n"
                        + "2. 按提示开启通知使用权，锁屏或在后台时也能收到红包通知。\n\n"
                        + "3. 回到主页，点击“开启抢红包”，状态亮起即开始自动抢红包。\n\n"
                        + "4. 在“更多VIP”中可以开启或关闭已开通的VIP功能。\n\n"
                        + "5. 抢到的红包可在“红包记录”中查看，下拉刷新。");
    }
}
