/*
 * Passes its "resultCode" extra to PayManager.showResult, which finishes this activity when a
 * dialog closes. Back is ignored, so only the dialog buttons close it.
 */
package com.dorvodex.pay;

import android.app.Activity;
import android.os.Bundle;

public class PayQueryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayManager.getInstance().showResult(this, getIntent().getStringExtra("resultCode"));
    }

    @Override
    public void onBackPressed() {
    }

}
