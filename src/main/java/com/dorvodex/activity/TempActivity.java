/*
 * Holds HongbaoService.isPaused true while this activity is on screen. The flag is cleared
 * whenever the activity finishes, is restarted, or is destroyed. On restart, pendingFinish records
 * whether the flag was still set, and onResume or onStop then closes the activity.
 */
package com.dorvodex.activity;

import android.os.Bundle;

import com.dorvodex.service.HongbaoService;
import com.dorvodex.util.Logger;

public class TempActivity extends BaseActivity {

	private boolean pendingFinish;

	@Override
	public void finish() {
		super.finish();
		Logger.log(this, "finish--");
		HongbaoService.isPaused = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(this, "onCreate--");
		pendingFinish = false;
		HongbaoService.isPaused = true;
		// Launching with isFinish true closes the activity at once, which also clears the flag
		// through finish.
		if (getIntent().getBooleanExtra("isFinish", false)) {
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.log(this, "onStop--");
		if (pendingFinish) {
			pendingFinish = false;
			finish();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.log(this, "onRestart--" + HongbaoService.isPaused);
		// The flag is read before it is cleared, because onRestart runs before onResume, which
		// relies on pendingFinish.
		pendingFinish = HongbaoService.isPaused;
		HongbaoService.isPaused = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.log(this, "onDestroy--");
		HongbaoService.isPaused = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.log(this, "onResume--" + HongbaoService.hasPendingNotify);
		// A pending notification postpones the close. pendingFinish stays true, so the next onStop
		// finishes the activity instead.
		if (!HongbaoService.hasPendingNotify && pendingFinish) {
			pendingFinish = false;
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Logger.log(this, "onPause--");
	}
	

}
