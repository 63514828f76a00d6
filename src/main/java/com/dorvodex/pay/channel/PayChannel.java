/*
 * Base class for payment channels, with a factory that maps the order's platform name to a
 * concrete channel and, for web channels, sets the order's web type. A Handler drives the flow:
 * message 0 is the timeout, 1 starts polling, 2 runs one query and 3 opens the risk screen.
 * Subclasses implement startPay, getPayUrl and queryResult and report every outcome through
 * finishWithCode. finishWithCode retries pending codes, maps the final code to a message, calls
 * the PayCallback and resets the shared PayLauncher state.
 */
package com.dorvodex.pay.channel;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dorvodex.activity.RiskActivity;
import com.dorvodex.config.AppConfig;
import com.dorvodex.pay.PayLauncher;
import com.dorvodex.pay.PayLauncher.PayCallback;
import com.dorvodex.util.AppUtils;

import java.util.Random;

public abstract class PayChannel {


	protected Activity activity;
	protected PayOrder order;
	protected PayCallback callback;
	private String resultMessage;
	/**
	 * Set true by subclasses once the external pay step has been launched; reset to false in
	 * finishWithCode.
	 */
	protected boolean finished;
	private ClipboardManager clipboardManager;

	public static PayChannel createChannel(Activity activity, PayOrder order, PayCallback callback)
	{
		// A switch on a String throws NullPointerException when the platform is null. Platforms
		// not listed here fall back to a web channel with web type "url".
		switch (order.getPlatform()) {
		case "weifutong":
			return new WxPayChannel(activity, order, callback);
		case "yibaite":
			return new IjuhePayChannel(activity, order, callback);
		case "beifubao":
			return new BeifubaoChannel(activity, order, callback);
		case "junfutongPub":
			return new JftPayChannel(activity, order, callback);
		case "buyouPub":
			return new BuyouPubChannel(activity, order, callback);
		case "xiaoxiaobeiPub":
			return new XiaoxiaoPayChannel(activity, order, callback);
		case "pub":
			order.setWebType("pub");
			return new WebPayChannel(activity, order, callback);
		case "intentPub":
			order.setWebType("url");
			return new WebPayChannel(activity, order, callback);
		case "qr":
			order.setWebType("qr");
			return new WebPayChannel(activity, order, callback);
		case "gzh":
			order.setWebType("gzh");
			return new WebPayChannel(activity, order, callback);
		// The QR variant reuses BeifubaoChannel and only sets QR mode on the order, which changes
		// its endpoints and its query path.
		case "beifubaoQR":
			order.setQrMode(true);
			return new BeifubaoChannel(activity, order, callback);
		}
		order.setWebType("url");
		return new WebPayChannel(activity, order, callback);
	}

	public PayChannel(Activity activity, PayOrder order, PayCallback callback)
	{
		this.activity = activity;
		this.order = order;
		this.callback = callback;
		// Without an activity the clipboard is never obtained, and finishWithCode takes its
		// separate activity-less path.
		if (activity == null)
			return;
		//activity 可能会为空
		clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Clears the clipboard with empty text under the label "command" at the start of each
		// channel.
		clipboardManager.setPrimaryClip(ClipData.newPlainText("command", ""));
	}

	//创建支付请求
	public abstract void startPay();
	public abstract String getPayUrl();
	public abstract void queryResult();

	//生成随机请求号
	public String createRequestId()
	{
		// Combines app id, current milliseconds and a random int, so two calls in the same
		// millisecond still differ; the MD5 of that string is the id.
		String salt = AppUtils.getAppId(activity) + System.currentTimeMillis()+ new Random().nextInt(Integer.MAX_VALUE);
		String requestId = AppUtils.md5(salt);
		return requestId;
	}

	private int retryCount;

	/**
	 * Handler(Callback) binds to the Looper of the thread that constructs the channel, so channels
	 * have to be created on a thread that has one, such as the UI thread.
	 */
	protected Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:	//支付超时
				finishWithCode("A006");
				break;
			case 1:	//开始查询支付结果

				if (PayLauncher.progressDialog != null)
					PayLauncher.progressDialog.setMessage("正在查询支付结果...");

				// Each new polling round starts the retry budget from zero before the first query.
				retryCount = 0;
				handler.sendEmptyMessage(2);
				break;
			case 2:	//查询结果

				queryResult();
				break;
			case 3:	//打开风控页面

				activity.startActivity(new Intent(activity, RiskActivity.class));
				break;
			}
			return true;
		}
	});

	public void onPrepare(){

	};

	public void onRelease(){


	}

	/***
	 * 最多重试查询5次
	 * 支付成功，下单失败，支付超时则无需重试
	 * */
	public void finishWithCode(final String code) {
		// Codes other than success, order failure and timeout are treated as not yet final and
		// polled again, up to 5 times with growing delays of 500, 1000, 1500, 2000 and 2500 ms;
		// the sixth such code is reported.
		if(retryCount < 5 && !code.equals("A001") && !code.equals("A005") && !code.equals("A006"))
		{
			retryCount++;
			handler.sendEmptyMessageDelayed(2, 500 * retryCount);
			return;
		}

		// Codes not listed below, including any status passed straight through from a gateway, get
		// the generic unknown-error message.
		resultMessage = "未知异常！";
		switch (code) {
		case "A001":
			resultMessage = "支付成功！";
			break;
		case "A002":
			resultMessage = "支付失败！";
			break;
		case "A003":
			resultMessage = "支付异常！";
			break;
		case "A004":
			resultMessage = "下单成功！";
			break;
		case "A005":
			resultMessage = "下单失败！";
			break;
		case "A006":
			resultMessage = "网络连接超时，请稍后重试！";
			break;
		case "A007":
			resultMessage = "查询网络异常！";
			break;
		case "A00I":
			resultMessage = "支付取消！";
			break;
		}

		// Without an activity only the callback runs, posted on the handler; isPaying, the
		// progress dialog and the finished flag are left as they are.
		if(activity == null){
			handler.post(new Runnable() {

				@Override
				public void run() {
					callback.onPayResult(code, resultMessage);
				}
			});
			return;
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				callback.onPayResult(code, resultMessage);
				// After the callback the clipboard is replaced with the configured share message
				// under the "command" label.
				clipboardManager.setPrimaryClip(ClipData.newPlainText("command", AppConfig.getInstance(activity).getShareMessage()));
			}
		});

		PayLauncher.isPaying = false;
		if (PayLauncher.progressDialog != null)
			PayLauncher.progressDialog.dismiss();
		finished = false;
		// Finishes the activity the channel was created with, closing the pay screen once a final
		// result is reported.
		activity.finish();
	}

	public boolean isFinished() {
		return finished;
	}

	public Handler getHandler()
	{
		return handler;
	}
}
