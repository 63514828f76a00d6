/*
 * Robolectric tests that open the pay and reward dialogs on MainActivity2 and check, through
 * assertPayment, the order each button stores: amount, pay type and product key. StandInServer
 * holds the gateway state: it is reset on each start, its platform is set per test, and orders are
 * marked paid by the tests. The helpers poll the started-activity queue and advance the main
 * looper after a short sleep, so background HTTP answers are posted before each step.
 */
package com.dorvodex;

import static com.dorvodex.VipTilesTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dorvodex.activity.MainActivity2;
import com.dorvodex.activity.ScanHintActivity;
import com.dorvodex.config.AppConfig;
import com.dorvodex.dialog.DiscountDialog;
import com.dorvodex.dialog.RewardDialog;
import com.dorvodex.dialog.RiskDialog;
import com.dorvodex.pay.PayActivity;
import com.dorvodex.pay.PayLauncher;
import com.dorvodex.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.StandInServer;

/** PayDialog (WeChat through RiskDialog), DiscountDialog after a purchase, RewardDialog. */
@RunWith(RobolectricTestRunner.class)
public class PayDialogsTest {

    @Test
    public void payDialogPaysThroughRiskDialogThenOffersDiscount() {
        MainActivity2 main = startWithPayApps();
        // Sets StandInServer's platform answer to weixin with qr before the dialog opens.
        StandInServer.setPlatform("weixin", "qr");
        main.findViewById(R.id.speedup_lin).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        assertEquals("微信支付", text(pay.findViewById(R.id.wx_btn)));
        // Alipay takes 95%: 5.8 × 0.95 = 5.51, which the check below expects as 5.5.
        assertEquals("支付宝支付（限时9.5折）", text(pay.findViewById(R.id.alipay_btn)));
        assertEquals(View.GONE, pay.findViewById(R.id.union_btn).getVisibility());
        pay.findViewById(R.id.alipay_btn).performClick();
        // Not paid, so the order times out and PayLauncher is free before the next button is
        // tried.
        assertPayment(5.5f, "alipay", "speedup", false);

        pay.findViewById(R.id.wx_btn).performClick();
        // WeChat goes through RiskDialog first, and only its ok button starts the order.
        Dialog risk = ShadowDialog.getLatestDialog();
        assertTrue(risk instanceof RiskDialog);
        risk.findViewById(R.id.ok_btn).performClick();
        // This order is paid, so speedup becomes enabled and the pay dialog closes.
        assertPayment(5.8f, "weixin", "speedup", true);
        assertTrue(AppConfig.getInstance(main).isFunctionEnabled("speedup"));
        assertFalse(pay.isShowing());
        Dialog discount = ShadowDialog.getLatestDialog();
        assertTrue(discount instanceof DiscountDialog && discount.isShowing());
        // The follow-up offer is 9.8 against 28.8; paid by Alipay at 95% it becomes 9.3 (from
        // 9.31).
        assertEquals("9.8", text(discount.findViewById(R.id.price_tv)));
        assertEquals("( \u00A528.8 )", text(discount.findViewById(R.id.pre_price_tv)));
        discount.findViewById(R.id.alipay_btn).performClick();
        assertPayment(9.3f, "alipay", "svip", false);
    }

    @Test
    public void rewardTakesRandomOrTypedAmountOfAtLeastOne() {
        MainActivity2 main = startWithPayApps();
        main.findViewById(R.id.reward_iv).performClick();
        Dialog reward = ShadowDialog.getLatestDialog();
        assertTrue(reward instanceof RewardDialog);
        // 8.88 is the starting amount; random_tv replaces it with a value that is read back for
        // the check.
        assertEquals("8.88", text(reward.findViewById(R.id.price_tv)));
        assertEquals(View.GONE, reward.findViewById(R.id.union_btn).getVisibility());
        reward.findViewById(R.id.random_tv).performClick();
        float random = Float.parseFloat(text(reward.findViewById(R.id.price_tv)));
        reward.findViewById(R.id.qq_btn).performClick();
        assertPayment(random, "QQpay", "reward", false);

        reward.findViewById(R.id.price_btn).performClick();
        assertEquals(View.VISIBLE, reward.findViewById(R.id.price_rel).getVisibility());
        ((EditText) reward.findViewById(R.id.price_et)).setText(".");    // typing starts with the point
        ((EditText) reward.findViewById(R.id.price_et)).setText("12.5");
        // A second press closes the editor and takes the typed amount.
        reward.findViewById(R.id.price_btn).performClick();
        assertEquals(View.GONE, reward.findViewById(R.id.price_rel).getVisibility());
        assertEquals("12.5", text(reward.findViewById(R.id.price_tv)));
        reward.findViewById(R.id.wx_btn).performClick();
        assertPayment(12.5f, "weixin", "reward", false);

        // The editor is opened again and 0.5 typed; paying straight away still records 1, the
        // lowest amount.
        reward.findViewById(R.id.price_btn).performClick();
        ((EditText) reward.findViewById(R.id.price_et)).setText("0.5");
        reward.findViewById(R.id.alipay_btn).performClick();
        assertPayment(1f, "alipay", "reward", false);
    }

    /** Starts the app with WeChat, Alipay and QQ installed, which PayLauncher asks for. */
    static MainActivity2 startWithPayApps() {
        // Fresh server state for each start, since the tests share the static StandInServer.
        StandInServer.reset();
        for (String name : new String[]{"com.tencent.mm", "com.eg.android.AlipayGphone", "com.tencent.mobileqq"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // Installed in the shadow package manager before startApp, so the app sees them from
            // its first screen.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        return AppHarness.startApp();
    }

    /**
     * Follows PayLauncher to the PayActivity it starts, which stores the order; the order is paid (the
     * test's own call) or left to time out until PayLauncher is free again; then checks the order.
     */
    static void assertPayment(float amount, String payType, String key, boolean paid) {
        Application app = RuntimeEnvironment.getApplication();
        // The order preferences are read right after PayActivity's setup, before the order can
        // time out.
        Intent started = next(PayActivity.class);
        ActivityController<PayActivity> pay = Robolectric.buildActivity(PayActivity.class, started).setup();
        Object[] order = {PrefsHelper.getPref(app, "price", 4), PrefsHelper.getPref(app, "payType", 1),
                PrefsHelper.getPref(app, "vipType", 1)};
        if (paid) {
            // A paid order passes ScanHintActivity; markPaid with the stored orderNo makes
            // StandInServer report it paid, and the resume lets PayActivity ask again.
            next(ScanHintActivity.class);
            StandInServer.markPaid((String) PrefsHelper.getPref(app, "orderNo", 1));
            pay.pause().resume();
        }
        // Waits up to 300 steps of 100 ms, 30 s of app time, for PayLauncher to finish paying or
        // time out.
        for (int i = 0; i < 300 && PayLauncher.isPaying; i++) {
            idle(100);
        }
        assertFalse(PayLauncher.isPaying);
        // assertArrayEquals compares with equals, so the price must be stored as a Float equal to
        // the float given, for example 5.5f.
        assertArrayEquals(new Object[]{amount, payType, key}, order);
    }

    static Intent next(Class<?> type) {
        // Polls at most 500 times; other intents are dropped, and the clock moves 10 ms only when
        // the queue is empty.
        for (int i = 0; i < 500; i++) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
            if (intent == null) {
                idle(10);
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    static void idle(long millis) {
        try {
            // The short real sleep lets background threads post their answers before the looper is
            // advanced.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
