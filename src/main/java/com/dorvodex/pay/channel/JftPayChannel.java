/*
 * Pays through an SDK (PayUtil) that first needs a token, then verifies the result with a signed
 * order query. startPay signs the order using the current time and the merchant key and requests a
 * token, which it keeps in the token field. It then derives the query URL from the token through
 * getPayUrl, saves that URL in preferences under "queryUrl", configures PayUtil and calls
 * getPayParam(3). queryResult later fetches the stored URL and accepts a paid status only when its
 * signature matches one recomputed locally.
 */
package com.dorvodex.pay.channel;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.pay.PayConstant;
import sdk.pay.PayLogUtil;
import sdk.pay.PayUtil;

import com.dorvodex.pay.PayLauncher.PayCallback;
import com.dorvodex.util.AppUtils;
import com.dorvodex.util.HttpUtil;
import com.dorvodex.util.PrefsHelper;

public class JftPayChannel extends PayChannel {

	private PayUtil payUtil;
	private String token;

	public JftPayChannel(Activity activity, PayOrder order, PayCallback callback) {
		super(activity, order, callback);
		// SDK logging is switched off, and one PayUtil is kept per channel; startPay later feeds
		// it the token and the pay parameters.
		PayLogUtil.setDebug(false);
		payUtil = new PayUtil(activity);
	}

	@Override
	public void startPay() {
		// The signed text holds values only, each followed by "&", with the current time plus the
		// merchant key as salt: "U1&N9&AMT&RET&NOTIFY&" + TIME + KEY, hashed with MD5 and then
		// upper-cased.
		SignedParams params = new SignedParams().setMode(SignedParams.MODE_VALUES).setSeparator("&").setUpperCase(true)
			.put("p1_usercode", order.getMerchantId())
			.put("p2_order", order.getOrderNo())
			.put("p3_money", order.getAmount() + "")
			.put("p4_returnurl", "http://callback.example/gg/huidiao")
			.put("p5_notifyurl", "http://callback.example/gg/huidiao");
		String time = AppUtils.formatCurrentTime("yyyyMMddHHmmss");
		String sign = params.sign(time + order.getMerchantKey());
		// p6_ordertime is added after signing, so the time enters the signature only through the
		// salt, and the same time string is sent here.
		params.put("p6_ordertime", time)
			.put("p9_paymethod", "SDK")
			.put("p18_product", order.getProductName());
		String url = PayConstant.PAY_URL + "jft/sdk/token?" + params.toQueryString("p7_sign", sign);
		HttpUtil.getAsync(url, new HttpUtil.ResultCallback<String>() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					token = json.getString("token");
					// A missing token or flag field throws and ends with A005; an empty token or
					// any flag other than "1" ends the same way.
					if(AppUtils.isEmpty(token) || !json.getString("flag").equals("1")) {
						finishWithCode("A005");
						return;
					}
					payUtil.setToken(token);
					// The token field must be set before this call, because getPayUrl signs it
					// into the query URL.
					order.setQueryUrl(getPayUrl());
					PrefsHelper.putPref(activity, "queryUrl", order.getQueryUrl(), 1);
					payUtil.setPayParam(order.getAppId(), order.getKey(), order.getVector(), "jft",
						order.getMerchantId(), order.getMerchantKey());
					if(handler.hasMessages(0)) {
						handler.removeMessages(0);
					}
					handler.sendEmptyMessageDelayed(0, 20000L);
					payUtil.getPayParam(3);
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
		// Key=value pairs are joined by "&", salted with the merchant key and upper-cased:
		// "p1_mchid=M1&p2_tokens=T&p3_nonce=TIME&KEY". The nonce is the current time, so each call
		// yields a different URL.
		SignedParams params = new SignedParams().setMode(SignedParams.MODE_KEY_VALUE).setSeparator("&").setUpperCase(true)
			.put("p1_mchid", order.getMerchantId())
			.put("p2_tokens", token)
			.put("p3_nonce", AppUtils.formatCurrentTime("yyyyMMddHHmmss"));
		String sign = params.sign(order.getMerchantKey());
		return PayConstant.PAY_URL + "jft/Order/SDKQuery?" + params.toQueryString("p4_sign", sign);
	}

	@Override
	public void queryResult() {
		HttpUtil.getAsync(order.getQueryUrl(), new HttpUtil.ResultCallback<String>() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					// Only the first element of data is read; an empty or missing array throws and
					// ends with A007.
					JSONObject jsonData = json.getJSONArray("data").getJSONObject(0);
					String payStatus = jsonData.getString("payStatus");
					if(payStatus.equals("1")) {
						String listId = jsonData.getString("listId");
						String mchid = jsonData.getString("mchid");
						String orderId = jsonData.getString("orderId");
						String payMoney = jsonData.getString("payMoney");
						String payTime = jsonData.getString("payTime");
						String respSign = jsonData.getString("sign");
						// The sign is recomputed over the six reply fields in this fixed order
						// without setUpperCase, so it must equal the reply's sign exactly as
						// AppUtils.md5 returns it. A mismatch falls through to A002.
						String calcSign = new SignedParams().setMode(SignedParams.MODE_KEY_VALUE).setSeparator("&")
							.put("listId", listId).put("mchid", mchid).put("orderId", orderId)
							.put("payStatus", payStatus).put("payMoney", payMoney).put("payTime", payTime)
							.sign(order.getMerchantKey());
						if(calcSign.equals(respSign)) {
							finishWithCode("A001");
							return;
						}
					}
					finishWithCode("A002");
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
	}

}
