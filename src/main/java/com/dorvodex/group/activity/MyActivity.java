/*
 * Shows the user's profile page: a circle-cropped avatar loaded with Glide, the nickname, the ID
 * and a balance label that is refreshed on every resume. Clicks lead to withdrawal, order history,
 * the rule, share and pay dialogs, or logout. Logout clears the stored loginInfo and finishes;
 * GroupActivity's onResume reads the same preference and closes itself once it is empty.
 */
package com.dorvodex.group.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.group.dialog.PayDialog;
import com.dorvodex.group.dialog.RuleDialog;
import com.dorvodex.group.dialog.ShareDialog;
import com.dorvodex.group.model.CircleTransform;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.PrefsHelper;

public class MyActivity extends BaseActivity implements View.OnClickListener {
    private TextView moneyTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);

        findViewById(R.id.back_iv).setOnClickListener(this);
        findViewById(R.id.withdraw_btn).setOnClickListener(this);
        findViewById(R.id.pay_btn).setOnClickListener(this);
        findViewById(R.id.order_rel).setOnClickListener(this);
        findViewById(R.id.rule_rel).setOnClickListener(this);
        findViewById(R.id.share_rel).setOnClickListener(this);
        findViewById(R.id.exit_btn).setOnClickListener(this);

        // The placeholder shows until the face image loads, and dontAnimate keeps the circle
        // transform from being overlaid by a crossfade.
        Glide.with(this).load(UserInfo.getInstance().getFace()).placeholder(R.drawable.user_icon).dontAnimate().transform(new CircleTransform(this)).into((ImageView) findViewById(R.id.icon_iv));
        ((TextView) findViewById(R.id.name_tv)).setText(UserInfo.getInstance().getNickname());
        ((TextView) findViewById(R.id.id_tv)).setText("ID：" + UserInfo.getInstance().getUserId());
        moneyTv = (TextView) findViewById(R.id.money_tv);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Back finishes at once; the remaining ids either set an intent or open a dialog.
        if (viewId == R.id.back_iv) {
            finish();
            return;
        }
        Intent intent = null;
        if (viewId == R.id.withdraw_btn) intent = new Intent(this, ZfbActivity.class);
        else if (viewId == R.id.pay_btn) {
            new PayDialog(this).show();
        } else if (viewId == R.id.order_rel) intent = new Intent(this, DaybookActivity.class);
        else if (viewId == R.id.rule_rel) new RuleDialog(this).show();
        else if (viewId == R.id.share_rel) new ShareDialog(this).show();
        else if (viewId == R.id.exit_btn) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("退出登录");
            builder.setMessage("您确定要退出登录？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing loginInfo is the logout signal that GroupActivity's onResume
                    // checks.
                    PrefsHelper.putPref(MyActivity.this, "loginInfo", "", 1);
                    Toast.makeText(MyActivity.this, "退出登录成功！", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }
        // Only the withdraw and order ids set an intent; the dialogs have already been shown.
        if (intent != null) startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on resume rather than in onCreate, so a balance changed while another screen was on
        // top is shown on return.
        moneyTv.setText(UserInfo.getInstance().getMoney() + "元");
    }
}
