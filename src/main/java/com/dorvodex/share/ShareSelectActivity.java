/*
 * Shows the share text and lets the user send it to a WeChat chat or the timeline, or copy it; any
 * tap then closes the screen. onCreate resolves the title and description from the extras, falling
 * back to the app name and AppConfig's share message, and registers the WX API with AppConfig's
 * app id before any button can be pressed. shareToWx and the copy branch both read the share URL
 * from AppConfig when tapped, so they use the current value.
 */
package com.dorvodex.share;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.config.AppConfig;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 选择分享方式：微信好友、朋友圈，或复制分享内容。
 * 额外参数 title、des 为分享的标题和描述；isService 为 true 表示刚开启抢红包服务。
 */
public class ShareSelectActivity extends BaseActivity implements View.OnClickListener {

    private IWXAPI wxApi;
    private String title, des;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_select);

        title = getIntent().getStringExtra("title");
        // Only a missing extra falls back to the app name; an empty string is kept as given.
        if (title == null) {
            title = getString(R.string.app_name);
        }
        des = getIntent().getStringExtra("des");
        if (des == null) {
            des = AppConfig.getInstance(this).getShareMessage();
        }
        ((TextView) findViewById(R.id.title_tv)).setText(title);
        ((TextView) findViewById(R.id.cont_tv)).setText(des);
        findViewById(R.id.hint_tv).setVisibility(
                getIntent().getBooleanExtra("isService", false) ? View.VISIBLE : View.GONE);

        String appId = AppConfig.getInstance(this).getWxAppId();
        // shareToWx reuses this one instance for every send.
        wxApi = WXAPIFactory.createWXAPI(this, appId);
        wxApi.registerApp(appId);
        findViewById(R.id.wx_iv).setOnClickListener(this);
        findViewById(R.id.coshow_iv).setOnClickListener(this);
        findViewById(R.id.copy_iv).setOnClickListener(this);
        findViewById(R.id.close_iv).setOnClickListener(this);
    }

    private void shareToWx(int scene) {
        WXMediaMessage message = new WXMediaMessage(new WXWebpageObject(
                AppConfig.getInstance(this).getShareUrl()));
        message.title = title;
        message.description = des;
        message.setThumbImage(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
        SendMessageToWX.Req request = new SendMessageToWX.Req();
        // Tags this request with the current time in milliseconds, written as a decimal string.
        request.transaction = System.currentTimeMillis() + "";
        request.message = message;
        request.scene = scene;
        wxApi.sendReq(request);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.wx_iv) {
            shareToWx(SendMessageToWX.Req.WXSceneSession);
        } else if (id == R.id.coshow_iv) {
            shareToWx(SendMessageToWX.Req.WXSceneTimeline);
        } else if (id == R.id.copy_iv) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("share",
                    title + "\n" + des + "\n" + AppConfig.getInstance(this).getShareUrl()));
            Toast.makeText(this, "分享内容已复制！", Toast.LENGTH_SHORT).show();
        }
        // Every button ends the screen, including close_iv and the two share buttons, whose
        // request has already been handed to sendReq.
        finish();
    }
}
