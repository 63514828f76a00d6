/*
 * Shows a purchase dialog for one PayItem, lets the user pick a payment channel, and turns that
 * choice into a PayOrder passed to PayLauncher. initViews runs once from the constructor. It
 * subtracts the item's discount from the list price, fills the labels, wires the four channel rows
 * as a radio group and selects a default channel from AppConfig. Each channel selection calls
 * updatePriceText and sets payType, and the pay button reads those two fields when it builds the
 * order. The payment callback looks at the return code and then unlocks the function, only shows
 * the message, or hands the order to PayManager.
 */
package com.dorvodex.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.sdk.Analytics;
import com.dorvodex.R;
import com.dorvodex.config.AppConfig;
import com.dorvodex.config.PayItem;
import com.dorvodex.pay.PayLauncher;
import com.dorvodex.pay.PayManager;
import com.dorvodex.pay.channel.PayOrder;
import com.dorvodex.util.PrefsHelper;

public class PayDialog2 extends BaseDialog {

    private TextView priceText;
    private PayItem item;
    private Activity activity;
    /**
     * originalPrice starts as the item's list price and, after initViews, holds that price less
     * any item discount. payAmount is what the order charges, and only updatePriceText writes it.
     */
    private float originalPrice, payAmount;
    /**
     * Holds the channel string of the last selected row and is null until some row is selected.
     */
    private String payType;
    private RelativeLayout prePriceLayout;
    private TextView prePriceText;

    /**
     * Rounds to one decimal place, because multiplyRound always divides by 10. For 6.9 it computes
     * (int)(69.0 + 0.5) / 10 = 6.9, and the +0.5 also absorbs float error such as 68.99998.
     */
    private float roundToTenth(float value) {
        return multiplyRound(value, 10.0F);
    }

    /**
     * Computes (value × multiplier) rounded half-up to an integer, then divided by 10. With a rate
     * in tenths, such as 8.5, this gives the price at that fraction: 20 × 8.5 = 170, so the result
     * is 17.0.
     */
    private float multiplyRound(float value, float multiplier) {
        return (int) (value * multiplier + 0.5) / 10.0F;
    }

    /**
     * After any paid function except svip or mystery, offers SVIP through DiscountDialog. The
     * offered discount is half the gap between the configured SVIP price and the amount just paid,
     * rounded to a tenth: SVIP 30 and paid 10 gives (30 − 10) / 2 = 10.0.
     */
    private void showSvipDialog(PayOrder order) {
        if (!order.getProductCode().equals("svip") && !order.getProductCode().equals("mystery")) {
            PayItem svipItem = new PayItem();
            svipItem.setKey("svip");
            svipItem.setTitle("SVIP功能");
            float discount = (AppConfig.getInstance(activity).findFunction("svip").getPrice() - order.getAmount()) / 2.0F;
            svipItem.setDiscount(multiplyRound(discount, 10.0F));
            new DiscountDialog(activity, svipItem, "设置优惠-SVIP").show();
        }
    }

    /**
     * Applies a channel rate to the already discounted price, and only rates strictly between 5
     * and 10 count: 8 turns 20.0 into 16.0 and keeps the list-price row visible. Any other rate,
     * including 0 or 10, charges originalPrice unchanged and hides the list-price row, unless the
     * item has its own discount.
     */
    private void updatePriceText(float rate) {
        if (rate > 5.0F && rate < 10.0F) {
            prePriceLayout.setVisibility(View.VISIBLE);
            payAmount = multiplyRound(originalPrice, rate);
            priceText.setText(payAmount + "元");
        } else {
            if (item.getDiscount() <= 0.0F) {
                prePriceLayout.setVisibility(View.GONE);
            }
            payAmount = originalPrice;
            priceText.setText(payAmount + "元");
        }
    }

