package com.dorvodex.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dorvodex.AppHarness;
import com.dorvodex.R;
import com.dorvodex.activity.JihuoActivity;
import com.dorvodex.activity.MainActivity2;
import com.dorvodex.activity.ScanHintActivity;
import com.dorvodex.config.AppConfig;
import com.dorvodex.dialog.DiscountDialog;
import com.dorvodex.util.HttpUtil;
import com.dorvodex.util.PrefsHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** The payment run from the main screen's tile to its result, and the result dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PayRunTest {

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
        PayLauncher.isPaying = false;
    }

    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 3000 && !done.call(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("waited in vain", done.call());
    }

    static void untilToast(final String text) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Builds the next started activity of the type, passing over other starts. */
    static <T extends Activity> ActivityController<T> next(final Class<T> type) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] found = new Intent[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                Intent i;
                while (found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null) {
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                        found[0] = i;
                    }
                }
                return found[0] != null;
            }
        });
        return Robolectric.buildActivity(type, found[0]).setup();
    }

    static String pref(String key) {
        return (String) PrefsHelper.getPref(RuntimeEnvironment.getApplication(), key, 1);
    }

    static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    static String message() {
        return shadowOf((AlertDialog) latest()).getMessage().toString();
    }

    static void press(int which) {
        ((AlertDialog) latest()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void payWeixin(Dialog payDialog) {
        payDialog.findViewById(R.id.wx_btn).performClick();
        latest().findViewById(R.id.ok_btn).performClick();    // RiskDialog
    }

    @Test
    public void payFromTileUnpaidThenPaid() throws Exception {
        MainActivity2 main = AppHarness.startApp();
        install("com.tencent.mm");
        StandInServer.setPlatform("weixin", "qr");
        main.findViewById(R.id.best_lin).performClick();
        Dialog payDialog = latest();
        payWeixin(payDialog);
        ActivityController<PayActivity> pay = next(PayActivity.class);
        next(ScanHintActivity.class);
        // the order is at the stand-in and unpaid
        assertEquals("A004", new JSONObject(HttpUtil.httpGet(pref("queryUrl"))).getString("transStatus"));
        pay.pause().resume();
        next(PayQueryActivity.class);
        assertEquals("是否已完成付款？", message());
        press(AlertDialog.BUTTON_POSITIVE);
        ProgressDialog progress = (ProgressDialog) latest();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertTrue(progress.isShowing());
        assertFalse(AppConfig.getInstance(main).isFunctionEnabled("best"));

        payWeixin(payDialog);
        assertEquals("您上笔订单支付结果未确认\n是否继续此次支付？", message());
        press(AlertDialog.BUTTON_NEGATIVE);

        StandInServer.markPaid(pref("orderNo"));
        untilToast("支付成功！");
        assertTrue(AppConfig.getInstance(main).isFunctionEnabled("best"));
        next(PayQueryActivity.class);
        assertEquals("恭喜您开通VIP成功！", message());
    }

    @Test
    public void payDialogResults() throws Exception {
        MainActivity2 main = AppHarness.startApp();
        install("com.eg.android.AlipayGphone");
        main.findViewById(R.id.best_lin).performClick();
        Dialog payDialog = latest();
        payDialog.findViewById(R.id.alipay_btn).performClick();
        next(PayActivity.class);        // the pay page; nobody pays: the time-out (A006) clears the order
        untilToast("网络连接超时，请稍后重试！");
        assertNull(pref("queryUrl"));

        StandInServer.setPlatform("alipay", "beifubaoQR");
        PrefsHelper.putPref(main, "queryUrl", "http://api.example/cgi/pay.ashx/order/info.json?orderno=old", 1);
        payDialog.findViewById(R.id.alipay_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);      // 继续支付
        ActivityController<PayActivity> pay = next(PayActivity.class);
        next(ScanHintActivity.class);
        StandInServer.markPaid(pref("orderNo"));
        pay.pause().resume();
        untilToast("支付成功！");
        assertTrue(AppConfig.getInstance(main).isFunctionEnabled("best"));
        assertNull(pref("queryUrl"));
        assertFalse(payDialog.isShowing());
        assertTrue(latest() instanceof DiscountDialog);
    }

    @Test
    public void unconfirmedOrderAtStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefsHelper.putPref(app, "queryUrl", "http://pay.example/cgi/pay.ashx/order/info.json?orderno=o1&paytype=weixin", 1);
        PrefsHelper.putPref(app, "platform", "qr", 1);
        PrefsHelper.putPref(app, "orderNo", "o1", 1);
        PrefsHelper.putPref(app, "vipType", "best", 1);
        PrefsHelper.putPref(app, "price", 6.6f, 4);
        PrefsHelper.putPref(app, "orderTime", System.currentTimeMillis() - 100000, 3);
        app.onCreate();     // the app starts with an unconfirmed order
        next(PayQueryActivity.class);
        press(AlertDialog.BUTTON_POSITIVE);     // 已付款
        int left = ((ProgressDialog) latest()).getMax();    // seconds left of the 300 s of polling
        assertTrue("" + left, left >= 198 && left <= 200);
        press(AlertDialog.BUTTON_POSITIVE);     // 后台查询
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("正在后台查询订单中..."));
        PrefsHelper.putPref(app, "orderTime", System.currentTimeMillis() - 301000, 3);
        untilToast("用户未支付！");            // still unpaid after 300 s
        assertNull(pref("queryUrl"));
        next(PayQueryActivity.class);
        assertEquals("经过查询您的上笔订单未付款\n请问您对此订单是否有疑问？", message());
        press(AlertDialog.BUTTON_POSITIVE);     // 联系客服
        assertEquals(AppConfig.getInstance(app).getQqKefu(), shadowOf(app).getNextStartedActivity().getDataString());

        PrefsHelper.putPref(app, "queryUrl", "x", 1);
        app.onCreate();
        next(PayQueryActivity.class);
        press(AlertDialog.BUTTON_NEGATIVE);     // 未付款
        assertNull(pref("queryUrl"));

        // a wrong query gets the gateway's error answer, which JihuoActivity tells apart from unpaid
        PrefsHelper.putPref(app, "queryUrl", "<xml><out_trade_no>o1</out_trade_no></xml>", 1);
        PrefsHelper.putPref(app, "platform", "weifutong", 1);
        JihuoActivity jihuo = Robolectric.buildActivity(JihuoActivity.class).setup().get();
        jihuo.findViewById(R.id.payed_btn).performClick();
        untilToast("网络异常，请重试！");
    }
}
