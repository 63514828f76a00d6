/*
 * Lets the user request an Alipay withdrawal from the balance held in the UserInfo singleton.
 * onCreate fixes the per-request cap, fills the form from the stored account details and wires the
 * "withdraw all" and commit views to onClick. submit validates the form and shows a non-cancelable
 * progress dialog. When the account or name differ from the stored ones, it first posts them to
 * user_alipay, and then it calls submitWithdraw. The dialog is dismissed by networkFailed or by
 * the withdrawal reply handler, which lowers the local balance and count only on a code 200 reply.
 */
package com.dorvodex.group.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.group.model.MoneyInputLimiter;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.AppUtils;
import com.dorvodex.util.HttpUtil;
import com.dorvodex.util.SignBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class ZfbActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * amount is set by submit and read later by submitWithdraw and its reply handler, so it must
	 * hold the parsed value before either request starts.
	 */
	float amount, withdrawable;
	EditText accountEdit, nameEdit, amountEdit;
	ProgressDialog progressDialog;
	TextView withdrawAllView, countView, commitButton;

	// either request of a withdrawal that can't reach the server ends it
	private final Runnable networkFailed = new Runnable() {

		@Override
		public void run() {
			// Posted through runOnUiThread from the HTTP callbacks, because dismissing the dialog
			// and showing a toast have to run on the UI thread.
			progressDialog.dismiss();
			Toast.makeText(ZfbActivity.this, "网络异常，提交失败！",
					Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zfb);
		// at most 50 can be withdrawn at once
		withdrawable = UserInfo.getInstance().getMoney() > 50 ? 50 : UserInfo.getInstance().getMoney();
		initViews();
		bindListeners();
	}

	private void initViews() {
		accountEdit = (EditText) findViewById(R.id.zfb_count_ed);
		if (!AppUtils.isEmpty(UserInfo.getInstance().getAlipayAccount())) {
			accountEdit.setText(UserInfo.getInstance().getAlipayAccount());
		}
		nameEdit = (EditText) findViewById(R.id.zfb_name_ed);
		if (!AppUtils.isEmpty(UserInfo.getInstance().getAlipayName())) {
			nameEdit.setText(UserInfo.getInstance().getAlipayName());
		}
		amountEdit = (EditText) findViewById(R.id.hint_jine_tv);
		amountEdit.setHint("本次可转"+withdrawable+"元");
		withdrawAllView = (TextView) findViewById(R.id.all_tixian_tv);
		countView = (TextView) findViewById(R.id.hint_cishu_tv);
		// This is the number of withdrawals left; submit refuses at 0, and the success handler
		// lowers it by one.
		countView.setText(UserInfo.getInstance().getCount() + "");
		commitButton = (TextView) findViewById(R.id.zfb_commit_btn);
	}

	private void bindListeners() {
		MoneyInputLimiter.limitMoney(amountEdit, withdrawable);
		withdrawAllView.setOnClickListener(this);
		commitButton.setOnClickListener(this);
	}

	private void submit() {
		// Each check that fails shows a toast and returns before any dialog or request, so the
		// progress dialog only appears for a form that passed them all.
		if (UserInfo.getInstance().getCount() == 0) {
			Toast.makeText(this, "您今日可提现次数已达上限，请明日再提现！", Toast.LENGTH_SHORT).show();
			return;
		}
		final String account = accountEdit.getText().toString();
		if (AppUtils.isEmpty(account)) {
			Toast.makeText(this, "请输入您的支付宝账号！", Toast.LENGTH_SHORT).show();
			return;
		}
		final String name = nameEdit.getText().toString();
		if (AppUtils.isEmpty(name)) {
			Toast.makeText(this, "请输入您的支付宝真实姓名！", Toast.LENGTH_SHORT).show();
			return;
		}
		if (AppUtils.isEmpty(amountEdit.getText().toString())) {
			Toast.makeText(this, "请输入您的提现金额！", Toast.LENGTH_SHORT).show();
			return;
		}
		amount = Float.parseFloat(amountEdit.getText().toString());
		// E.g. 2.5 is refused here while 3 passes.
		if (amount < 3) {
			Toast.makeText(this, "您输入的提现金额少于3元！", Toast.LENGTH_SHORT).show();
			return;
		}
		// Shown before either request; every later path ends in progressDialog.dismiss(), through
		// networkFailed or the withdrawal reply handler.
		progressDialog = ProgressDialog.show(this, null, "正在申请提现中...");
		progressDialog.setCancelable(false);
		// An unchanged account and name skip the user_alipay request.
		if (account.equals(UserInfo.getInstance().getAlipayAccount()) 
				&& name.equals(UserInfo.getInstance().getAlipayName())) {
			submitWithdraw();
			return;
		}
		// update alipay account info
		UserInfo.getInstance().setAlipayAccount(account);
		UserInfo.getInstance().setAlipayName(name);
		SignBuilder signAlipay = new SignBuilder();
		signAlipay.put("userid", UserInfo.getInstance().getUserId())
				.put("alipay_login", UserInfo.getInstance().getAlipayAccount())
				.put("alipay_name", UserInfo.getInstance().getAlipayName());
		// The reply body is not examined, so any completed request moves on to submitWithdraw.
		HttpUtil.postAsync("http://service.example/cgi/api.ashx/user_alipay",
				signAlipay.buildQuery("sign", signAlipay.sign()), new HttpUtil.ResultCallback<String>() {

					@Override
					public void onSuccess(String response) {
						submitWithdraw();
					}

					@Override
					public void onError(Exception e) {
						runOnUiThread(networkFailed);
					}

				});
	}

	private void submitWithdraw() {
		SignBuilder signWithdraw = new SignBuilder();
		// money is the float as text, so 10 is sent as "10.0"; buildQuery appends the value from
		// signWithdraw.sign() under "sign".
		signWithdraw.put("userid", UserInfo.getInstance().getUserId())
				.put("face", UserInfo.getInstance().getFace())
				.put("nickname", UserInfo.getInstance().getNickname())
				.put("money", amount + "")
				.put("orderno", AppUtils.createOrderNo(this))
				.put("TiXianType", "alipay")
				.put("alipay_login", UserInfo.getInstance().getAlipayAccount())
				.put("alipay_name", UserInfo.getInstance().getAlipayName())
				.put("wx_qrcode", "");
		HttpUtil.getAsync("http://service.example/cgi/api.ashx/insert_userTiXian?"
				+ signWithdraw.buildQuery("sign", signWithdraw.sign()),
				new HttpUtil.ResultCallback<String>() {

					@Override
					public void onError(Exception e) {
						runOnUiThread(networkFailed);
					}

					@Override
					public void onSuccess(final String response) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								progressDialog.dismiss();
								if (!accepted(response)) {
									Toast.makeText(ZfbActivity.this, "数据异常，提交失败！", Toast.LENGTH_SHORT).show();
									return;
								}
								Toast.makeText(ZfbActivity.this, "您的提现申请已提交，请耐心等待到账！",
										Toast.LENGTH_LONG).show();
								// Local state changes only after an accepted reply; e.g. a balance
								// of 30 and a count of 3 become 20 and 2 after withdrawing 10.
								UserInfo.getInstance().addMoney(-amount);
								UserInfo.getInstance().setCount(UserInfo.getInstance().getCount() - 1);
								countView.setText(UserInfo.getInstance().getCount() + "");
							}
						});
					}

				});
	}

	// the server answers code 200 when it has taken the withdrawal
	private static boolean accepted(String response) {
		try {
			// A body that isn't JSON, has no code, or has a non-numeric code throws JSONException
			// and counts as rejected.
			return new JSONObject(response).getInt("code") == 200;
		} catch (JSONException e) {
			return false;
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.all_tixian_tv) {
			// Writes the cap as float text, e.g. "50.0", which submit parses back.
			amountEdit.setText(withdrawable+"");
		} else if (id == R.id.zfb_commit_btn) {
			submit();
		}
	}

}
