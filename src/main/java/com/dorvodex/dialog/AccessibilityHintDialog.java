/*
 * Shows a non-cancelable hint dialog whose button sends the user to the system accessibility
 * settings, and on one device brand it adds an extra step to the hint text. Layout, sizing and the
 * optional close view come from BaseDialog's constructor, so the views looked up here already
 * exist once super returns.
 */
package com.dorvodex.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.R;

public class AccessibilityHintDialog extends BaseDialog {

    public AccessibilityHintDialog(final Context context) {
        super(context, R.layout.dialog_hint);

        // The brand check ignores case, and the sentence it appends tells the user to first find
        // and open the accessibility option.
        if (Build.BRAND.equalsIgnoreCase("Meizu")) {
            TextView hintTv = (TextView) findViewById(R.id.hint_tv);
            hintTv.setText(hintTv.getText() + "\n\n首先找到无障碍选项点开");
        }

        findViewById(R.id.open_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no activity handles the settings action, startActivity throws
                // ActivityNotFoundException; the catch logs it and a short toast asks the user to
                // go there by hand, and the dialog stays open either way.
                try {
                    Intent accessibleIntent = new Intent(
                            Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    context.startActivity(accessibleIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "您的手机无法自动跳转到辅助服务设置界面,请手动前往设置！",
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }

}
