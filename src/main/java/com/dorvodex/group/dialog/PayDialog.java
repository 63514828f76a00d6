/*
 * Bottom-sheet dialog for topping up the balance: the user picks one of six prices and one of
 * three payment channels, and pay() launches a PayOrder for the resulting amount. Both selectors
 * feed updateSelection, which keeps selectedPrice, payChannel and payAmount current for pay() and
 * updateBalance. Selector indexes carry meaning: price indexes 0 to 5 follow the order views are
 * added in initViews, matching the cases in updateSelection and pay. Channel indexes 0 to 2 are
 * Alipay, QQ and WeChat. A successful payment credits the local balance and reports the amount to
 * update_memberBalance.
 */
package com.dorvodex.group.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.sdk.Analytics;
import com.dorvodex.R;
import com.dorvodex.config.AppConfig;
import com.dorvodex.dialog.BaseDialog;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.group.model.ViewSelector;
import com.dorvodex.pay.PayLauncher;
import com.dorvodex.pay.PayManager;
import com.dorvodex.pay.channel.PayOrder;
import com.dorvodex.util.HttpUtil;
import com.dorvodex.util.PrefsHelper;
import com.dorvodex.util.SignBuilder;

public class PayDialog extends BaseDialog {
	private Activity activity;
	private float selectedPrice;
	private float payAmount;
	private String payChannel;
	private ViewSelector payOptionGroup, channelGroup;

	public PayDialog(Activity activity) {
		super(activity, R.layout.dialog_group_pay);
		this.activity = activity;
		setWidth(LayoutParams.MATCH_PARENT);
		setWindowGravity(Gravity.BOTTOM);
		setAnimations(R.anim.slide_up, R.anim.slide_down);
		initViews();
	}
	
	// discount is given in tenths (8 means 80%); the result is rounded to 0.1
	private float calcDiscount(float price, float discount) {
		// E.g. price 20 at discount 8.5 gives 170 + 0.5 = 170.5, truncated to 170 and returned as
		// 17.0; price 10 at 7.5 gives 75.5, then 75, then 7.5.
		int result = (int) (price * discount + 0.5);
		return result / 10.0f;
	}
	
