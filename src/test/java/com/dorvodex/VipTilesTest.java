/*
 * Follows a main-screen function tile through two states. Unbought, a click offers PayDialog with
 * the title and price; bought, a click opens SettingActivity. It also checks that a VIP membership
 * recorded in AppConfig switches functions on in the setting rows, and that the choice survives a
 * rebuilt screen. Purchases are made directly with AppConfig.applyFunctionByKey rather than
 * through a pay flow. The package-visible row and text helpers are shared with SettingTest.
 */
package com.dorvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvodex.activity.MainActivity2;
import com.dorvodex.activity.SettingActivity;
import com.dorvodex.config.AppConfig;
import com.dorvodex.dialog.PayDialog;
import com.dorvodex.dialog.PayDialog2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The function tiles of MainActivity2, and AppConfig's purchase rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class VipTilesTest {

    @Test
    public void tileShowsPriceUntilBoughtThenOpensSettings() {
        MainActivity2 main = AppHarness.startApp();
        main.findViewById(R.id.best_lin).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue(pay instanceof PayDialog && pay.isShowing());
        assertEquals("开通手气最佳功能", text(pay.findViewById(R.id.title_tv)));
        assertEquals("6.6", text(pay.findViewById(R.id.price_tv)));
        pay.findViewById(R.id.close_iv).performClick();

        // Records the function as bought without paying, so the same tile click now takes the
        // other branch.
        AppConfig.getInstance(main).applyFunctionByKey("best", true);
        main.findViewById(R.id.best_lin).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
        row(setting, "抢大包功能").performClick();         // not bought: offered, not switched on
        assertTrue(ShadowDialog.getLatestDialog() instanceof PayDialog2);
        assertFalse(row(setting, "抢大包功能").isSelected());
        View row = row(setting, "手气最佳功能");
        assertTrue(row.isSelected());
        // A bought row toggles on click, and selected means switched on.
        row.performClick();
        assertFalse(row.isSelected());
        // A fresh screen built from the same intent still shows the function off, so the
        // switch-off was stored and not only drawn.
        assertFalse(row(Robolectric.buildActivity(SettingActivity.class, next).setup().get(), "手气最佳功能").isSelected());
    }

    @Test
    public void vipMembershipsOpenEveryFunctionAndPersist() {
        MainActivity2 main = AppHarness.startApp();
        AppConfig config = AppConfig.getInstance(main);
        config.applyFunctionByKey("half", true);
        // A half-year VIP counts as some VIP, but not as a year VIP or SVIP.
        assertTrue(config.hasAnyVip() && !config.hasYearVip() && !config.hasSvip());
        main.findViewById(R.id.big_lin).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
        View big = row(setting, "抢大包功能");
        assertFalse(big.isSelected());
        // Under a VIP, a click on a function that was not bought on its own switches it on instead
        // of offering a purchase.
        big.performClick();
        assertTrue(big.isSelected());
        assertEquals(View.VISIBLE, row(setting, "年费VIP").getVisibility());
        row(setting, "神秘功能").performClick();     // a VIP does not include the mystery function
        assertTrue(ShadowDialog.getLatestDialog() instanceof PayDialog2);

        config.applyFunctionByKey("year", true);
        config.loadVipProducts();                    // as each start does
        // After the reload, the config itself reports big as selected, not only the row.
        assertTrue(config.hasYearVip() && config.findFunction("big").isSelected());
        setting = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
        // With the year VIP held, the half-year offer row is hidden while the year row stays.
        assertEquals(View.GONE, row(setting, "半年VIP").getVisibility());
        assertEquals(View.VISIBLE, row(setting, "年费VIP").getVisibility());
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The VipItemHolder row of SettingActivity that shows this name. */
    static View row(Activity setting, String name) {
        ViewGroup list = (ViewGroup) setting.findViewById(R.id.vip_lin);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Compares each row's name_tv text, so every child of vip_lin must hold a name_tv
            // TextView or the lookup throws.
            if (name.equals(text(list.getChildAt(i).findViewById(R.id.name_tv)))) {
                return list.getChildAt(i);
            }
        }
        // Failing here names the missing row, instead of a null failing later.
        throw new AssertionError("no row " + name);
    }
}
