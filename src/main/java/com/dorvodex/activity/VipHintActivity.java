/*
 * Pops up a VIP prompt with a zoom animation, and either button closes it. The open button first
 * logs analytics and launches SettingActivity with a coupon amount.
 */
package com.dorvodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.analytics.sdk.Analytics;
import com.dorvodex.R;
import com.dorvodex.config.AppConfig;

public class VipHintActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Stays 0.0 unless the install is older than 48 hours.
	 */
	private float couponAmount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip_hint);
		overridePendingTransition(R.anim.zoom_in, R.anim.no_change);

		// 48 * 60 * 60 * 1000 = 172,800,000 ms, which is within int range. Past that age, the
		// coupon text and a 10.0 amount are used.
		if (System.currentTimeMillis() - AppConfig.getInstance(VipHintActivity.this).getInstallTime() > 48 * 60 * 60 * 1000) {
			couponAmount = 10.0f;
			((TextView)findViewById(R.id.cont_tv)).setText("很遗憾您与红包擦肩而过\n开通SVIP会员\n可以更快的抢到任意红包哦！\n\n现在赠送您一个10元优惠大礼包\n点此充值SVIP有优惠哦！");
		}

		findViewById(R.id.close_iv).setOnClickListener(this);
		findViewById(R.id.open_btn).setOnClickListener(this);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.no_change, R.anim.zoom_out);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen for any reason, including opening SettingActivity, closes the prompt.
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.close_iv:
				break;
			case R.id.open_btn:
				Analytics.onEvent(1047);
				Analytics.onEvent("点击", "提醒-立即前往开通VIP");
				startActivity(new Intent(VipHintActivity.this, SettingActivity.class).putExtra("coupon", couponAmount));
				break;
			// Other views return without closing, while both handled buttons fall through to
			// finish.
			default:
				return;
		}
		finish();
	}
}