	private void updateBalance(String orderno) {
		// The local balance is credited before the request is sent, and neither reply changes it.
		UserInfo.getInstance().addMoney(payAmount);
		SignBuilder signUpdate = new SignBuilder();
		signUpdate.put("uid", UserInfo.getInstance().getUserId())
				.put("face", UserInfo.getInstance().getFace())
				.put("nickname", UserInfo.getInstance().getNickname())
				.put("name", "充值")
				.put("money", payAmount + "")
				.put("orderno", orderno);
		HttpUtil.getAsync("http://service.example/cgi/api.ashx/update_memberBalance?"
				+ signUpdate.buildQuery("sign", signUpdate.sign()),
				new HttpUtil.ResultCallback<String>() {

					@Override
					public void onError(Exception e) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(activity, "网络异常！", Toast.LENGTH_SHORT).show();
							}
						});
					}

					@Override
					public void onSuccess(String response) {
					}

				});
	}

	private void initViews() {
		// Matches the first price option, index 0.
		selectedPrice = 10;
		((TextView) findViewById(R.id.sum_tv)).setText("账户余额(元)："
				+ UserInfo.getInstance().getMoney());
		payOptionGroup = new ViewSelector();
		// The order of these calls fixes each price's index: 10, 20, 50, 100, 200 and 500 are
		// indexes 0 through 5 in updateSelection and pay.
		payOptionGroup.addViewFromDialog(this, R.id.price10_tv);
		payOptionGroup.addViewFromDialog(this, R.id.price20_tv);
		payOptionGroup.addViewFromDialog(this, R.id.price50_tv);
		payOptionGroup.addViewFromDialog(this, R.id.price100_tv);
		payOptionGroup.addViewFromDialog(this, R.id.price200_tv);
		payOptionGroup.addViewFromDialog(this, R.id.price500_tv);
		payOptionGroup.setOnSelectListener(new ViewSelector.OnSelectListener() {
			
			@Override
			public void onSelect(View view, int viewIndex) {
				if (viewIndex == payOptionGroup.getSelectedIndex()) {
					return;
				}
				// A new price keeps the current channel, so the discount is recomputed for that
				// same channel.
				updateSelection(viewIndex, channelGroup.getSelectedIndex());
			}
		});
		
		channelGroup = new ViewSelector();
		// Disabled channels are hidden but stay in the selector, so indexes 0, 1 and 2 remain
		// Alipay, QQ and WeChat as updateSelection expects.
		channelGroup.addViewFromDialog(this, R.id.alipay_rel);
		if (!AppConfig.getInstance(activity).isAlipayEnabled()) {
			channelGroup.getView(0).setVisibility(View.GONE);
		}
		channelGroup.addViewFromDialog(this, R.id.qq_rel);
		if (!AppConfig.getInstance(activity).isQqPayEnabled()) {
			channelGroup.getView(1).setVisibility(View.GONE);
		}
		channelGroup.addViewFromDialog(this, R.id.wx_rel);
		if (!AppConfig.getInstance(activity).isWeixinPayEnabled()) {
			channelGroup.getView(2).setVisibility(View.GONE);
		}
		channelGroup.setOnSelectListener(new ViewSelector.OnSelectListener() {
			
			@Override
			public void onSelect(View view, int viewIndex) {
				if (viewIndex == channelGroup.getSelectedIndex()) {
					return;
				}
				selectChannel(viewIndex);
			}
		});
		
		// Both selectors exist before either selection is made, because the price listener reads
		// channelGroup.getSelectedIndex().
		payOptionGroup.selectFirstVisible();
		channelGroup.selectFirstVisible();
		
		// A promotion label appears only for rates strictly between 5 and 10, the same range in
		// which updateSelection applies a discount.
		if(AppConfig.getInstance(activity).getQqRate() > 5 && AppConfig.getInstance(activity).getQqRate()< 10){
			((TextView) findViewById(R.id.qq_event_tv)).setText("（限时"+AppConfig.getInstance(activity).getQqRate()+"折）");
		}
		if(AppConfig.getInstance(activity).getAlipayRate() > 5 && AppConfig.getInstance(activity).getAlipayRate()< 10){
			((TextView) findViewById(R.id.alipay_event_tv)).setText("（限时"+AppConfig.getInstance(activity).getAlipayRate()+"折）");
		}
		if(AppConfig.getInstance(activity).getWeixinRate() > 5 && AppConfig.getInstance(activity).getWeixinRate()< 10){
			((TextView) findViewById(R.id.wx_event_tv)).setText("（限时"+AppConfig.getInstance(activity).getWeixinRate()+"折）");
		}
		
		findViewById(R.id.pay_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pay();
			}
		});
	}
	
	private void updateSelection(int payOptionIndex, int channelIndex) {
		// Index -1, passed by selectChannel, reaches default and keeps the current selectedPrice.
		switch (payOptionIndex) {			
		case 0:
			selectedPrice = 10;
			break;
			
		case 1:
			selectedPrice = 20;
			break;
			
		case 2:
			selectedPrice = 50;
			break;
			
		case 3:
			selectedPrice = 100;
			break;

		case 4:
			selectedPrice = 200;
			break;
			
		case 5:
			selectedPrice = 500;
			break;

		default:
			break;
		}
		
		float discount = 0;
		// An index outside 0 to 2 leaves payChannel unchanged and discount at 0, so the full price
		// is charged.
		switch (channelIndex) {	
		case 0:
			payChannel = "alipay";
			discount = AppConfig.getInstance(activity).getAlipayRate();
			break;
			
		case 1:
			payChannel = "QQpay";
			discount = AppConfig.getInstance(activity).getQqRate();
			break;

		case 2:
			payChannel = "weixin";
			discount = AppConfig.getInstance(activity).getWeixinRate();
		}
		
		// E.g. price 50 with an Alipay rate of 9 gives 45.0, while a rate of 5, 10 or 0 leaves 50.
		payAmount = (discount > 5 && discount < 10) ? calcDiscount(selectedPrice, discount) : selectedPrice;
	}

	private void pay() {
		// This only records the chosen price for analytics; the charged amount comes from
		// payAmount.
		switch (payOptionGroup.getSelectedIndex()) {			
			case 0:
				Analytics.onEvent("点击", "红包群支付10");
				break;
				
			case 1:
				Analytics.onEvent("点击", "红包群支付20");
				break;
				
			case 2:
				Analytics.onEvent("点击", "红包群支付50");
				break;
				
			case 3:
				Analytics.onEvent("点击", "红包群支付100");
				break;

			case 4:
				Analytics.onEvent("点击", "红包群支付200");
				break;
				
			case 5:
				Analytics.onEvent("点击", "红包群支付500");
				break;

			default:
				break;
			}

		// order is final so the callback can read its order number, type and amount once the
		// payment returns.
		final PayOrder order = new PayOrder();
		order.setProductName("红包群");
		order.setAmount(payAmount);
		order.setPayType(payChannel);
		order.setProductCode("hbgroup");

		PayLauncher.startPayment(activity, order, new PayLauncher.PayCallback() {
			
			@Override
			public void onPayResult(String msgCode, String msg) {
				// A001 clears the stored queryUrl, credits the balance, reports the payment and
				// closes the dialog. A005 and A006 only clear queryUrl and show msg, leaving the
				// dialog open. Any other code hands the same order to PayManager.startPay.
				if (msgCode.equals("A001")) {
					PrefsHelper.removePref(activity, "queryUrl");
					Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
					updateBalance(order.getOrderNo());
					Analytics.reportPayment(order.getPayType(), order.getOrderNo(), true, order.getProductCode(), order.getAmount(), order.getPlatform());
					dismissIfShowing();
				} else if (msgCode.equals("A005") || msgCode.equals("A006")){
					PrefsHelper.removePref(activity, "queryUrl");
					Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
				} else {
					PayManager.getInstance().startPay(order);
				}
			}
		});
	}
	
	private void selectChannel(int index) {
		// -1 matches no price case, so only the channel, discount and payAmount change.
		updateSelection(-1, index);
	}

}
