/*
 * A WebPayChannel that forces the order's web type to "pub"; the change comes after the superclass
 * constructor, so that constructor still sees the earlier value.
 */
package com.dorvodex.pay.channel;

import android.app.Activity;

import com.dorvodex.pay.PayLauncher.PayCallback;

/**
 * buyouPub 通道：与 pub 相同，经支付服务器的公众号支付页面在微信中完成支付
 */
public class BuyouPubChannel extends WebPayChannel {

	public BuyouPubChannel(Activity activity, PayOrder order, PayCallback callback) {
		super(activity, order, callback);
		order.setWebType("pub");
	}

}
