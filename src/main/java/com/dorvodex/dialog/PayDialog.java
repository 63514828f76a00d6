/*
 * Sells one feature item. initViews picks a description and an analytics event code from the
 * item's key, shows its price and sets up four pay-channel buttons whose visibility and discount
 * labels come from AppConfig. pay applies a channel rate strictly between 5 and 10, builds a
 * PayOrder and starts it through PayLauncher, handling result codes the same way DiscountDialog
 * does. Only the weixin button first asks a RiskDialog for confirmation. After a successful
 * purchase of anything other than svip or mystery, the dialog opens a DiscountDialog offering SVIP
 * and then closes itself.
 */
package com.dorvodex.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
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

public class PayDialog extends BaseDialog {

    private float price;
    private float finalPrice;

    private Activity activity;
    private PayItem product;

    /**
     * Set by the key switch in initViews, and it stays 0 for keys the switch does not list.
     */
    private int eventCode;

    private TextView priceView;

    public PayDialog(Activity activity, PayItem product) {
        super(activity, R.layout.dialog_mainpay);

        this.activity = activity;
        this.product = product;
        initViews();
    }

    // 折扣以"折"表示（如 8.5 即 85%），结果保留一位小数
    private float roundPrice(float price, float discount) {
        // Same rounding as DiscountDialog: price 20 at rate 9.5 gives 190 + 0.5 = 190.5, which
        // casts to 190 and becomes 19.0.
        return (int) (price * discount + 0.5) / 10f;
    }

    private void showSvipUpsell(PayOrder order) {
        // No upsell follows a purchase of svip itself or of mystery.
        if (order.getProductCode().equals("svip")
                || order.getProductCode().equals("mystery")) {
            return;
        }

        PayItem item = new PayItem();
        item.setKey("svip");
        item.setTitle("SVIP功能");
        // The upsell price is half the gap between the configured svip price and the amount just
        // paid, rounded to one decimal: with svip at 30 and 9.8 paid, (20.2 / 2) * 10 + 0.5 =
        // 101.5, which casts to 101 and gives 10.1.
        item.setPrice((int) (((AppConfig.getInstance(activity).findFunction("svip").getPrice() - order.getAmount()) / 2f) * 10 + 0.5) / 10f);
        // DiscountDialog builds its order from its own fixed 9.8 base and this item's key, and the
        // source string labels its Analytics events.
        DiscountDialog svipDialog = new DiscountDialog(activity, item, "主页优惠-SVIP");
        svipDialog.show();
    }

    private void pay(String type, float discount) {
        Analytics.onEvent(eventCode);

        // The base price here is the product's own price, read in initViews; a rate of 10 or 0
        // charges it unchanged.
        finalPrice = discount > 5 && discount < 10 ? roundPrice(price, discount) : price;

        final PayOrder order = new PayOrder();
        order.setProductName(product.getName());
        order.setAmount(finalPrice);
        order.setPayType(type);
        order.setProductCode(product.getKey());
        PayLauncher.startPayment(activity, order, new PayLauncher.PayCallback() {
            @Override
            public void onPayResult(String code, String msg) {
                if (code.equals("A001")) {
                    PrefsHelper.removePref(activity, "queryUrl");
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();

                    AppConfig.getInstance(activity).applyFunctionByKey(order.getProductCode(), true);

                    Analytics.reportPayment(order.getProductName(), order.getPayType(), true, order.getProductCode(), order.getAmount(), order.getPlatform());

                    // The upsell opens before this dialog is dismissed.
                    showSvipUpsell(order);

                    dismissIfShowing();
                } else if (code.equals("A005")
                        || code.equals("A006")) {

                    PrefsHelper.removePref(activity, "queryUrl");
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                } else {
                    // Any code other than the three handled above hands the same order to
                    // PayManager.
                    PayManager.getInstance().startPay(order);
                }
            }
        });
    }

