/*
 * Drives SettingActivity as the main screen and VipHintActivity open it, and checks two things.
 * First, the three zone spinners keep their chosen positions when the screen is built again.
 * Second, a coupon carried in the start intent lowers the SVIP price that PayDialog2 quotes. Both
 * tests reuse the row lookup and text helper from VipTilesTest and the payment assertion from
 * PayDialogsTest. Each test builds SettingActivity from the very intent its caller started, so
 * extras such as the coupon reach the screen.
 */
package com.dorvodex;

import static com.dorvodex.PayDialogsTest.assertPayment;
import static com.dorvodex.VipTilesTest.row;
import static com.dorvodex.VipTilesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.dorvodex.activity.MainActivity2;
import com.dorvodex.activity.SettingActivity;
import com.dorvodex.activity.VipHintActivity;
import com.dorvodex.config.AppConfig;
import com.dorvodex.dialog.DiscountDialog;
import com.dorvodex.dialog.PayDialog2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** SettingActivity's rows, their spinners, PayDialog2 and VipHintActivity's coupon. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @Test
    public void spinnersKeepTheirChoice() {
        MainActivity2 main = AppHarness.startApp();
        main.findViewById(R.id.more_lin).performClick();
        // The intent is kept and reused for the second build, so both instances get the same
        // extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        int[] spinners = {R.id.select_thunder_sp, R.id.select_num_sp, R.id.select_cow_sp};
        String[] rows = {"扫雷埋雷专区", "尾号控制专区", "牛牛专区"};
        for (int i = 0; i < 3; i++) {
            Spinner spinner = (Spinner) row(setting, rows[i]).findViewById(spinners[i]);
            assertEquals(View.VISIBLE, spinner.getVisibility());
            // Each spinner gets a different position (1, 2, 3), so a row that picked up another
            // row's saved value fails the check below.
            spinner.setSelection(i + 1);
        }
        // Runs queued main-looper work, so any listener that saves the selection has run before
        // the screen is rebuilt.
        shadowOf(Looper.getMainLooper()).idle();
        // A second, independent instance: a choice can only survive here through what the first
        // one stored outside itself.
        setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, ((Spinner) row(setting, rows[i]).findViewById(spinners[i])).getSelectedItemPosition());
        }
    }

    @Test
    public void couponLowersSvipPriceInPayDialog2() {
        MainActivity2 main = PayDialogsTest.startWithPayApps();
        StandInServer.setPlatform("weixin", "qr");
        // 49 × 3600 × 1000 ms puts the install 49 hours back, past the 48-hour mark, so the hint's
        // button passes a coupon on to SettingActivity.
        main.getSharedPreferences("app_config", 0).edit()      // installed two days ago
                .putLong("installTime", System.currentTimeMillis() - 49 * 3600 * 1000L).commit();
        Activity hint = Robolectric.buildActivity(VipHintActivity.class).setup().get();
        hint.findViewById(R.id.open_btn).performClick();
        Intent intent = shadowOf(hint).getNextStartedActivity();
        ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        row(setting.get(), "SVIP功能").performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue(pay instanceof PayDialog2);
        assertEquals("28.8元", text(pay.findViewById(R.id.pre_price_tv)));
        // Worked price: the 28.8 list price less the 10 coupon is 18.8, and alipay's 9.5 折 gives
        // 18.8 × 0.95 = 17.86, shown as 17.9.
        assertEquals("17.9元", text(pay.findViewById(R.id.price_tv)));       // alipay first, 9.5 折
        assertEquals("（限时9.5折）", text(pay.findViewById(R.id.alipay_event_tv)));
        assertEquals(View.GONE, pay.findViewById(R.id.union_rel).getVisibility());
        pay.findViewById(R.id.wx_rel).performClick();
        // WeChat carries no event discount, so it shows 28.8 − 10 = 18.8, the amount asserted as
        // paid on the next step.
        assertEquals("18.8元", text(pay.findViewById(R.id.price_tv)));
        pay.findViewById(R.id.pay_btn).performClick();
        assertPayment(18.8f, "weixin", "svip", true);

        assertTrue(AppConfig.getInstance(main).hasSvip());
        assertFalse(pay.isShowing());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof DiscountDialog);              // none after svip
        }
        // The pause and resume make the screen redraw its rows from the new purchase state, and
        // the year-VIP offer is hidden once SVIP is held.
        setting.pause().resume();
        assertEquals(View.GONE, row(setting.get(), "年费VIP").getVisibility());
    }
}
