/*
 * Offers a discounted SVIP bundle at a fixed 9.8 base price and lets the user pay through
 * whichever of four pay channels the config enables. initViews fills the title, the prices and the
 * buttons from AppConfig, and each button calls pay with its channel's rate. pay applies that rate
 * only when it lies strictly between 5 and 10, builds a PayOrder and hands it to PayLauncher. The
 * callback unlocks the product on success, clears the stored queryUrl on success or on two other
 * codes, and passes anything else to PayManager. Analytics events carry the source string given to
 * the constructor.
 */
package com.dorvodex.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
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

public class DiscountDialog extends BaseDialog {

    /**
     * Base price before any channel rate; initViews sets it, and the product's own price is not
     * used.
     */
    private float price;
    private Activity activity;

    private PayItem product;

    private RelativeLayout prePriceLayout;
    
    private float discountedPrice;//最终折后的价格;

    /**
     * Label sent with the order-placed and payment-completed Analytics events.
     */
    private String source;

    public DiscountDialog(Activity activity, PayItem product, String source) {
        super(activity, R.layout.dialog_discount);
        this.activity = activity;
        this.product = product;
        this.source = source;
        initViews();
    }

    // 折扣以"折"表示（如 8.5 即 85%），结果保留一位小数
    private float roundPrice(float price, float discount) {
        // Adding 0.5 before the int cast rounds a positive value to the nearest tenth: 9.8 at rate
        // 8.5 gives 83.3 + 0.5 = 83.8, which casts to 83 and becomes 8.3.
        return (int) (price * discount + 0.5) / 10f;
    }

    private void pay(String type, float discount) {

        Analytics.onEvent("付费下单", source);

        // Rates at 5, at 10 or outside that range charge the full price, so 0 or 10 leaves 9.8
        // unchanged, while 9 gives (int) 88.7 / 10 = 8.8.
        discountedPrice = discount > 5 && discount < 10 ? roundPrice(price, discount) : price;

        // The order is final so that the anonymous callback can read its product code, amount and
        // pay type.
        final PayOrder order = new PayOrder();
        order.setProductName(product.getName());
        order.setAmount(discountedPrice);
        order.setPayType(type);
        order.setProductCode(product.getKey());
        PayLauncher.startPayment(activity, order, new PayLauncher.PayCallback() {
            @Override
            public void onPayResult(String code, String msg) {
                // Only A001 applies the purchase: it clears queryUrl, shows msg, unlocks the
                // product key in AppConfig, reports the payment and closes this dialog. A null
                // code would throw here.
                if (code.equals("A001")) {
                    PrefsHelper.removePref(activity, "queryUrl");
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();

                    AppConfig.getInstance(activity).applyFunctionByKey(order.getProductCode(), true);

                    Analytics.reportPayment(order.getProductName(), order.getPayType(), true, order.getProductCode(), order.getAmount(), order.getPlatform());
                    Analytics.onEvent("付费完成", source);

                    dismissIfShowing();
                } else if (code.equals("A005")
                        || code.equals("A006")) {

                    // A005 and A006 clear queryUrl and show msg, but they unlock nothing and leave
                    // the dialog open.
                    PrefsHelper.removePref(activity, "queryUrl");
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                } else {
                    // Any other code passes the same order to PayManager.
                    PayManager.getInstance().startPay(order);
                }
            }
        });

    }

    private void initViews() {
        // Fixed base price; the shown price and every charged amount come from this value, not
        // from product.getPrice().
        price = 9.8f;

        TextView titleView = (TextView) findViewById(R.id.title_tv);
        titleView.setText("开通SVIP优惠礼包");

        TextView priceView = (TextView) findViewById(R.id.price_dis_tv);
        priceView.setText("\u00A5" + price);

        prePriceLayout = (RelativeLayout) findViewById(R.id.pre_price_rel);
        prePriceLayout.setVisibility(View.VISIBLE);
        TextView preTv = (TextView) findViewById(R.id.pre_price_tv);
        // The original price in parentheses is the configured svip function's price, looked up
        // through findFunction("svip").
        preTv.setText("( \u00A5" + AppConfig.getInstance(activity).findFunction("svip").getPrice() + " )");
        TextView tv = (TextView) findViewById(R.id.price_tv);
        tv.setText("" + price);

        Button wxBtn = (Button) findViewById(R.id.wx_btn);
        Button alipayBtn = (Button) findViewById(R.id.alipay_btn);
        Button qqBtn = (Button) findViewById(R.id.qq_btn);
        Button unionBtn = (Button) findViewById(R.id.union_btn);

        // A channel's label gets the limited-time rate note only under the same exclusive 5-to-10
        // range that pay() uses, so the label matches the amount charged.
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

        // Each click reads the rate again, so a config change made after the dialog opened still
        // affects the charge.
        wxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay("weixin", AppConfig.getInstance(activity).getWeixinRate());
            }
        });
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
        // Visibility is set last, and disabled channels become GONE but keep their listeners.
        unionBtn.setVisibility(AppConfig.getInstance(activity).isUnionPayEnabled() ? View.VISIBLE : View.GONE);
        qqBtn.setVisibility(AppConfig.getInstance(activity).isQqPayEnabled() ? View.VISIBLE : View.GONE);
        alipayBtn.setVisibility(AppConfig.getInstance(activity).isAlipayEnabled() ? View.VISIBLE : View.GONE);
        wxBtn.setVisibility(AppConfig.getInstance(activity).isWeixinPayEnabled() ? View.VISIBLE : View.GONE);

    }

}
