/*
 * Drives one payment through an external pay SDK and its merchant gateway. startPay signs the
 * order fields, posts them to create a trade and, depending on QR mode, opens the SDK or shows a
 * scan hint with a QR code. getPayUrl builds the string that queryResult later uses to poll. Every
 * outcome is reported through finishWithCode inherited from PayChannel, which handles retries and
 * closing the screen.
 */
package com.dorvodex.pay.channel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorvodex.activity.ScanHintActivity;
import com.dorvodex.config.AppConfig;
import com.dorvodex.pay.PayLauncher.PayCallback;
import com.dorvodex.util.AppUtils;
import com.dorvodex.util.HttpUtil;
import com.dorvodex.util.HttpUtil.ResultCallback;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import pay.sdk.api.PayApi;
import pay.sdk.api.config.SdkConfig;

public class BeifubaoChannel extends PayChannel {

	public BeifubaoChannel(Activity activity, PayOrder order, PayCallback callback) {
		super(activity, order, callback);
	}

	@Override
	public void startPay() {
		//依次加入para_id,app_id,order_no,total_fee后计算签名
		SignedParams signedParams = new SignedParams();
		// The signature covers only these four values in this order; total_fee is converted to
		// whole cents with rounding, e.g. an amount of 0.1 gives 10.0 plus 0.5, then truncates to
		// 10.
		signedParams.setMode(SignedParams.MODE_VALUES).put("para_id", order.getMerchantId()).put("app_id", order.getAppId())
		.put("order_no", order.getOrderNo()).put("total_fee", (int)(order.getAmount()*100 + 0.5f) + "");
		String sign = signedParams.sign(order.getMerchantKey());
		// In normal mode type is "0" for WeChat and "1" otherwise; QR mode changes it to "2" and
		// switches to the QR order endpoint.
		String type = order.isWeixinMode() ? "0" : "1";

		String tradeUrl = "http://lftpay.jieshenkj.com/sdk_transform/wxapp_ali_choosepay";
		if(order.isQrMode()){
			type="2";
			tradeUrl= "http://lftpay.jieshenkj.com/zx_wxsm_pay/zx_wxsm_order_2.do";
		}

		// These fields are added after the signature was computed, so they are not part of it and
		// are only sent alongside.
		signedParams.setSeparator("&").put("body",order.getProductName()).put("notify_url", "http://api.example/cgi/pay.ashx/bfb/weixin/notify.url").put("type", type)
		.put("userIdentity", "124424231231").put("child_para_id", "1").put("device_id", "1").put("attach", "123");

		HttpUtil.postAsync(tradeUrl, signedParams.toQueryString("sign", sign), new ResultCallback<String>() {

			@Override
			public void onSuccess(String result) {
				System.out.println("result="+result);
				try {
					JSONObject json=new JSONObject(result);
					int status=json.getInt("status");	//0-订单创建成功
					// Any status other than 0 counts as an order failure; "A005" skips the retry
					// loop in finishWithCode and reports straight away.
					if(AppUtils.isNullInt(status) || status != 0)
					{
						finishWithCode("A005");
						return;
					}

					//创建支付任务成功,设置超时
					if (handler.hasMessages(0))
						handler.removeMessages(0);
					// Message 0 fires after 20 seconds and reports a timeout ("A006"); an earlier
					// pending one is removed first so only a single timer is ever running.
					handler.sendEmptyMessageDelayed(0, 20 * 1000);
					
					if(order.isQrMode())
					{
						final String pngPath = AppUtils.getExternalStoragePath() + "/Download/qhbqrpay.png";
						
						// WeChat builds with a version code above 1041 receive the raw code_url in
						// the hint screen; older builds get the QR image downloaded instead.
						if(AppConfig.getInstance(activity).getWxVersionCode()>1041){
							activity.startActivity(new Intent(activity, ScanHintActivity.class).putExtra("qrcode", json.getString("code_url")));
							finished = true;
							return;
						}
						
						HttpUtil.downloadFile(json.getString("code_img_url"), pngPath, true, new ResultCallback<File>() {

							@Override
							public void onSuccess(File result) {
								//通知媒体库扫描二维码图片，打开扫码提示页面
								Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
								intent.setData(Uri.fromFile(result));
								activity.sendBroadcast(intent);

								activity.startActivity(new Intent(activity, ScanHintActivity.class));
								finished = true;
							}

							@Override
							public void onError(Exception e) {
								finishWithCode("A005");
							}
						});
						return;
					}

					SdkConfig.getInstance().setAppId(order.getAppId());
					// The SDK app id must be set before startPay; token_id and the pay type come
					// from the gateway's reply.
					PayApi.startPay(activity, json.getString("token_id"), json.getInt("type"));
					finished = true;

				} catch (JSONException e) {
					e.printStackTrace();
					finishWithCode("A005");
				}
			}
			@Override
			public void onError(Exception e) {
				finishWithCode("A005");
			}
		});
	}

	@Override
	public String getPayUrl() {
		// In QR mode the query target is an order-info URL that queryResult fetches with GET;
		// otherwise a signed query string is returned and queryResult posts it as the request
		// body.
		if(order.isQrMode()){
			return "http://api.example/cgi/pay.ashx/order/info.json?orderno=" + order.getOrderNo() + "&paytype=" + order.getPayType();
		}
		SignedParams signedParams = new SignedParams();
		signedParams.setMode(SignedParams.MODE_VALUES).put("para_id", order.getMerchantId()).put("app_id", order.getAppId())
		.put("order_no", order.getOrderNo());
		String sign = signedParams.sign(order.getMerchantKey());

		// The type mapping here is "1" for WeChat and "2" otherwise, which is not the mapping used
		// in startPay.
		signedParams.setSeparator("&").put("type", order.isWeixinMode() ? "1" : "2").put("device_id", "1");
		return signedParams.toQueryString("sign", sign);
	}

	@Override
	public void queryResult() {
		if (order.isQrMode()) {
			HttpUtil.getAsync(order.getQueryUrl(), new ResultCallback<String>() {

				@Override
				public void onSuccess(String result) {
					try {
						JSONObject root = new JSONObject(result);
						String transStatus = root.getString("transStatus");
						// The gateway's transStatus is passed through unchanged as the result
						// code, so it must already be one of the "A00x" codes to get a specific
						// message.
						finishWithCode(transStatus);
					} catch (JSONException e) {
						e.printStackTrace();
						finishWithCode("A007");
					}
				}

				@Override
				public void onError(Exception e) {
					finishWithCode("A007");
				}
			});
			return;
		}
		HttpUtil.postAsync("http://lftpay.jieshenkj.com/ali_pay/merchantsearch", order.getQueryUrl(), new ResultCallback<String>() {

			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json=new JSONObject(result);
					int status=json.getInt("status");
					if(AppUtils.isNullInt(status))
					{
						finishWithCode("A007");
						return;
					}
					// Status 1 maps to success and 2 to failure; any other value maps to "A003",
					// which finishWithCode retries until its retry limit.
					switch (status) {
					case 1:
						finishWithCode("A001");
						break;
					case 2:
						finishWithCode("A002");
						break;
					default:
						finishWithCode("A003");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					finishWithCode("A003");
				}
			}
			@Override
			public void onError(Exception e) {
				finishWithCode("A007");
			}
		});
	}
}
