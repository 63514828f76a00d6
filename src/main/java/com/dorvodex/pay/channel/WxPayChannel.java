/*
 * Pays through a gateway's unified order. startPay posts signed XML from a background thread, and
 * a reply with status 0 yields a token_id that launchWxPay hands to PayPlugin on the handler's
 * thread. getPayUrl returns signed query XML rather than a URL. queryResult posts the order's
 * stored query value to the same gateway and maps trade_state to a result code. Both requests
 * block on Util.httpPost, so each runs on a new thread.
 */
package com.dorvodex.pay.channel;

import android.app.Activity;

import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;
import com.switfpass.pay.utils.MD5;
import com.switfpass.pay.utils.SignUtils;
import com.switfpass.pay.utils.Util;
import com.switfpass.pay.utils.XmlUtils;

import com.dorvodex.pay.PayLauncher.PayCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class WxPayChannel extends PayChannel {

	public WxPayChannel(Activity activity, PayOrder order, PayCallback callback) {
		super(activity, order, callback);
	}

	private void launchWxPay(Map<String, String> resultMap) {
		final RequestMsg msg;
		// A missing map, or any status other than "0" (case ignored), ends with A005.
		if(resultMap == null || !resultMap.get("status").equalsIgnoreCase("0")) {
			finishWithCode("A005");
			return;
		}
		msg = new RequestMsg();
		msg.setTokenId(resultMap.get("token_id"));
		msg.setTradeType(MainApplication.WX_APP_TYPE);
		msg.setAppId(order.getAppId());
		// The plugin call and the message 0 reset are posted to the handler, so they run on the
		// handler's thread rather than on the network thread.
		handler.post(new Runnable() {
			@Override
			public void run() { 
				if(handler.hasMessages(0)) {
					handler.removeMessages(0);
				}
				handler.sendEmptyMessageDelayed(0, 20000L);
				PayPlugin.unifiedAppPay(activity, msg);
				finished = true;
			}
		});
	}

	private void handleQueryResult(Map<String, String> resultMap) {
		if(resultMap == null || !resultMap.get("status").equals("0")) {
			finishWithCode("A007");
			return;
		}
		String status;
		// Unrecognised states fall into the same branch as CLOSED and yield A003; NOTPAY maps to
		// A00I.
		switch(resultMap.get("trade_state")) {
		case "SUCCESS":
			status = "A001";
			break;
		case "REFUND":
			status = "A008";
			break;
		case "NOTPAY":
			status = "A00I";
			break;
		case "PAYERROR":
			status = "A002";
			break;
		case "CLOSED":
		default:
			status = "A003";
			break;
		}
		finishWithCode(status);
	}

	private String buildUnifiedOrderXml() {
		Map<String, String> params = new HashMap<>();
		params.put("body", order.getProductName());
		params.put("service", "unified.trade.pay");
		params.put("version", "2.0");
		params.put("mch_id", order.getMerchantId());
		params.put("notify_url", "http://callback.example/gg/huidiao");
		params.put("nonce_str", generateNonce());
		params.put("out_trade_no", order.getOrderNo());
		params.put("mch_create_ip", "127.0.0.1");
		// The fee is in cents, rounded half up: 12.3 becomes 1230.
		params.put("total_fee", "" + (int) (order.getAmount() * 100 + 0.5f));
		params.put("limit_credit_pay", "0");
		// Signing happens after every other field is in the map, so the sign entry itself is not
		// part of the signed text.
		params.put("sign", signParams(order.getMerchantKey(), params));
		return XmlUtils.toXml(params);
	}

	/**
	 * The nonce is the MD5 of a random non-negative int, which gives a different value for each
	 * request.
	 */
	private String generateNonce() {
		Random random = new Random();
		return MD5.getMessageDigest(String.valueOf(random.nextInt(Integer.MAX_VALUE)).getBytes());
	}

	/**
	 * Uses the same fields as the unified order except body, with service unified.trade.query and
	 * a fresh nonce and sign on every call.
	 */
	private String buildQueryXml() {
		Map<String, String> params = new HashMap<>();
		params.put("service", "unified.trade.query");
		params.put("version", "2.0");
		params.put("mch_id", order.getMerchantId());
		params.put("notify_url", "http://callback.example/gg/huidiao");
		params.put("nonce_str", generateNonce());
		params.put("out_trade_no", order.getOrderNo());
		params.put("mch_create_ip", "127.0.0.1");
		params.put("total_fee", "" + (int) (order.getAmount() * 100 + 0.5f));
		params.put("limit_credit_pay", "0");
		params.put("sign", signParams(order.getMerchantKey(), params));
		return XmlUtils.toXml(params);
	}

	public String signParams(String md5Key, Map<String, String> params) {
		StringBuilder builder = new StringBuilder((params.size() + 1) * 10);
		// The parameter string built by SignUtils.buildPayParams gets "&key=" and the merchant key
		// appended, then is hashed with MD5 and upper-cased.
		SignUtils.buildPayParams(builder, params, false);
		builder.append("&key=").append(md5Key);
		String sign = MD5.md5s(builder.toString()).toUpperCase();
		return sign;
	}

	@Override
	public void startPay() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = "https://pay.swiftpass.cn/pay/gateway";
				byte[] response = Util.httpPost(url, buildUnifiedOrderXml());
				// An empty or missing body ends with A005 before any parsing.
				if(response == null || response.length == 0) {
					finishWithCode("A005");
					return;
				}
				Map<String, String> resultMap = XmlUtils.parse(new String(response));
				launchWxPay(resultMap);
			}
		}).start();
	}

	@Override
	public String getPayUrl() {
		return buildQueryXml();
	}

	@Override
	public void queryResult() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = "https://pay.swiftpass.cn/pay/gateway";
				// The stored query value is sent as the POST body as it is; getPayUrl is what
				// produces signed query XML.
				byte[] response = Util.httpPost(url, order.getQueryUrl());
				if(response == null || response.length == 0) {
					finishWithCode("A007");
					return;
				}
				Map<String, String> resultMap = XmlUtils.parse(new String(response));
				handleQueryResult(resultMap);
			}
		}).start();
	}

}
