/*
 * Pays in two server steps and hands the final pay URL to PayClient. startPay signs the order with
 * MD5 and asks the appSign endpoint for an RSA sign value. It then posts the same transdata with
 * that value to the order endpoint and passes the returned payurl to payClient.startPay. Any
 * resultCode other than 20000, a JSON error or a network error ends with A005. getPayUrl returns
 * an MD5 sign rather than a URL, and queryResult asks PayClient for the order and maps its reply
 * to A001, A00I or A007.
 */
package com.dorvodex.pay.channel;

import android.app.Activity;

import com.pay.sdk.PayClient;
import com.pay.sdk.PayClientFactory;
import com.pay.sdk.PayResultCallback;

import com.dorvodex.pay.PayLauncher.PayCallback;
import com.dorvodex.util.AppUtils;
import com.dorvodex.util.HttpUtil;
import com.dorvodex.util.PrefsHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class XiaoxiaoPayChannel extends PayChannel {

	private PayClient payClient;

	public XiaoxiaoPayChannel(Activity activity, PayOrder order, PayCallback callback) {
		super(activity, order, callback);
	}

	/**
	 * MD5 of "cporderid=N&merchantID=M&key=K", in this fixed order.
	 */
	private String buildMd5Sign() {
		StringBuilder builder = new StringBuilder(128);
		builder.append("cporderid=").append(order.getOrderNo());
		builder.append("&merchantID=").append(order.getMerchantId());
		builder.append("&key=").append(order.getMerchantKey());
		return AppUtils.md5(builder.toString());
	}

	@Override
	public void startPay() {
		// The merchant id must parse as an int; otherwise Integer.parseInt throws before any
		// request is made.
		payClient = PayClientFactory.create(Integer.parseInt(order.getMerchantId()));
		PrefsHelper.putPref(activity, "xxbmch", order.getMerchantId(), 1);

		SignedParams params = new SignedParams()
			.setMode(SignedParams.MODE_KEY_VALUE)
			.setSeparator("&")
			.put("merchantID", order.getMerchantId())
			.put("waresname", order.getProductName())
			.put("cporderid", order.getOrderNo())
			.put("price", order.getAmount() + "")
			.put("returnurl", " ")
			.put("notifyurl", "http://callback.example/gg/huidiao")
			.put("paytype", "10004")
			.put("ip", "127.0.0.1");
		String sign = params.sign("$key=" + order.getMerchantKey());
		// transdata is this same parameter map as JSON, sent unchanged to both endpoints.
		final JSONObject jsonObject = new JSONObject(params.getParams());
		
		HttpUtil.postAsync("https://api2.xiaoxiaopay.com:7500/appSign", "transdata=" + jsonObject.toString() + "&sign=" + sign, new HttpUtil.ResultCallback<String>() {
			@Override
			public void onSuccess(String response) {
				try {
					final JSONObject json = new JSONObject(response);
					int code = json.getInt("resultCode");
					if(AppUtils.isEmpty(code) || code != 20000) {
						finishWithCode("A005");
						return;
					}

					// Spaces in signValue are turned back into "+" before it is reused as the
					// sign.
					String signValue = json.getJSONObject("info").getString("signValue").replace(" ", "+");
					// This second request runs synchronously inside the first request's callback.
					String orderResponse = HttpUtil.httpPost("https://api2.xiaoxiaopay.com:7500/order", "transdata=" + jsonObject.toString() + "&sign=" + signValue + "&signtype=RSA");
					JSONObject orderJson = new JSONObject(orderResponse);
					int orderCode = orderJson.getInt("resultCode");
					if(AppUtils.isEmpty(orderCode) || orderCode != 20000) {
						finishWithCode("A005");
						return;
					}

					String payUrl = orderJson.getJSONObject("info").getString("payurl");
					// The result passed to this callback is not used.
					payClient.startPay(activity, payUrl, order.getOrderNo(), order.getQueryUrl(), new PayResultCallback() {
						@Override
						public void onResult(int resultCode, String data) {
						}
					});

					if(handler.hasMessages(0)) {
						handler.removeMessages(0);
					}
					handler.sendEmptyMessageDelayed(0, 20000L);
					finished = true;
				} catch (JSONException e) {
					e.printStackTrace();
					finishWithCode("A005");
					return;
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
		return buildMd5Sign();
	}

	@Override
	public void queryResult() {
		// A fresh client is created here, so queryResult does not depend on startPay having set
		// payClient.
		PayClientFactory.create(Integer.parseInt(order.getMerchantId())).queryOrder(order.getOrderNo(), order.getQueryUrl(), new PayResultCallback() {
			@Override
			public void onResult(int resultCode, String data) {
				if(resultCode == 20000) {
					try {
						JSONObject json = new JSONObject(data);
						JSONObject jsonInfo = json.getJSONObject("info");
						// Only resultCode 20000 together with info.result 1 is A001. Any other
						// info.result, including a missing one that optInt reads as 0, gives A00I.
						// A non-20000 code or a JSON error falls through to A007.
						if(jsonInfo.optInt("result") == 1) {
							finishWithCode("A001");
						} else {
							finishWithCode("A00I");
						}
						return;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				finishWithCode("A007");
			}
		});
	}

}
