/*
 * One long test walks MainActivity through its states in order, so each step relies on the ones
 * before it. First the service is off and the hint dialog shows. Then the service is on after a
 * resume. Last come the reward dialog and the link clicks.
 */
package com.dorvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;

import com.dorvodex.activity.ContactActivity;
import com.dorvodex.activity.HelpActivity;
import com.dorvodex.activity.HintActivity;
import com.dorvodex.activity.MainActivity;
import com.dorvodex.activity.RecordActivity;
import com.dorvodex.activity.SettingActivity;
import com.dorvodex.config.AppConfig;
import com.dorvodex.dialog.AccessibilityHintDialog;
import com.dorvodex.dialog.RewardDialog;
import com.dorvodex.share.ShareSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The old main screen with its AccessibilityHintDialog, switch, RewardDialog and links. */
@RunWith(RobolectricTestRunner.class)
public class OldMainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hintDialogSwitchRewardAndLinks() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        // The dialog is shown during setup because HongbaoService is not listed.
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint instanceof AccessibilityHintDialog && hint.isShowing());
        hint.findViewById(R.id.open_btn).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // With the service off, grabbing stays off and HintActivity follows after a delay, reached
        // by idling 300 ms.
        main.findViewById(R.id.caishen_iv).performClick();
        idle(300);
        assertEquals(HintActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Lists HongbaoService; the resume lets the activity see it and close the dialog.
        GrabSwitchTest.enableService(app);
        c.pause().resume();
        assertFalse(hint.isShowing());
        // The same image turns grabbing on and then off, and state_iv follows AppConfig each time.
        main.findViewById(R.id.caishen_iv).performClick();
        idle(0);
        assertTrue(AppConfig.getInstance(app).isOpenQhb());
        assertTrue(main.findViewById(R.id.state_iv).isSelected());
        main.findViewById(R.id.caishen_iv).performClick();
        idle(0);
        assertFalse(AppConfig.getInstance(app).isOpenQhb());
        assertFalse(main.findViewById(R.id.state_iv).isSelected());

        main.findViewById(R.id.reward_iv).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RewardDialog && ShadowDialog.getLatestDialog().isShowing());
        // Paired by index: each click must start the screen at the same position, so ids and
        // screens must stay the same length.
        int[] ids = {R.id.vip_btn, R.id.share_btn, R.id.help_btn, R.id.record_btn, R.id.contact_tv};
        Class<?>[] screens = {SettingActivity.class, ShareSelectActivity.class, HelpActivity.class,
                RecordActivity.class, ContactActivity.class};
        for (int i = 0; i < ids.length; i++) {
            // One started intent is read per click, so a click that started two screens would
            // shift the pairing for the rest of the loop.
            main.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Advances the main looper's clock, running posted work that falls due within millis.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
