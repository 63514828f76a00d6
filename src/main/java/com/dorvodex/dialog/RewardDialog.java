/*
 * Runs a tip payment dialog. The amount starts at 8.88 and can be replaced by a random preset or
 * by a typed value. One of four channel buttons then sends it as a "reward" PayOrder. The
 * constructor routes every clickable view to onClick. The amount field is shared by the random
 * pick, the text watcher and startPayment, so whichever wrote it last decides the charge. Channel
 * buttons are shown or hidden from the AppConfig flags.
 */
package com.dorvodex.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.sdk.Analytics;
import com.dorvodex.R;
import com.dorvodex.config.AppConfig;
import com.dorvodex.pay.PayLauncher;
import com.dorvodex.pay.PayManager;
import com.dorvodex.pay.channel.PayOrder;
import com.dorvodex.util.AppUtils;
import com.dorvodex.util.PrefsHelper;

import java.util.Random;

/**
 * 打赏支付窗口
 */
public class RewardDialog extends BaseDialog implements View.OnClickListener {

    private Activity activity;
    /**
     * Pool for the random button, where each of the 28 entries is equally likely.
     */
    private float[] presetAmounts = {3.99F, 5.18F, 5.2F, 5.55F, 5.68F, 5.88F, 6.66F, 6.88F, 8.88F, 9.99F, 11.11F,
            12.12F, 13.14F, 15.88F, 16.88F, 18.88F, 19.99F, 20.13F, 26.88F, 28.88F, 38.88F, 55.88F, 56.88F,
            58.88F, 66.66F, 66.88F, 68.88F, 88.8F};
    private TextView randomText, priceText;
    private RelativeLayout priceLayout;
    private EditText priceEdit;
    private Button submitButton;
    private Random random;
    /**
     * Current tip amount. The constructor, the random button and the text watcher write it, and
     * startPayment raises it to at least 1.
     */
    private float amount;
    private InputMethodManager inputMethodManager;

    private void startPayment(final String payType) {

        Analytics.onEvent("点击", "打赏支付");

        // Anything below 1, including a typed 0 or -5, is charged as 1.0, and the field keeps 1.0
        // afterwards.
        if (amount < 1.0F) {
            amount = 1.0F;
        }
        final PayOrder order = new PayOrder();
        order.setProductName("打赏");
        order.setAmount(amount);
        order.setPayType(payType);
        order.setProductCode("reward");
        PayLauncher.startPayment(activity, order, new PayLauncher.PayCallback() {
            @Override
            public void onPayResult(String returnCode, String message) {
                // A success shows a thank-you toast, reports the payment and closes the dialog,
                // and nothing is unlocked.
                if (returnCode.equals("A001")) {
                    PrefsHelper.removePref(activity, "queryUrl");
                    Toast.makeText(activity, "非常感谢您的打赏！", Toast.LENGTH_SHORT).show();
                    Analytics.reportPayment(order.getOrderNo(), order.getPayType(), true, order.getProductCode(), order.getAmount(), order.getPlatform());
                    dismissIfShowing();
                } else if (returnCode.equals("A005") || returnCode.equals("A006")) {
                    // "A005" and "A006" leave the dialog open. Any other code passes the same
                    // order to PayManager.startPay.
                    PrefsHelper.removePref(activity, "queryUrl");
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                } else {
                    PayManager.getInstance().startPay(order);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // price_btn toggles manual entry, random_tv picks a preset, the four channel buttons pay,
        // and any other view returns at once. payType stays null for the first two, so they fall
        // through to hide the entry row and the keyboard.
        int id = view.getId();
        String payType = null;
        if (id == R.id.price_btn) {
            // Clearing the field fires onTextChanged with empty text, which returns early, so
            // amount keeps its last typed or picked value.
            priceEdit.setText("");
            // The first press opens the entry row and keyboard and returns. A press while the row
            // is open falls through and closes it, leaving amount at what was typed.
            if (priceLayout.getVisibility() != View.VISIBLE) {
                priceLayout.setVisibility(View.VISIBLE);
                priceEdit.requestFocus();
                inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                return;
            }
        } else if (id == R.id.random_tv) {
            // For example, index 8 gives 8.88, the same as the default.
            amount = presetAmounts[random.nextInt(presetAmounts.length)];
            priceText.setText("" + amount);
        } else if (id == R.id.union_btn) {
            payType = "Unionpay";
        } else if (id == R.id.qq_btn) {
            payType = "QQpay";
        } else if (id == R.id.alipay_btn) {
            payType = "alipay";
        } else if (id == R.id.wx_btn) {
            payType = "weixin";
        } else {
            return;
        }
        if (payType != null) {
            startPayment(payType);
            return;
        }
        priceLayout.setVisibility(View.GONE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public RewardDialog(Activity activity) {
        super(activity, R.layout.dialog_reward);
        this.activity = activity;
        submitButton = (Button) findViewById(R.id.price_btn);
        submitButton.setOnClickListener(this);
        randomText = (TextView) findViewById(R.id.random_tv);
        randomText.setOnClickListener(this);
        // Default tip, shown before any input.
        amount = 8.88F;
        priceText = (TextView) findViewById(R.id.price_tv);
        priceText.setText("" + amount);
        priceText.setOnClickListener(this);
        priceLayout = (RelativeLayout) findViewById(R.id.price_rel);
        priceLayout.setOnClickListener(this);
        priceEdit = (EditText) findViewById(R.id.price_et);
        priceEdit.setOnClickListener(this);
        priceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Empty text leaves amount unchanged.
                if (AppUtils.isEmpty(charSequence)) {
                    return;
                }
                try {
                    // Typing "12.5" sets amount to 12.5 and mirrors it in priceText right away.
                    amount = Float.parseFloat(charSequence.toString());
                } catch (NumberFormatException e) {
                    return;    // a lone "." or "-" is no amount yet
                }
                priceText.setText("" + amount);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        Button wxPayButton = (Button) findViewById(R.id.wx_btn);
        wxPayButton.setOnClickListener(this);
        Button alipayButton = (Button) findViewById(R.id.alipay_btn);
        alipayButton.setOnClickListener(this);
        Button qqPayButton = (Button) findViewById(R.id.qq_btn);
        qqPayButton.setOnClickListener(this);
        Button unionPayButton = (Button) findViewById(R.id.union_btn);
        unionPayButton.setOnClickListener(this);
        // 根据配置显示或隐藏
        unionPayButton.setVisibility(AppConfig.getInstance(activity).isUnionPayEnabled() ? View.VISIBLE : View.GONE);
        // Each channel button is visible only when its AppConfig flag is on. Its click listener
        // stays attached either way.
        qqPayButton.setVisibility(AppConfig.getInstance(activity).isQqPayEnabled() ? View.VISIBLE : View.GONE);
        alipayButton.setVisibility(AppConfig.getInstance(activity).isAlipayEnabled() ? View.VISIBLE : View.GONE);
        wxPayButton.setVisibility(AppConfig.getInstance(activity).isWeixinPayEnabled() ? View.VISIBLE : View.GONE);
        // Used by onClick to show and hide the keyboard around the entry row.
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        random = new Random();
    }
}
