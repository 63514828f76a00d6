/*
 * Robolectric tests for the account screens, run against StandInServer: the withdraw form, the
 * daybook list and its details, the pay dialog through to a confirmed payment, the my page and the
 * guide screens. Each test first calls GroupTest.logIn, which resets the server and the shared
 * UserInfo singleton, so no test depends on another's balance or withdraw count. Answers arrive on
 * background threads. The helpers here therefore repeat step() until a toast, a list size or a
 * started activity shows up, stopping after 100 rounds. send puts records on the server directly,
 * with a query signed by SignBuilder, without going through any screen.
 */
package com.dorvodex.group;

import static com.dorvodex.group.GroupTest.logIn;
import static com.dorvodex.group.GroupTest.next;
import static com.dorvodex.group.GroupTest.step;
import static com.dorvodex.group.GroupTest.text;
import static com.dorvodex.group.GroupTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.dorvodex.R;
import com.dorvodex.group.activity.DaybookActivity;
import com.dorvodex.group.activity.DaybookDetailsActivity;
import com.dorvodex.group.activity.ExplainActivity;
import com.dorvodex.group.activity.MyActivity;
import com.dorvodex.group.activity.RookieActivity;
import com.dorvodex.group.activity.ZfbActivity;
import com.dorvodex.group.dialog.PayDialog;
import com.dorvodex.group.dialog.RuleDialog;
import com.dorvodex.group.model.MoneyInputLimiter;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.pay.PayActivity;
import com.dorvodex.pay.PayLauncher;
import com.dorvodex.util.HttpUtil;
import com.dorvodex.util.PrefsHelper;
import com.dorvodex.util.SignBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The group's account screens (my page, pay, withdraw, daybook, guides). */
@RunWith(RobolectricTestRunner.class)
public class GroupAccountTest {