    private void initViews() {
        // pay() reads this field, so it must be set before any button can be clicked.
        price = product.getPrice();

        TextView titleView = (TextView) findViewById(R.id.title_tv);
        titleView.setText("开通" + product.getName());
        TextView contView = (TextView) findViewById(R.id.cont_tv);

        // A null key would make the String switch throw NullPointerException, and an unlisted key
        // leaves the layout's default text with eventCode 0.
        switch (product.getKey()) {
            case "best":
                eventCode = 1008;
                contView.setText("系统将通过数据运算和分析\n" +
                        "帮助您提高抢到手气最佳包的概率");
                break;

            case "svip":
                eventCode = 1010;
                contView.setText("将为您开通所有VIP功能\n" +
                        "并且享受永久使用权");
                break;
            case "mystery":
                eventCode = 1012;
                contView.setText("此功能包含一项隐藏服务\n" +
                        "会让您有意想不到的惊喜哦");
                break;
            case "min":
                eventCode = 1016;
                contView.setText("系统自动通过分析运算\n" +
                        "智能躲避最小红包");
                break;
            case "speedup":
                eventCode = 1018;
                contView.setText("系统自动优化内存\n" +
                        "可以以最快的速度抢到红包");
                break;
            case "big":
                eventCode = 1020;
                contView.setText("系统自动锁定大包出现时段\n" +
                        "立即提高抢大包的概率");
                break;
        }

        priceView = (TextView) findViewById(R.id.price_tv);
        priceView.setText("" + price);

        Button wxBtn = (Button) findViewById(R.id.wx_btn);
        Button alipayBtn = (Button) findViewById(R.id.alipay_btn);
        Button qqBtn = (Button) findViewById(R.id.qq_btn);
        Button unionBtn = (Button) findViewById(R.id.union_btn);


        if (AppConfig.getInstance(activity).getUnionRate() > 5 && AppConfig.getInstance(activity).getUnionRate() < 10) {
            unionBtn.setText("银联支付（限时" + AppConfig.getInstance(activity).getUnionRate() + "折）");
        }
        if (AppConfig.getInstance(activity).getQqRate() > 5 && AppConfig.getInstance(activity).getQqRate() < 10) {
            qqBtn.setText("QQ支付（限时" + AppConfig.getInstance(activity).getQqRate() + "折）");
        }
        if (AppConfig.getInstance(activity).getAlipayRate() > 5 && AppConfig.getInstance(activity).getAlipayRate() < 10) {
            alipayBtn.setText("支付宝支付（限时" + AppConfig.getInstance(activity).getAlipayRate() + "折）");
        }
        if (AppConfig.getInstance(activity).getWeixinRate() > 5 && AppConfig.getInstance(activity).getWeixinRate() < 10) {
            wxBtn.setText("微信支付（限时" + AppConfig.getInstance(activity).getWeixinRate() + "折）");
        }

        wxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the weixin channel goes through RiskDialog; payment starts in onConfirm,
                // and since onCancel does nothing, cancelling creates no order.
                RiskDialog dialog = new RiskDialog(getContext());
                dialog.setCallback(new RiskDialog.RiskCallback() {
                    @Override
                    public void onConfirm() {
                        pay("weixin", AppConfig.getInstance(activity).getWeixinRate());
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.show();
            }
        });

        // The other channels start payment as soon as they are clicked.
        alipayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay("alipay", AppConfig.getInstance(activity).getAlipayRate());
            }
        });
        qqBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay("QQpay", AppConfig.getInstance(activity).getQqRate());
            }
        });
        unionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay("Unionpay", AppConfig.getInstance(activity).getUnionRate());
            }
        });
        // Hidden buttons keep their listeners, so visibility alone decides which channels the user
        // can reach.
        unionBtn.setVisibility(AppConfig.getInstance(activity).isUnionPayEnabled() ? View.VISIBLE : View.GONE);
        qqBtn.setVisibility(AppConfig.getInstance(activity).isQqPayEnabled() ? View.VISIBLE : View.GONE);
        alipayBtn.setVisibility(AppConfig.getInstance(activity).isAlipayEnabled() ? View.VISIBLE : View.GONE);
        wxBtn.setVisibility(AppConfig.getInstance(activity).isWeixinPayEnabled() ? View.VISIBLE : View.GONE);
    }

}
