/*
 * Shows the newcomer screen; the close icon finishes it, and tapping the rule layout or the radio
 * button opens another installed app's launcher activity through an explicit component.
 */
package com.dorvodex.group.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;

public class RookieActivity extends BaseActivity implements View.OnClickListener {

    RadioButton checkBox;
    LinearLayout ruleLayout;
    ImageView closeIv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rookie);

        closeIv = (ImageView)findViewById(R.id.rookie_black_iv);
        ruleLayout = (LinearLayout)findViewById(R.id.rookie_ly);
        checkBox = (RadioButton)findViewById(R.id.rookie_rad);

        closeIv.setOnClickListener(this);
        ruleLayout.setOnClickListener(this);
        checkBox.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.rookie_black_iv) {
            finish();
        } else if (viewId == R.id.rookie_ly || viewId == R.id.rookie_rad) {
            Intent intent = new Intent();
            // The explicit package and class name bypass intent resolution, so startActivity opens
            // exactly this activity.
            ComponentName cmp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.LauncherUI");
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK starts the other app in its own task rather than on top of this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cmp);
            startActivity(intent);
        }
    }

}
