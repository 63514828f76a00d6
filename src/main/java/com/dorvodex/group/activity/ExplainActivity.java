/*
 * Shows a fixed explanation screen whose only action, the OK text view, closes it.
 */
package com.dorvodex.group.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;

public class ExplainActivity extends BaseActivity {

    TextView explainOkView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explain);
        explainOkView = (TextView) findViewById(R.id.explain_ok_tv);
        // Finishing returns to whichever screen started this one; no result is set.
        explainOkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
