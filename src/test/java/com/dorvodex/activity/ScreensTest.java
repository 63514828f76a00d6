/*
 * Opens each small screen and the pay pages with the intents their callers build, and checks what
 * they show and start. The static helpers are shared with RecordWebTest: started() runs posted
 * work and removes the next started intent, open() skips to the wanted class and builds it, and
 * to() makes an explicit intent. The pay tests run against StandInServer: run() pumps time until a
 * WebView page shows or the screen finishes, and follow() fetches that page and hands its first
 * link to the WebViewClient. StandInServer.markPaid decides what the check on resume finds.
 */
package com.dorvodex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvodex.AppHarness;
import com.dorvodex.R;
import com.dorvodex.config.AppConfig;
import com.dorvodex.service.HongbaoService;
import com.dorvodex.share.ShareSelectActivity;
import com.dorvodex.util.HttpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.StandInServer;

/** The small screens and the pay pages, opened as their callers open them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Written by the PayActivity2 callback; it is an instance field so the anonymous class can set
     * it.
     */
    private boolean paidBack;

    // lets posted starts run; answers the latest started intent
    static Intent started() {
        // One second of looper time lets starts posted with short delays go out before the queue
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // builds the screen of the latest start of that class
    static <T extends Activity> T open(Class<T> type) {
        Intent i = started();
        // Skips intents for other screens and implicit ones without a component. If the wanted
        // class never started, the queue runs dry and the null throws a NullPointerException.
        while (i.getComponent() == null || !i.getComponent().getClassName().equals(type.getName())) {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return Robolectric.buildActivity(type, i).setup().get();
    }

    static Intent to(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void helpAndContactFromMain() {
        MainActivity2 main = AppHarness.startApp();
        main.findViewById(R.id.help_btn).performClick();
        assertEquals("红包帮助", text(open(HelpActivity.class), R.id.name_tv));
        main.findViewById(R.id.contact_tv).performClick();
        ContactActivity contact = open(ContactActivity.class);
        assertEquals("联系我们", text(contact, R.id.name_tv));
        contact.findViewById(R.id.kefu_btn).performClick();
        // The contact buttons start implicit views whose data is the service link and the group
        // key.
        assertEquals("http://kefu.example/qhb", started().getDataString());
        contact.findViewById(R.id.qq_group_btn).performClick();
        assertTrue(started().getDataString().endsWith("qhbgroupkey"));
    }

    @Test
    public void grabSwitchHintsThenShare() {
        MainActivity2 main = AppHarness.startApp();
        main.findViewById(R.id.open_btn).performClick();    // service off
        assertTrue(text(open(HintActivity.class), R.id.hint_tv).contains("辅助功能"));
        // the user turns the service on, then comes back
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.dorvodex/com.dorvodex.service.HongbaoService");
        AppHarness.mainController.pause();
        // Reports the change as the service listener would; with accessibility now on, the next
        // hint asks for notification access.
        main.onEnabledChanged(true);
        assertTrue(text(open(HintActivity.class), R.id.hint_tv).contains("通知使用权"));
        // Resuming the main screen after the hints leads on to the share selection.
        AppHarness.mainController.resume();
        ShareSelectActivity share = open(ShareSelectActivity.class);
        assertEquals(main.getString(R.string.app_name), text(share, R.id.title_tv));
        assertEquals(View.VISIBLE, share.findViewById(R.id.hint_tv).getVisibility());
        share.findViewById(R.id.copy_iv).performClick();
        ClipboardManager clip = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text ends with the share link on its own last line.
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().endsWith("\nhttp://share.example/qhb"));
        assertEquals("分享内容已复制！", ShadowToast.getTextOfLatestToast());
        // the old main screen passes no extras
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.share_btn).performClick();
        share = open(ShareSelectActivity.class);
        assertTrue(text(share, R.id.cont_tv).startsWith("抢红包神器"));
        assertEquals(View.GONE, share.findViewById(R.id.hint_tv).getVisibility());
    }

    @Test
    public void riskLeavesOnlyByButtons() {
        Activity risk = Robolectric.buildActivity(RiskActivity.class).setup().get();
        // Back is ignored; only the ok button finishes the screen.
        risk.onBackPressed();
        assertFalse(risk.isFinishing());
        risk.findViewById(R.id.ok_btn).performClick();
        assertTrue(risk.isFinishing());
    }

    @Test
    public void scanHintWithAndWithoutCode() {
        String code = "weixin://pay?pr=1";
        Activity a = Robolectric.buildActivity(ScanHintActivity.class, to(ScanHintActivity.class).putExtra("qrcode", code)).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.favorite_lin).getVisibility());
        a.findViewById(R.id.pay_btn).performClick();
        assertEquals("微信支付链接已收藏，请前往收藏支付！", ShadowToast.getTextOfLatestToast());
        // With a code, the button shares the link as EXTRA_TEXT and toasts that it was favorited.
        assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith(code));
        // The following start is not the scanner shortcut, which only the no-code case uses.
        assertFalse(started().hasExtra("LauncherUI.From.Scaner.Shortcut"));
        // no code: scan the saved picture
        a = Robolectric.buildActivity(ScanHintActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.scan_lin).getVisibility());
        a.findViewById(R.id.pay_btn).performClick();
        // Without a code, the button opens the scanner shortcut to read the saved picture.
        assertTrue(started().getBooleanExtra("LauncherUI.From.Scaner.Shortcut", false));
    }

    @Test
    public void vipHintCouponOnlyAfter48Hours() {
        Activity a = Robolectric.buildActivity(VipHintActivity.class).setup().get();
        a.findViewById(R.id.open_btn).performClick();
        // A fresh install gets a coupon of 0; the extra is present, because a missing one would
        // read as the −1 default.
        assertEquals(0f, started().getFloatExtra("coupon", -1), 0);
        // 49 × 3600 × 1000 ms puts the install 49 hours back, past 48, so the rebuilt screen
        // offers the 10-yuan coupon.
        a.getSharedPreferences("app_config", 0).edit()
                .putLong("installTime", System.currentTimeMillis() - 49 * 3600 * 1000L).commit();
        a = Robolectric.buildActivity(VipHintActivity.class).setup().get();
        assertTrue(text(a, R.id.cont_tv).contains("10元优惠"));
        a.findViewById(R.id.open_btn).performClick();
        assertEquals(10f, open(SettingActivity.class).getIntent().getFloatExtra("coupon", 0), 0);
    }

    @Test
    public void tempScreenHoldsPauseFlag() {
        ActivityController<TempActivity> c = Robolectric.buildActivity(TempActivity.class).setup();
        // Building TempActivity raises HongbaoService's static pause flag.
        assertTrue(HongbaoService.isPaused);
        // Coming back to the screen through restart finishes it and clears the flag.
        c.pause().stop().restart().start().resume();
        assertTrue(c.get().isFinishing());
        assertFalse(HongbaoService.isPaused);
    }

    // runs background answers until the screen closes (or shows its page)
    private static WebView run(Activity a, boolean untilPage) throws InterruptedException {
        // The page WebView is looked for as the first child of the content frame.
        ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
        // 400 rounds of a 5 ms sleep plus 100 ms of looper time bound the wait. A null result
        // means the screen finished or the rounds ran out.
        for (int i = 0; i < 400 && !a.isFinishing(); i++) {
            if (untilPage && content.getChildAt(0) instanceof WebView) {
                return (WebView) content.getChildAt(0);
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return null;
    }

    // plays the browser: loads the page from the server and follows its pay link
    private static void follow(WebView wv, String url) {
        String html = HttpUtil.httpGet(url);
        // The +6 skips the six characters of href=" so the substring runs from the link's first
        // character to its closing quote.
        int start = html.indexOf("href=\"") + 6;
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, html.substring(start, html.indexOf('"', start)));
    }

    @Test
    public void payActivity1PageThenUnpaid() throws Exception {
        AppHarness.startServer();
        ActivityController<PayActivity1> c = Robolectric.buildActivity(PayActivity1.class, to(PayActivity1.class)
                .putExtra("name", "抢大包").putExtra("vipType", "big").putExtra("price", 6.6f)
                .putExtra("payType", "QQpay")).setup();
        Activity a = c.get();
        WebView wv = run(a, true);
        String url = shadowOf(wv).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://api.example/cgi/pay.ashx/callclient.do?q="));
        follow(wv, url);
        // No markPaid was called, so the order check on resume finds the order unpaid.
        c.pause().resume();    // back from the pay app, unpaid
        run(a, false);
        assertEquals("支付失败！", ShadowToast.getTextOfLatestToast());
        assertFalse(AppConfig.getInstance(a).isFunctionEnabled("big"));
    }

    @Test
    public void payActivity1AlipayPageThenPaid() throws Exception {
        AppHarness.startServer();
        ActivityController<PayActivity1> c = Robolectric.buildActivity(PayActivity1.class, to(PayActivity1.class)
                .putExtra("name", "抢大包").putExtra("vipType", "big").putExtra("price", 6.6f)
                .putExtra("payType", "alipay")).setup();
        WebView wv = run(c.get(), true);
        // For alipay the page arrives as loaded HTML data, not as a URL.
        String html = shadowOf(wv).getLastLoadData().data;
        int start = html.indexOf("href=\"") + 6;
        // A link that is not the pay link is loaded inside the WebView itself, as the next
        // assertion shows.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://api.example/more");
        assertEquals("http://api.example/more", shadowOf(wv).getLastLoadedUrl());
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, html.substring(start, html.indexOf('"', start)));
        assertTrue(shadowOf(c.get()).getNextStartedActivity().getDataString().startsWith("alipays://"));
        // orderNo is private, so it is read by reflection to mark that exact order paid before the
        // resume check.
        StandInServer.markPaid((String) ReflectionHelpers.getField(c.get(), "orderNo"));
        c.pause().resume();
        run(c.get(), false);
        assertEquals("支付成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(AppConfig.getInstance(c.get()).isFunctionEnabled("big"));
    }

    @Test
    public void payActivity2PageThenPaid() throws Exception {
        AppHarness.startServer();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The static start is called from a bare Activity, with a callback that records success in
        // paidBack.
        PayActivity2.start(caller, "神秘功能", 38.8f, "alipay", "mystery", new PayActivity2.PayCallback() {
            @Override
            public void onPaySuccess() {
                paidBack = true;
            }

            @Override
            public void onPayFailure() {
            }
        });
        // Builds PayActivity2 from the intent that start() produced.
        ActivityController<PayActivity2> c = Robolectric.buildActivity(PayActivity2.class, started()).setup();
        WebView wv = run(c.get(), true);
        String url = shadowOf(wv).getLastLoadedUrl();
        // orderamt is in hundredths: 38.8 × 100 = 3880.
        assertTrue(url, url.contains("/pay.json?ordername=") && url.contains("&orderamt=3880&"));
        follow(wv, url);
        assertTrue(shadowOf(c.get()).getNextStartedActivity().getDataString().startsWith("alipays://"));
        StandInServer.markPaid((String) ReflectionHelpers.getField(c.get(), "orderNo"));
        c.pause().resume();
        run(c.get(), false);
        assertEquals("支付成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(paidBack);
        // The paid function is enabled in the shared config, as seen through the caller's context.
        assertTrue(AppConfig.getInstance(caller).isFunctionEnabled("mystery"));
    }
}
