/*
 * Tests how PayLauncher chooses a channel and how each channel runs to a result code, against
 * StandInServer. setUp resets the server and the static isPaying flag and builds a bare host
 * activity. pay() starts a 6.6 order from that host and stores the callback's code in a fresh
 * holder, which waitForCode polls. For each platform the pay config can name,
 * eachPlatformReachesItsResult follows the channel's page or app hand-off and checks its unpaid
 * code. It then marks the order paid and checks whether JihuoActivity reports it paid and enables
 * the best function.
 */
package com.dorvodex.pay;

import static com.dorvodex.pay.PayRunTest.install;
import static com.dorvodex.pay.PayRunTest.latest;
import static com.dorvodex.pay.PayRunTest.next;
import static com.dorvodex.pay.PayRunTest.payWeixin;
import static com.dorvodex.pay.PayRunTest.pref;
import static com.dorvodex.pay.PayRunTest.until;
import static com.dorvodex.pay.PayRunTest.untilToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorvodex.AppHarness;
import com.dorvodex.R;
import com.dorvodex.activity.MainActivity2;
import com.dorvodex.activity.JihuoActivity;
import com.dorvodex.config.AppConfig;
import com.dorvodex.pay.channel.PayChannel;
import com.dorvodex.pay.channel.PayOrder;
import com.dorvodex.util.HttpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** App checks, the pay config's platform picks the channel; each orders, queries and calls back. */
@RunWith(RobolectricTestRunner.class)
public class PayChannelTest {

    private Activity host;
    private PayOrder order;
    /**
     * Holds the holder of the payment that pay() started last; waitForCode reads it.
     */
    private String[] code;

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
        PayLauncher.isPaying = false;
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void pay(String payType) {
        order = new PayOrder();
        order.setProductName("手气最佳功能");
        order.setAmount(6.6f);
        order.setPayType(payType);
        order.setProductCode("best");
        final String[] result = code = new String[1];   // a holder per payment: late calls of older ones go elsewhere
        PayLauncher.startPayment(host, order, new PayLauncher.PayCallback() {
            public void onPayResult(String c, String message) {
                result[0] = c;
            }
        });
    }

    private void waitForCode() throws Exception {
        // The holder is copied into a final local for the anonymous Callable, which ties the wait
        // to the payment started last.
        final String[] code = this.code;
        until(new Callable<Boolean>() {
            public Boolean call() {
                return code[0] != null;
            }
        });
    }

    @Test
    public void appChecksAndBrokenConfig() throws Exception {
        // No pay app is installed yet, so each type is refused at once with its not-installed
        // toast.
        String[][] apps = {{"alipay", "支付宝"}, {"weixin", "微信"}, {"QQpay", "QQ"}};
        for (String[] app : apps) {
            pay(app[0]);
            assertEquals("您的手机未安装" + app[1] + ",无法完成支付！", ShadowToast.getTextOfLatestToast());
        }
        install("com.tencent.mm");
        // With the config answer broken once, the launcher falls back to the wap platform. Nobody
        // pays, so the channel ends with A006.
        StandInServer.answerNextConfigBroken();
        pay("weixin");
        next(PayActivity.class);
        assertEquals("wap", order.getPlatform());
        waitForCode();      // nobody pays on the page: the time-out ends it
        assertEquals("A006", code[0]);
    }

    @Test
    public void xiaoxiaoPaidFromPayDialog() throws Exception {
        // Starts from the app's main screen, where the best link opens the pay dialog and
        // payWeixin pays through it.
        MainActivity2 main = AppHarness.startApp();
        install("com.tencent.mm");
        StandInServer.setPlatform("weixin", "xiaoxiaobeiPub");
        main.findViewById(R.id.best_lin).performClick();
        payWeixin(latest());
        ActivityController<PayActivity> pay = next(PayActivity.class);
        // channel is a static field of PayActivity read through reflection. The order is marked
        // paid only after the channel reports it has finished.
        final PayChannel channel = (PayChannel) ReflectionHelpers.getStaticField(PayActivity.class, "channel");
        until(new Callable<Boolean>() {
            public Boolean call() {
                return channel.isFinished();
            }
        });
        StandInServer.markPaid(pref("orderNo"));
        pay.pause().resume();   // back from the pay app
        untilToast("支付成功！");
        // A confirmed payment enables the best function in AppConfig.
        assertTrue(AppConfig.getInstance(main).isFunctionEnabled("best"));
    }

