/*
 * Starts a payment for a PayOrder. It first asks whether to drop an unconfirmed earlier order,
 * blocks overlapping payments with the shared isPaying flag and checks that the client app for the
 * pay type is installed. It then fetches a remote JSON channel table and picks one entry per pay
 * type by comparing a random roll against each entry's "random" weight. The chosen entry's
 * platform and merchant fields are copied onto the order before PayActivity is started. The static
 * progressDialog and isPaying are shared with PayChannel, which dismisses the dialog and clears
 * the flag when a result is reported.
 */
package com.dorvodex.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.config.AppConfig;
import com.dorvodex.pay.channel.PayOrder;
import com.dorvodex.util.AppUtils;
import com.dorvodex.util.HttpUtil;
import com.dorvodex.util.HttpUtil.ResultCallback;
import com.dorvodex.util.PrefsHelper;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayLauncher {

	/**
	 * Shown here before the network fetch and updated or dismissed later by PayChannel, so it must
	 * stay static and reachable from there.
	 */
	public static ProgressDialog progressDialog;
	/**
	 * Set true once a payment begins; cleared on the early failure exits here and by
	 * PayChannel.finishWithCode, and any startPayment call made while it is true does nothing.
	 */
	public static boolean isPaying =false;
	private static String defaultConfig = "{\n"
			+ "    \"alipay\": [\n"
			+ "        {\n"
			+ "            \"platform\": \"beifubao\",\n"
			+ "            \"random\": 0,\n"
			+ "            \"versionCode\": 159,\n"
			+ "            \"appid\": \"YOUR_APP_ID\",\n"
			+ "            \"mch\": \"YOUR_MCH_ID\",\n"
			+ "            \"sign\": \"YOUR_SIGN\"\n"
			+ "        }\n"
			+ "    ],\n"
			+ "    \"public\": [\n"
			+ "        {\n"
			+ "            \"platform\": \"wap\",\n"
			+ "            \"app\": \"all\",\n"
			+ "            \"random\": 100,\n"
			+ "            \"versionCode\": 162,\n"
			+ "            \"appid\": \"YOUR_APP_ID\",\n"
			+ "            \"mch\": \"YOUR_MCH_ID\",\n"
			+ "            \"sign\": \"YOUR_SIGN\"\n"
			+ "        },\n"
			+ "        {\n"
			+ "            \"platform\": \"gzh\",\n"
			+ "            \"app\": \"all\",\n"
			+ "            \"random\": 100,\n"
			+ "            \"versionCode\": 181,\n"
			+ "            \"appid\": \"YOUR_APP_ID\",\n"
			+ "            \"mch\": \"YOUR_MCH_ID\",\n"
			+ "            \"sign\": \"YOUR_SIGN\"\n"
			+ "        },\n"
			+ "        {\n"
			+ "            \"platform\": \"xiaoxiaobeiPub\",\n"
			+ "            \"app\": \"wxqhbsq\",\n"
			+ "            \"random\": 0,\n"
			+ "            \"versionCode\": 167,\n"
			+ "            \"appid\": \"YOUR_APP_ID\",\n"
			+ "            \"mch\": \"YOUR_MCH_ID\",\n"
			+ "            \"sign\": \"YOUR_SIGN\"\n"
			+ "        },\n"
			+ "        {\n"
			+ "            \"platform\": \"pub\",\n"
			+ "            \"app\": \"\",\n"
			+ "            \"random\": 0,\n"
			+ "            \"versionCode\": 162,\n"
			+ "            \"appid\": \"YOUR_APP_ID\",\n"
			+ "            \"mch\": \"YOUR_MCH_ID\",\n"
			+ "            \"sign\": \"YOUR_SIGN\"\n"
			+ "        },\n"
			+ "        {\n"
			+ "            \"platform\": \"intentPub\",\n"
			+ "            \"app\": \"wxqhbsq|wxhbwskzq|wxhbml\",\n"
			+ "            \"random\": 0,\n"
			+ "            \"versionCode\": 162,\n"
			+ "            \"appid\": \"YOUR_APP_ID\",\n"
			+ "            \"mch\": \"YOUR_MCH_ID\",\n"
			+ "            \"sign\": \"YOUR_SIGN\"\n"
			+ "        },\n"
			+ "        {\n"
			+ "            \"platform\": \"qr\",\n"
			+ "            \"app\": \"wxqhbsq|hbdxwgzbq\",\n"
			+ "            \"random\": 0,\n"
			+ "            \"versionCode\": 169,\n"
			+ "            \"appid\": \"YOUR_APP_ID\",\n"
			+ "            \"mch\": \"YOUR_MCH_ID\",\n"
			+ "            \"sign\": \"YOUR_SIGN\"\n"
			+ "        },\n"
			+ "        {\n"
			+ "            \"platform\": \"beifubaoQR\",\n"
			+ "            \"app\": \"all\",\n"
			+ "            \"random\": 0,\n"
			+ "            \"versionCode\": 168,\n"
			+ "            \"appid\": \"YOUR_APP_ID\",\n"
			+ "            \"mch\": \"YOUR_MCH_ID\",\n"
			+ "            \"sign\": \"YOUR_SIGN\"\n"
			+ "        },\n"
			+ "        {\n"
			+ "            \"platform\": \"showWap\",\n"
			+ "            \"app\": \"all\",\n"
			+ "            \"random\": 0,\n"
			+ "            \"versionCode\": 171,\n"
			+ "            \"appid\": \"YOUR_APP_ID\",\n"
			+ "            \"mch\": \"YOUR_MCH_ID\",\n"
			+ "            \"sign\": \"YOUR_SIGN\"\n"
			+ "        }\n"
			+ "    ]\n"
			+ "}";

	/**
	 * Receives a result code such as "A001" together with a readable message from
	 * PayChannel.finishWithCode.
	 */
	public interface PayCallback
	{
		void onPayResult(String code, String message);
	}

	/**
	 * 开始支付流程
	 *@param activity UI Activity
	 *@param order 完整填写的支付订单
	 *@param callback 支付结果回调
	 * */
	public static void startPayment(final Activity activity, final PayOrder order, final PayCallback callback)
	{
		// The unfinished-order check runs before the isPaying guard, so the dialog can appear even
		// while a payment is running; choosing to continue re-enters this method.
		if(showUnfinishedOrderDialog(activity, order, callback))
			return;
		if(isPaying)
			return;

		// Set before the install checks, so every early return below has to reset it and dismiss
		// the dialog.
		isPaying = true;
		progressDialog = ProgressDialog.show(activity, null, "正在获取预支付订单...");
		//检查客户端必要的应用是否安装
		if(order.getPayType().equals("alipay")){
            if (!AppUtils.isAppInstalled(activity, "com.eg.android.AlipayGphone")) {
                progressDialog.dismiss();
                isPaying = false;
       			Toast.makeText(activity, "您的手机未安装支付宝,无法完成支付！", Toast.LENGTH_SHORT).show();
       			return;
            }
        }else if (order.getPayType().equals("weixin")){
            if (!AppUtils.isAppInstalled(activity, "com.tencent.mm")){
                progressDialog.dismiss();
                isPaying = false;
                Toast.makeText(activity, "您的手机未安装微信,无法完成支付！", Toast.LENGTH_SHORT).show();
                return;
            }
        }else if (order.getPayType().equals("QQpay")){
            if (!AppUtils.isAppInstalled(activity, "com.tencent.mobileqq")){
                progressDialog.dismiss();
                isPaying = false;
                Toast.makeText(activity, "您的手机未安装QQ,无法完成支付！", Toast.LENGTH_SHORT).show();
                return;
            }
        }

		//请求支付配置数据
        String jsonUrl = AppConfig.getInstance(activity).isOfficialChannel() ? "http://config.example/open/qhb.pay3.json" :  "http://download.example:25507/qhb_site.example/gg/qhb/json/qhb.pay.json";
		// A parse failure or network error does not block payment; PayActivity is still started
		// with whatever the order already holds.
		HttpUtil.getAsync(jsonUrl, new ResultCallback<String>() {

			@Override
			public void onSuccess(String result) {
				try {
					// A roll in 0..99 shared by every lookup for this order, so the primary and
					// fallback tables are compared against the same number.
					int rn=new Random().nextInt(100);
					JSONObject root = new JSONObject(result);
					//获取支付配置
					if(order.getPayType().equals("alipay"))
					{
						JSONArray alipayConfig = root.optJSONArray("alipay");
						order.setAlipayMode(selectConfigEntry(activity, order, alipayConfig, rn));
					}else if(order.getPayType().equals("weixin")){
						// WeChat entries are looked up under the app's own appkey string resource;
						// if none matches, the shared "public" table is tried with the same roll.
						JSONArray weixinConfig = root.optJSONArray(activity.getString(R.string.appkey));
						order.setWeixinMode(selectConfigEntry(activity, order, weixinConfig, rn));
						if(!order.isWeixinMode())
						{
							JSONArray weixinPubConfig = root.optJSONArray("public");
							order.setPublicMode(selectConfigEntry(activity, order, weixinPubConfig, rn));
						}
					}else if(order.getPayType().equals("Unionpay")){
                        JSONArray unionConfig = root.optJSONArray("union");
                        order.setUnionMode(selectConfigEntry(activity, order, unionConfig, rn));
                    }else if (order.getPayType().equals("QQpay")){
						JSONArray qqConfig = root.optJSONArray("qq");
						order.setQqMode(selectConfigEntry(activity, order, qqConfig, rn));
					}

					// A mode flag can be true while the platform is still null when
					// selectConfigEntry returned early on a "random" of -1; that case is reported
					// as maintenance instead of opening the pay screen.
					if ((order.isUnionMode() || order.isQqMode() || order.isAlipayMode() || order.isWeixinMode() || order.isPublicMode()) && order.getPlatform() == null) {
						// The toast and dialog dismissal go through runOnUiThread because this
						// callback's thread is not assumed to be the UI thread.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(activity, "系统维护中，请使用其他支付方式！", Toast.LENGTH_SHORT).show();
								isPaying = false;
								if (progressDialog != null)
									progressDialog.dismiss();
							}
						});
						return;
					}
					PayActivity.start(activity, order, callback);
				} catch (JSONException e) {

					e.printStackTrace();
					PayActivity.start(activity, order, callback);
				}
			}

			@Override
			public void onError(Exception e) {
				//网络异常也进入支付界面
				PayActivity.start(activity, order, callback);
			}
		});
	}

	/**
	 * Returns true and shows a non-cancelable dialog when a "queryUrl" preference is stored.
	 * "Cancel" only closes the dialog and leaves the stored order and isPaying unchanged.
	 * "Continue" stops polling, clears "queryUrl" and "orderTime", then calls startPayment again,
	 * which now passes this check.
	 */
	private static boolean showUnfinishedOrderDialog(final Activity activity, final PayOrder order, final PayCallback callback)
	{
		Object queryUrl = PrefsHelper.getPref(activity, "queryUrl", 1);
		if(queryUrl == null)
			return false;
		new AlertDialog.Builder(activity).setCancelable(false).setTitle("支付提示").setMessage("您上笔订单支付结果未确认\n是否继续此次支付？")
		.setNegativeButton("取消支付", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setPositiveButton("继续支付", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				PayManager.getInstance().cancelPolling();
				PrefsHelper.removePref(activity, "queryUrl");
				PrefsHelper.removePref(activity, "orderTime");
				startPayment(activity, order, callback);
			}
		}).create().show();
		return true;
	}

	/**
	 * Chooses an entry from the table and copies its credentials onto the order, returning whether
	 * one matched; a null table yields false. An entry is skipped when the roll is at least its
	 * weight, when its weight is not below the last matched weight, when its version is newer than
	 * the app, or, outside alipay, when its "app" field names neither "all" nor this appkey. For
	 * example, with weights 30 then 100: a roll of 20 picks 30 and then skips 100, while a roll of
	 * 50 skips 30 and picks 100.
	 */
	private static boolean selectConfigEntry(Activity activity, PayOrder order,
			JSONArray config, int rn) throws JSONException {
		if(config == null)
			return false;

		String appkey=activity.getString(R.string.appkey);
		// Starts above the largest usable weight of 100, so the first passing entry always
		// matches; each later match must have a strictly smaller weight.
		int minRandom = 101;
		boolean matched = false;
		for(int i = 0; i < config.length(); i++)
		{
			JSONObject entry = config.getJSONObject(i);
			String appName=entry.optString("app");
			int random =entry.getInt("random");
			int version=entry.getInt("versionCode");
			int appVersion=AppUtils.getVersionCode(activity);
			// A weight of -1 ends the search at once and reports a match without copying any
			// fields onto the order.
			if(random == -1)
				return true;
			// A weight of 0 can never be chosen because the roll is always at least 0.
			if(rn >= random || random >= minRandom || (!order.getPayType().equals("alipay") && !appName.contains("all") && !appName.contains(appkey))|| appVersion<version)
				continue;

			order.setPlatform(entry.getString("platform"));
			order.setAppId(entry.getString("appid"));
			order.setMerchantId(entry.getString("mch"));
			order.setMerchantKey(entry.getString("sign"));
			order.setKey(entry.optString("key"));
			order.setVector(entry.optString("vector"));

			minRandom = random;
			matched = true;
			// A weight of 100 passes every roll, so once it matches no later entry could have won;
			// the loop stops there.
			if(random == 100)
				break;
		}
		return matched;
	}

}
