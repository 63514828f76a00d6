/*
 * Starts a payment through a gateway that answers with the fields of a WeChat PayReq, hands that
 * request to the WeChat SDK, and later checks the order status. startPay signs the first six
 * parameters and sends the full query. On a clean reply it fills the PayReq, restarts the delayed
 * handler message 0 and sets finished, and every failure ends with code A005. getPayUrl builds a
 * separately signed order-query URL, and queryResult fetches the order's stored query URL and maps
 * the reply to A001 or A002, or to A007 on a network error.
 */
package com.dorvodex.pay.channel;

import android.app.Activity;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import com.dorvodex.pay.PayLauncher.PayCallback;
import com.dorvodex.util.AppUtils;
import com.dorvodex.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class IjuhePayChannel extends PayChannel {

	public IjuhePayChannel(Activity activity, PayOrder order, PayCallback callback) {
		super(activity, order, callback);
	}

	@Override
	public void startPay() {
		// Only these six values are signed, in put order, each followed by "|" with the merchant
		// key appended, e.g. "M1|N9|||AMT|1010|KEY" before MD5; the fields added after signing
		// travel unsigned.
		SignedParams params = new SignedParams().setMode(SignedParams.MODE_VALUES).setSeparator("|")
			.put("P_UserId", order.getMerchantId())
			.put("P_OrderId", order.getOrderNo())
			.put("P_CardId", "")
			.put("P_CardPass", "")
			.put("P_FaceValue", order.getAmount() + "")
			.put("P_ChannelId", "1010");
		String sign = params.sign(order.getMerchantKey());
		params.put("P_Subject", order.getProductName())
			.put("P_Price", "1")
			.put("P_Quantity", "1")
			.put("P_Result_URL", "http://callback.example/gg/huidiao");
		// The sign goes last under P_PostKey, and values are appended as given.
		String url = "http://pay.ijuhepay.com:88/GateWay/Receive.aspx?" + params.toQueryString("P_PostKey", sign);
		HttpUtil.getAsyncWithCharset(url, "GB2312", new HttpUtil.ResultCallback<String>() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					String errDes = json.optString("errCodeDes");
					// A non-empty errCodeDes or any retcode field counts as failure even when the
					// payment fields are also present.
					if(!AppUtils.isEmpty(errDes)) {
						finishWithCode("A005");
						return;
					}
					if(json.has("retcode")) {
						finishWithCode("A005");
						return;
					}
					// getString throws JSONException on any missing field, which lands in the
					// catch and ends with A005.
					PayReq req = new PayReq();
					req.appId = json.getString("appid");
					req.partnerId = json.getString("partnerid");
					req.prepayId = json.getString("prepayid");
					req.nonceStr = json.getString("noncestr");
					req.timeStamp = json.getString("timestamp");
					req.packageValue = json.getString("package");
					req.sign = json.getString("sign");
					// Removing before re-sending keeps a single delayed message 0 pending, due 20
					// seconds after the WeChat request.
					if(handler.hasMessages(0)) {
						handler.removeMessages(0);
					}
					handler.sendEmptyMessageDelayed(0, 20000L);
					IWXAPI api = WXAPIFactory.createWXAPI(activity, order.getAppId());
					api.registerApp(order.getAppId());
					api.sendReq(req);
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
		SignedParams params = new SignedParams().setMode(SignedParams.MODE_VALUES)
			.put("p0_Cmd", "QueryOrdDetail")
			.put("p1_MerId", order.getMerchantId())
			.put("p2_Order", order.getOrderNo());
		return "http://pay.ijuhepay.com:88/GateWay/ReceiveOrderSelect.aspx?" + params.toQueryString("hmac", params.sign(order.getMerchantKey()));
	}

	@Override
	public void queryResult() {
		HttpUtil.getAsyncWithCharset(order.getQueryUrl(), "GB2312", new HttpUtil.ResultCallback<String>() {
			@Override
			public void onSuccess(String response) {
				String status;
				// A plain substring test: any reply text containing rb_PayStatus=SUCCESS is A001,
				// and anything else, including an empty reply, is A002.
				if(response.contains("rb_PayStatus=SUCCESS")) {
					status = "A001";
				} else {
					status = "A002";
				}
				finishWithCode(status);
			}
			@Override
			public void onError(Exception e) {
				finishWithCode("A007");
			}
		});
	}

}