    private void initViews() {
        // Read before the discount is applied, so the pre-price row shows the undiscounted list
        // price.
        originalPrice = item.getPrice();
        TextView nameText = (TextView) findViewById(R.id.name_tv);
        nameText.setText(item.getName());
        prePriceLayout = (RelativeLayout) findViewById(R.id.pre_price_rel);
        // The row starts visible, and updatePriceText later hides it when neither a channel offer
        // nor an item discount applies.
        prePriceLayout.setVisibility(View.VISIBLE);
        prePriceText = (TextView) findViewById(R.id.pre_price_tv);
        prePriceText.setText(originalPrice + "元");
        // 抵扣金额处理
        if (item.getDiscount() > 0.0F) {
            // For example, list price 9.9 with discount 3 becomes 6.9, and every channel rate is
            // applied to this reduced value.
            originalPrice = roundToTenth(originalPrice - item.getDiscount());
        }
        priceText = (TextView) findViewById(R.id.price_tv);
        priceText.setText(originalPrice + "元");
        // 优惠活动显示
        if (AppConfig.getInstance(activity).getUnionRate() > 5.0F && AppConfig.getInstance(activity).getUnionRate() < 10.0F) {
            // Each label uses the same open 5-to-10 window as updatePriceText, so a rate tag is
            // shown exactly when selecting that channel lowers the charge.
            TextView unionTv = (TextView) findViewById(R.id.union_event_tv);
            unionTv.setText("（限时" + AppConfig.getInstance(activity).getUnionRate() + "折）");
        }
        if (AppConfig.getInstance(activity).getQqRate() > 5.0F && AppConfig.getInstance(activity).getQqRate() < 10.0F) {
            TextView qqTv = (TextView) findViewById(R.id.qq_event_tv);
            qqTv.setText("（限时" + AppConfig.getInstance(activity).getQqRate() + "折）");
        }
        if (AppConfig.getInstance(activity).getAlipayRate() > 5.0F && AppConfig.getInstance(activity).getAlipayRate() < 10.0F) {
            TextView alipayTv = (TextView) findViewById(R.id.alipay_event_tv);
            alipayTv.setText("（限时" + AppConfig.getInstance(activity).getAlipayRate() + "折）");
        }
        if (AppConfig.getInstance(activity).getWeixinRate() > 5.0F && AppConfig.getInstance(activity).getWeixinRate() < 10.0F) {
            TextView wxTv = (TextView) findViewById(R.id.wx_event_tv);
            wxTv.setText("（限时" + AppConfig.getInstance(activity).getWeixinRate() + "折）");
        }
        // 支付渠道初始化
        final RelativeLayout wxRel = (RelativeLayout) findViewById(R.id.wx_rel);
        final RelativeLayout alipayRel = (RelativeLayout) findViewById(R.id.alipay_rel);
        final RelativeLayout qqRel = (RelativeLayout) findViewById(R.id.qq_rel);
        final RelativeLayout unionRel = (RelativeLayout) findViewById(R.id.union_rel);
        // The four listeners form a radio group by hand. Clicking an unselected row sets payType,
        // reprices, selects that row and clears the other three. Clicking the already selected row
        // does nothing.
        wxRel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!wxRel.isSelected()) {
                    payType = "weixin";
                    updatePriceText(AppConfig.getInstance(activity).getWeixinRate());
                    wxRel.setSelected(true);
                    unionRel.setSelected(false);
                    qqRel.setSelected(false);
                    alipayRel.setSelected(false);
                }
            }
        });
        alipayRel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!alipayRel.isSelected()) {
                    payType = "alipay";
                    updatePriceText(AppConfig.getInstance(activity).getAlipayRate());
                    alipayRel.setSelected(true);
                    unionRel.setSelected(false);
                    qqRel.setSelected(false);
                    wxRel.setSelected(false);
                }
            }
        });
        qqRel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!qqRel.isSelected()) {
                    payType = "QQpay";
                    updatePriceText(AppConfig.getInstance(activity).getQqRate());
                    qqRel.setSelected(true);
                    unionRel.setSelected(false);
                    alipayRel.setSelected(false);
                    wxRel.setSelected(false);
                }
            }
        });
        unionRel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!unionRel.isSelected()) {
                    payType = "Unionpay";
                    updatePriceText(AppConfig.getInstance(activity).getUnionRate());
                    unionRel.setSelected(true);
                    qqRel.setSelected(false);
                    alipayRel.setSelected(false);
                    wxRel.setSelected(false);
                }
            }
        });
        // 根据配置显示可用渠道
        if (AppConfig.getInstance(activity).isAlipayEnabled()) {
            // Default selection goes to alipay first, then union, QQ and weixin. Each later block
            // checks whether an earlier row is already selected, so only the first enabled channel
            // in that order sets payType and the price.
            alipayRel.setVisibility(View.VISIBLE);
            payType = "alipay";
            alipayRel.setSelected(true);
            updatePriceText(AppConfig.getInstance(activity).getAlipayRate());
        } else {
            alipayRel.setVisibility(View.GONE);
        }
        if (AppConfig.getInstance(activity).isUnionPayEnabled()) {
            if (!alipayRel.isSelected()) {
                unionRel.setVisibility(View.VISIBLE);
                payType = "Unionpay";
                unionRel.setSelected(true);
                updatePriceText(AppConfig.getInstance(activity).getUnionRate());
            }
        } else {
            unionRel.setVisibility(View.GONE);
        }
        if (AppConfig.getInstance(activity).isQqPayEnabled()) {
            if (!alipayRel.isSelected() && !unionRel.isSelected()) {
                qqRel.setVisibility(View.VISIBLE);
                payType = "QQpay";
                qqRel.setSelected(true);
                updatePriceText(AppConfig.getInstance(activity).getQqRate());
            }
        } else {
            qqRel.setVisibility(View.GONE);
        }
        if (AppConfig.getInstance(activity).isWeixinPayEnabled()) {
            if (!unionRel.isSelected() && !qqRel.isSelected() && !alipayRel.isSelected()) {
                wxRel.setVisibility(View.VISIBLE);
                payType = "weixin";
                wxRel.setSelected(true);
                updatePriceText(AppConfig.getInstance(activity).getWeixinRate());
            }
        } else {
            wxRel.setVisibility(View.GONE);
        }
        // 支付按钮点击事件
        findViewById(R.id.pay_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs one analytics event for each known item key. Any other key logs nothing and
                // still goes on to payment.
                switch (item.getKey()) {
                    case "best":
                        Analytics.onEvent("点击", "设置-手气最佳支付");
                        break;
                    case "big":
                        Analytics.onEvent("点击", "设置-抢大包支付");
                        break;
                    case "min":
                        Analytics.onEvent("点击", "设置-躲避小包支付");
                        break;
                    case "ad":
                        Analytics.onEvent("点击", "设置-关闭广告支付");
                        break;
                    case "thank":
                        Analytics.onEvent("点击", "设置-自动答谢支付");
                        break;
                    case "svip":
                        Analytics.onEvent("点击", "设置-SVIP支付");
                        break;
                    case "speedup":
                        Analytics.onEvent("点击", "设置-加速抢支付");
                        break;
                    case "disturb":
                        Analytics.onEvent("点击", "设置-智能干扰支付");
                        break;
                    case "unlock":
                        Analytics.onEvent("点击", "设置-熄屏抢支付");
                        break;
                    case "mystery":
                        Analytics.onEvent("点击", "设置-神秘功能支付");
                        break;
                }
                // The order copies payAmount and payType as they are at click time, so the last
                // selected channel and its price are what get charged.
                final PayOrder order = new PayOrder();
                order.setProductName(item.getName());
                order.setAmount(payAmount);
                order.setPayType(payType);
                order.setProductCode(item.getKey());
                PayLauncher.startPayment(activity, order, new PayLauncher.PayCallback() {
                    @Override
                    public void onPayResult(String returnCode, String message) {
                        // Only "A001" unlocks the function through applyFunctionByKey and reports
                        // the payment. It first removes the stored queryUrl preference, then may
                        // open the SVIP offer, and finally closes this dialog.
                        if (returnCode.equals("A001")) {
                            PrefsHelper.removePref(activity, "queryUrl");
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            AppConfig.getInstance(activity).applyFunctionByKey(order.getProductCode(), true);
                            Analytics.reportPayment(order.getOrderNo(), order.getPayType(), true, order.getProductCode(), order.getAmount(), order.getPlatform());
                            showSvipDialog(order);
                            dismissIfShowing();
                        } else if (returnCode.equals("A005") || returnCode.equals("A006")) {
                            // The preference is cleared and the message shown, but nothing is
                            // unlocked and the dialog stays open.
                            PrefsHelper.removePref(activity, "queryUrl");
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        } else {
                            // Every other return code hands the same order to PayManager.startPay,
                            // and this callback does nothing more.
                            PayManager.getInstance().startPay(order);
                        }
                    }
                });
            }
        });
    }

    public PayDialog2(Activity activity, PayItem item) {
        super(activity, R.layout.dialog_pay);
        this.activity = activity;
        this.item = item;
        // initViews reads item and activity straight away, so both fields must be assigned before
        // it runs.
        initViews();
    }
}