    /**
     * Repeats step() until any toast exists, for at most 100 rounds. Callers must reset
     * ShadowToast first, or an older toast ends the wait at once.
     */
    static void waitToast() {
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) step();
    }

    /**
     * The reset comes before the click, so the toast compared is the one this submit produced and
     * not one left by an earlier check. If no toast came within the wait, the comparison is
     * against null and fails.
     */
    static void commit(Activity zfb, String toast) {
        ShadowToast.reset();
        zfb.findViewById(R.id.zfb_commit_btn).performClick();
        waitToast();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Waits until the adapter holds exactly rows items and at least one amount view is shown, then
     * asserts the count. One more step lets the new rows be laid out so that views() finds them.
     * Asking for 11 after a page of ten has loaded means ten record rows plus the trailing more
     * row.
     */
    static RecyclerView daybook(Activity book, int rows) {
        RecyclerView list = (RecyclerView) book.findViewById(R.id.daybook_rv);
        // the "more" row alone counts one before the first page has come
        for (int i = 0; i < 100 && (list.getAdapter().getItemCount() != rows
                || views(list, R.id.money_tv).isEmpty()); i++) step();
        assertEquals(rows, list.getAdapter().getItemCount());
        step();
        return list;
    }

    @Test
    public void withdrawIsSubmittedCountedAndShownInDaybook() {
        // The balance is 20 with two withdrawals left, and the screen shows the count of 2 before
        // anything is submitted.
        logIn(20);
        ZfbActivity zfb = Robolectric.buildActivity(ZfbActivity.class).setup().get();
        assertEquals("2", text(zfb, R.id.hint_cishu_tv));
        type(zfb, R.id.zfb_count_ed, "pay@example.com");
        type(zfb, R.id.zfb_name_ed, "张三");
        type(zfb, R.id.hint_jine_tv, "5");
        // A successful submit takes 5 from the 20, leaving 15. It uses one of the two withdrawals
        // and keeps the typed account as the user's saved account.
        commit(zfb, "您的提现申请已提交，请耐心等待到账！");
        assertEquals("1", text(zfb, R.id.hint_cishu_tv));
        assertEquals(15f, UserInfo.getInstance().getMoney(), 0.001);
        assertEquals("pay@example.com", UserInfo.getInstance().getAlipayAccount());

        // The withdrawal just made is the only record, so the list has one row and no more row,
        // and its amount is shown as negative.
        DaybookActivity book = Robolectric.buildActivity(DaybookActivity.class).setup().get();
        RecyclerView list = daybook(book, 1);
        assertEquals("提现", text(views(list, R.id.name_tv).get(0)));
        assertEquals("-5.0", text(views(list, R.id.money_tv).get(0)));
        // Tapping the row starts the details screen, which shows a withdrawal record with the
        // amount, the account kind and the success state.
        list.getChildAt(0).performClick();
        DaybookDetailsActivity details = next(book, DaybookDetailsActivity.class);
        assertEquals("提现记录", text(details, R.id.title_tv));
        assertEquals("5.0元", text(details, R.id.money_tv));
        assertEquals("支付宝账号", text(details, R.id.withdraw_tv));
        assertEquals("提现成功", text(details, R.id.state_tv));
    }

    @Test
    public void withdrawRefusesMissingFieldsSmallAmountsAndNoCountLeft() {
        // The balance is 80 but no count is left. The limit toast comes before any field is
        // checked, so the count check runs first.
        logIn(80);
        UserInfo.getInstance().setCount(0);
        ZfbActivity zfb = Robolectric.buildActivity(ZfbActivity.class).setup().get();
        commit(zfb, "您今日可提现次数已达上限，请明日再提现！");
        // Each field filled in moves the refusal on to the next empty one: account, then name,
        // then amount.
        UserInfo.getInstance().setCount(1);
        commit(zfb, "请输入您的支付宝账号！");
        type(zfb, R.id.zfb_count_ed, "pay@example.com");
        commit(zfb, "请输入您的支付宝真实姓名！");
        type(zfb, R.id.zfb_name_ed, "张三");
        commit(zfb, "请输入您的提现金额！");
        // The withdraw-all link fills in 50.0 rather than the 80 balance.
        zfb.findViewById(R.id.all_tixian_tv).performClick();
        assertEquals("50.0", text(zfb, R.id.hint_jine_tv));    // at most 50 at once
        // An amount of 2 is under the minimum of 3 and is refused like the empty fields.
        type(zfb, R.id.hint_jine_tv, "2");
        commit(zfb, "您输入的提现金额少于3元！");
        // No progress dialog was ever opened and the balance is still 80, so none of these
        // refusals reached the server.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(80f, UserInfo.getInstance().getMoney(), 0.001);
    }

    @Test
    public void withdrawFailedOrRefusedLeavesBalanceAndCount() {
        logIn(20);
        ZfbActivity zfb = Robolectric.buildActivity(ZfbActivity.class).setup().get();
        type(zfb, R.id.zfb_count_ed, "pay@example.com");
        type(zfb, R.id.zfb_name_ed, "张三");
        type(zfb, R.id.hint_jine_tv, "5");
        // A 500 on the account call gives the network toast and closes the progress dialog. The
        // next commit gets past that call and fails on the withdraw insert, so the account call
        // comes first.
        StandInServer.answerNext("/cgi/api.ashx/user_alipay", 500, "");
        commit(zfb, "网络异常，提交失败！");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // An HTTP 200 answer whose JSON code is 400 is reported as a data error, not a network
        // one.
        StandInServer.answerNext("/cgi/api.ashx/insert_userTiXian", 200, "{\"code\":400,\"msg\":\"参数错误\"}");
        commit(zfb, "数据异常，提交失败！");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Neither failure changed the balance of 20 or the count of 2.
        assertEquals(20f, UserInfo.getInstance().getMoney(), 0.001);
        assertEquals("2", text(zfb, R.id.hint_cishu_tv));
    }

    @Test
    public void amountCapKeepsSmallerAmounts() {
        // The limiter works on a plain EditText with no activity. Text up to the cap of 150 stays
        // as typed, while 180 is replaced by the cap written as a float, hence 150.0.
        EditText amount = new EditText(RuntimeEnvironment.getApplication());
        MoneyInputLimiter.limitMoney(amount, 150);
        amount.setText("120");
        assertEquals("120", amount.getText().toString());
        amount.setText("180");
        assertEquals("150.0", amount.getText().toString());
    }

    /**
     * pairs alternates key and value, so an odd count reads past the end of the array and throws.
     * The signed query goes straight to the API method through HttpUtil.
     */
    static void send(String method, String... pairs) {
        SignBuilder builder = new SignBuilder();
        for (int i = 0; i < pairs.length; i += 2) builder.put(pairs[i], pairs[i + 1]);
        HttpUtil.httpGet("http://server.example/cgi/api.ashx/" + method + "?" + builder.buildQuery("sign", builder.sign()));
    }

    @Test
    public void daybookLoadsTenAPageAndShowsRecharge() {
        // One recharge of 30 and eleven withdrawals of 3 make twelve records, two more than a page
        // of ten.
        logIn(0);
        // The order cz1 is marked paid before the balance update that names it.
        StandInServer.markPaid("cz1");
        send("update_memberBalance", "uid", "0", "name", "充值", "money", "30.0", "orderno", "cz1");
        for (int i = 0; i < 11; i++) {
            send("insert_userTiXian", "userid", "0", "money", "3.0", "orderno", "tx" + i, "TiXianType", "alipay",
                    "alipay_login", "pay@example.com");
        }
        DaybookActivity book = Robolectric.buildActivity(DaybookActivity.class).setup().get();
        RecyclerView list = daybook(book, 11);    // ten rows and the "more" row
        // Scrolling to the more row at position 10 asks for the second page. That page brings the
        // last two records and, being shorter than ten, leaves no more row, so the count goes from
        // 11 to 12.
        list.scrollToPosition(10);
        list = daybook(book, 12);
        list.scrollToPosition(11);
        step();
        // The recharge is the last record. After scrolling to position 11 it is the last laid-out
        // child, and its details show the recharge title and amount with the withdraw account line
        // gone.
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals("充值", text(last.findViewById(R.id.name_tv)));
        last.performClick();
        DaybookDetailsActivity details = next(book, DaybookDetailsActivity.class);
        assertEquals("充值记录", text(details, R.id.title_tv));
        assertEquals("30.0元", text(details, R.id.money_tv));
        assertEquals(View.GONE, details.findViewById(R.id.withdraw_lin).getVisibility());
    }

    @Test
    public void daybookAsksAgainForThePageThatFailed() {
        logIn(0);
        send("insert_userTiXian", "userid", "0", "money", "3.0", "orderno", "tx0", "TiXianType", "alipay",
                "alipay_login", "pay@example.com");
        // The first request for the list fails with a 500, so opening the daybook shows only the
        // network toast.
        StandInServer.answerNext("/cgi/api.ashx/user_czRecord", 500, "");
        DaybookActivity book = Robolectric.buildActivity(DaybookActivity.class).setup().get();
        waitToast();
        assertEquals("网络异常！", ShadowToast.getTextOfLatestToast());
        // onLoadMore, called directly, requests the same first page again. This time it succeeds
        // and shows the single withdrawal as -3.0.
        book.onLoadMore();    // the "more" row is shown again
        assertEquals("-3.0", text(views(daybook(book, 1), R.id.money_tv).get(0)));
    }

    @Test
    public void payDialogRechargesTheDiscountedAmount() {
        logIn(0);
        // isPaying is static and may still be true after an earlier payment, so it is cleared here
        // to let this payment start.
        PayLauncher.isPaying = false;
        // Installing a package with this name passes the app check, so the pay dialog offers that
        // channel and its discount.
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alipay);
        ActivityController<MyActivity> my = Robolectric.buildActivity(MyActivity.class).setup();
        my.get().findViewById(R.id.pay_btn).performClick();
        PayDialog pay = (PayDialog) ShadowDialog.getLatestDialog();
        assertEquals("账户余额(元)：0.0", text(pay, R.id.sum_tv));
        assertEquals("（限时9.5折）", text(pay, R.id.alipay_event_tv));
        // The 20 option at the 9.5 discount costs 20 × 0.95 = 19.0, which is what the balance and
        // the daybook show afterwards.
        pay.findViewById(R.id.price20_tv).performClick();
        pay.findViewById(R.id.pay_btn).performClick();
        // Waits until PayActivity has been started, then builds it from that same intent so that
        // it receives the order.
        for (int i = 0; i < 100 && shadowOf(my.get()).peekNextStartedActivity() == null; i++) step();
        ActivityController<PayActivity> payment = Robolectric.buildActivity(PayActivity.class,
                shadowOf(my.get()).getNextStartedActivity()).setup();
        WebView web = (WebView) shadowOf(payment.get()).getContentView();
        // Loading the app-scheme link in the page is what hands the payment over to the pay app.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?qrcode=1");
        // The order number saved in prefs under orderNo is marked paid on the server before the
        // screen comes back.
        StandInServer.markPaid((String) PrefsHelper.getPref(my.get(), "orderNo", 1));
        payment.pause().resume();    // back from the pay app
        // On resume, PayActivity asks for the order's status. Once it sees the order paid, it
        // shows the success toast and finishes.
        for (int i = 0; i < 100 && !payment.get().isFinishing(); i++) step();
        assertEquals("支付成功！", ShadowToast.getTextOfLatestToast());
        // Pausing and resuming the my page makes it show the new balance of 19.0.
        my.pause().resume();
        assertEquals("19.0元", text(my.get(), R.id.money_tv));
        DaybookActivity book = Robolectric.buildActivity(DaybookActivity.class).setup().get();
        assertEquals("+19.0", text(views(daybook(book, 1), R.id.money_tv).get(0)));
    }

    @Test
    public void myPageShowsProfileRuleShareDaybookAndLogsOut() {
        // A balance of 12.5 checks that the fraction is shown. The ID comes from the userid 0 that
        // logIn saved.
        logIn(12.5f);
        MyActivity my = Robolectric.buildActivity(MyActivity.class).setup().get();
        assertEquals("ID：0", text(my, R.id.id_tv));
        assertEquals("12.5元", text(my, R.id.money_tv));
        my.findViewById(R.id.rule_rel).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RuleDialog);
        // The share dialog's copy button puts the share link on the clipboard and confirms with a
        // toast.
        my.findViewById(R.id.share_rel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.copy_iv).performClick();
        assertEquals("分享链接已复制！", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) my.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://share.example/qhb", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        my.findViewById(R.id.order_rel).performClick();
        next(my, DaybookActivity.class);
        my.findViewById(R.id.withdraw_btn).performClick();
        next(my, ZfbActivity.class);
        // Logging out needs the confirm dialog's positive button. It sets loginInfo to an empty
        // string, shows a toast and finishes the page.
        my.findViewById(R.id.exit_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        step();
        assertEquals("", PrefsHelper.getPref(my, "loginInfo", 1));
        assertEquals("退出登录成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(my.isFinishing());
    }

    @Test
    public void rookieOpensWeChatAndGuidesClose() {
        // The guides need no login or server. Tapping the rookie panel starts the chat app's
        // launcher activity by class name, and each guide's close control finishes its screen.
        RookieActivity rookie = Robolectric.buildActivity(RookieActivity.class).setup().get();
        rookie.findViewById(R.id.rookie_ly).performClick();
        Intent intent = shadowOf(rookie).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.LauncherUI", intent.getComponent().getClassName());
        rookie.findViewById(R.id.rookie_black_iv).performClick();
        assertTrue(rookie.isFinishing());
        ExplainActivity explain = Robolectric.buildActivity(ExplainActivity.class).setup().get();
        explain.findViewById(R.id.explain_ok_tv).performClick();
        assertTrue(explain.isFinishing());
    }
}