    @Test
    public void pageOverHttpsAndItsIntentLinkWithoutAppidOpensWeChat() throws Exception {
        install("com.tencent.mm");
        pay("weixin");
        ActivityController<PayActivity> pay = next(PayActivity.class);
        // The web view is the first child of the content frame, and its page is loaded over https.
        WebView web = (WebView) ((ViewGroup) pay.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://pay.example/cgi/pay.ashx/pay.json?"));
        // An intent link is turned into a start of the chat app's scheme entry activity, with the
        // link moved to that app's scheme and an appid parameter added.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent://dl/businessWebview/link/");
        Intent weChat = shadowOf(pay.get()).getNextStartedActivity();
        assertEquals("com.tencent.mm.plugin.base.stub.WXCustomSchemeEntryActivity", weChat.getComponent().getClassName());
        assertTrue(weChat.getDataString().startsWith("weixin://dl/businessWebview/link/?appid="));
    }

    @Test
    public void eachPlatformReachesItsResult() throws Exception {
        install("com.tencent.mm");
        // platform, the channel's unpaid result, whether JihuoActivity finds it paid once marked paid
        String[][] cases = {{"weifutong", "A00I", "y"}, {"yibaite", "A002", "y"}, {"beifubao", "A003", "y"},
                {"beifubaoQR", "A004", "y"}, {"junfutongPub", "A002", "y"}, {"buyouPub", "A003", "n"},
                {"xiaoxiaobeiPub", "A00I", "y"}, {"pub", "A003", "y"}, {"intentPub", "A004", "y"},
                {"qr", "A004", "y"}, {"gzh", "A004", "n"}, {"showWap", "A004", "n"}, {"wap", "A004", "y"}};
        // channel is private, so it is read through this Field, made accessible once and read
        // again for each case.
        Field channelField = PayActivity.class.getDeclaredField("channel");
        channelField.setAccessible(true);
        for (String[] c : cases) {
            String platform = c[0];
            StandInServer.reset();
            if (!platform.equals("wap")) {
                StandInServer.setPlatform("weixin", platform);   // else the "public" entry serves
            }
            // Switched off so that each case starts unpaid and the final check sees only this
            // payment.
            AppConfig.getInstance(host).applyFunctionByKey("best", false);
            pay("weixin");
            ActivityController<PayActivity> pay = next(PayActivity.class);
            final PayChannel channel = (PayChannel) channelField.get(null);
            View content = ((ViewGroup) pay.get().findViewById(android.R.id.content)).getChildAt(0);
            String url = content instanceof WebView ? shadowOf((WebView) content).getLastLoadedUrl() : null;
            if (url != null) {
                // the page the web view would show; its script follows the pay link
                String html = HttpUtil.httpGet(url);
                // Only channels that show a web page have a URL. For them the page is fetched, and
                // the link is the text after the first href= and its opening quote (6 characters)
                // up to the next quote mark.
                String link = html.substring(html.indexOf("href=\"") + 6);
                link = link.substring(0, link.indexOf('"'));
                // showWap is abandoned with back instead of followed, and it is not waited on
                // below.
                if (platform.equals("showWap")) {
                    pay.get().onBackPressed();
                } else {
                    shadowOf((WebView) content).getWebViewClient().shouldOverrideUrlLoading((WebView) content, link);
                }
            }
            // The other channels are waited on until they finish, then resumed as if back from the
            // pay app. Each must then give its unpaid code, for example A00I for weifutong.
            if (!platform.equals("showWap")) {
                until(new Callable<Boolean>() {
                    public Boolean call() {
                        return channel.isFinished();
                    }
                });
                pay.pause().resume();   // back from the pay app
            }
            waitForCode();
            // The platform name is the assertion message, so a failure names its case.
            assertEquals(platform, c[1], code[0]);

            // Once the order is marked paid, JihuoActivity's paid button checks it and the screen
            // finishes. The y cases show the success toast and enable best. The n cases (buyouPub,
            // gzh, showWap) show the not-paid toast and leave best off.
            StandInServer.markPaid(pref("orderNo"));
            final JihuoActivity jihuo = Robolectric.buildActivity(JihuoActivity.class).setup().get();
            jihuo.findViewById(R.id.payed_btn).performClick();
            until(new Callable<Boolean>() {
                public Boolean call() {
                    return jihuo.isFinishing();
                }
            });
            boolean paid = c[2].equals("y");
            assertEquals(platform, paid ? "支付成功！" : "用户未支付！", ShadowToast.getTextOfLatestToast());
            assertEquals(platform, paid, AppConfig.getInstance(host).isFunctionEnabled("best"));
        }
    }
}
