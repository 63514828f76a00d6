/*
 * Shares the configured share URL to a WeChat chat or the WeChat timeline through the WeChat SDK,
 * or copies it to the clipboard. The constructor builds one API handle, message and request, using
 * the app icon as the thumbnail. Each WeChat tap fills in the title, description and scene on
 * those same objects and sends them. Every tap, including close, ends by dismissing the progress
 * dialog and this dialog.
 */
package com.dorvodex.group.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.config.AppConfig;
import com.dorvodex.dialog.BaseDialog;
import com.dorvodex.util.AppUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class ShareDialog extends BaseDialog implements View.OnClickListener {
	private Activity activity;
	private IWXAPI wxApi;
	private SendMessageToWX.Req request;
	private WXMediaMessage mediaMessage;
	private String shareTitle, shareDescription;
	private ClipboardManager clipboard;
	private ProgressDialog progressDialog;
	private boolean shared;

	public ShareDialog(Activity activity) {
		super(activity, R.layout.dialog_group_share);
		this.activity = activity;
		// The size is fixed at 320 by 400 dp, converted to pixels for the current screen.
		setSize(AppUtils.dp2px(activity, 320f), AppUtils.dp2px(activity, 400f));
		
		findViewById(R.id.close_iv).setOnClickListener(this);
		findViewById(R.id.wx_iv).setOnClickListener(this);
		findViewById(R.id.coshow_iv).setOnClickListener(this);
		findViewById(R.id.copy_iv).setOnClickListener(this);
		
		shareTitle = "土豪红包群，快来和我一起玩！";
		shareDescription = "下载登录就送红包，最高可得88.88元！！！";
		Bitmap bitmap = AppUtils.scaleBitmap(BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.icon),
				AppUtils.dp2px(activity, 60f));

		wxApi = WXAPIFactory.createWXAPI(activity, AppConfig
				.getInstance(activity).getWxAppId());
		wxApi.registerApp(AppConfig.getInstance(activity).getWxAppId());

		mediaMessage = new WXMediaMessage(new WXWebpageObject(
				AppConfig.getInstance(activity).getShareUrl()));
		mediaMessage.setThumbImage(bitmap);

		request = new SendMessageToWX.Req();
		// This is set only once, so every send from this dialog reuses the same transaction
		// string.
		request.transaction = System.currentTimeMillis() + "";

		clipboard = (ClipboardManager) activity
				.getSystemService(Context.CLIPBOARD_SERVICE);

		ImageView wx = (ImageView) findViewById(R.id.wx_iv);
		wx.setOnClickListener(this);
		ImageView coshow = (ImageView) findViewById(R.id.coshow_iv);
		coshow.setOnClickListener(this);
		// With no configured WeChat app id, both WeChat buttons are hidden, leaving copy and
		// close.
		if (AppUtils.isEmpty(AppConfig.getInstance(activity).getWxAppId())) {
			wx.setVisibility(View.GONE);
			coshow.setVisibility(View.GONE);
		}
		findViewById(R.id.copy_iv).setOnClickListener(this);
		findViewById(R.id.close_iv).setOnClickListener(this);
		
        progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("正在分享中...");
		progressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.wx_iv) {
			progressDialog.show();
			mediaMessage.title = shareTitle;
			mediaMessage.description = shareDescription;
			request.message = mediaMessage;
			request.scene = SendMessageToWX.Req.WXSceneSession;
			wxApi.sendReq(request);
			shared = true;
		} else if (id == R.id.coshow_iv) {
			progressDialog.show();
			// The timeline share swaps the two strings relative to the chat share.
			mediaMessage.title = shareDescription;
			mediaMessage.description = shareTitle;
			request.message = mediaMessage;
			request.scene = SendMessageToWX.Req.WXSceneTimeline;
			wxApi.sendReq(request);
			shared = true;
		} else if (id == R.id.copy_iv) {
			// Copies the raw share URL as plain text labelled share_url.
			clipboard.setPrimaryClip(ClipData.newPlainText("share_url",
					AppConfig.getInstance(activity).getShareUrl()));
			Toast.makeText(activity, "分享链接已复制！", Toast.LENGTH_SHORT).show();
		} else if (id == R.id.close_iv) {

		}
		// Runs in the same call that showed the dialog, right after sendReq returns.
		if (progressDialog != null) {
		    progressDialog.dismiss();
		}
		dismissIfShowing();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

}
