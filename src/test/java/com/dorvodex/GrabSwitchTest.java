/*
 * Robolectric tests that press MainActivity2's open button and related views, with HongbaoService
 * listed or not listed in the secure accessibility setting. They read the results from AppConfig,
 * the button text and the queue of started intents. The helpers advance the main looper by app
 * time, so the delayed HintActivity start is reached without real waiting.
 */
package com.dorvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.dorvodex.activity.HintActivity;
import com.dorvodex.activity.MainActivity2;
import com.dorvodex.config.AppConfig;
import com.dorvodex.service.HongbaoService;
import com.dorvodex.share.ShareSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** MainActivity2's grab switch with HongbaoService on and off. */
@RunWith(RobolectricTestRunner.class)
public class GrabSwitchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Another service is listed first, joined by a colon, so the app must find HongbaoService
     * inside a list rather than match the whole value.
     */
    static void enableService(Application app) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.X:" + new ComponentName(app, HongbaoService.class).flattenToString());
    }

    @Test
    public void serviceOnPressesOpenAndClose() {
        enableService(app);
        ActivityController<MainActivity2> c = Robolectric.buildActivity(MainActivity2.class).setup();
        MainActivity2 main = c.get();
        // no notification access yet: its settings, then the guide with isNotify
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", next().getAction());
        assertTrue(hintAfter(500).getBooleanExtra("isNotify", false));
        c.pause().resume();    // back without granting it: asked once, not again on every return
        idle(500);
        assertNull(next());

        // idle(0) runs only work that is due now, so the state change must follow the click with
        // no delay.
        main.findViewById(R.id.open_btn).performClick();
        idle(0);
        assertTrue(AppConfig.getInstance(app).isOpenQhb());
        assertEquals("关闭抢红包", button(main));
        assertTrue(main.findViewById(R.id.state_iv).isSelected());
        // A click on iv_home_qiang while grabbing is on turns it off again.
        main.findViewById(R.id.iv_home_qiang).performClick();
        idle(0);
        assertFalse(AppConfig.getInstance(app).isOpenQhb());
        assertEquals("开启抢红包", button(main));
    }

    @Test
    public void serviceOffOpensSettingsAndHint() {
        // HongbaoService is not listed in this test.
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        main.findViewById(R.id.open_btn).performClick();
        idle(0);
        assertFalse(AppConfig.getInstance(app).isOpenQhb());
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", next().getAction());
        // The accessibility guide carries no isNotify extra, unlike the notification guide.
        assertFalse(hintAfter(500).hasExtra("isNotify"));
    }

    @Test
    public void serviceConnectAndUnbindReachScreen() {
        enableService(app);
        ActivityController<MainActivity2> c = Robolectric.buildActivity(MainActivity2.class).setup();
        c.get().findViewById(R.id.open_btn).performClick();
        idle(0);
        assertEquals("关闭抢红包", button(c.get()));
        ServiceController<HongbaoService> service = Robolectric.buildService(HongbaoService.class).create();
        // onServiceConnected is protected in AccessibilityService, so it is called by reflection.
        ReflectionHelpers.callInstanceMethod(service.get(), "onServiceConnected");
        // Clears earlier starts, so only those caused by the resume below are read.
        shadowOf(app).clearNextStartedActivities();
        c.pause().resume();
        Intent share = null;
        // Keeps the last intent that has a component; action-only intents such as settings screens
        // are skipped.
        for (Intent i = next(); i != null; i = next()) {
            share = i.getComponent() != null ? i : share;
        }
        assertEquals(ShareSelectActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getBooleanExtra("isService", false));
        // Unbinding the service alone turns the screen's button back to its open text.
        service.unbind();
        assertEquals("开启抢红包", button(c.get()));
    }

    /**
     * Returns the next unread started intent, or null when the queue is empty.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent hintAfter(long millis) {
        // Drops earlier intents, so the first start during the idle must be HintActivity.
        shadowOf(app).clearNextStartedActivities();
        idle(millis);
        Intent hint = next();
        assertEquals(HintActivity.class.getName(), hint.getComponent().getClassName());
        return hint;
    }

    private static String button(MainActivity2 main) {
        return ((TextView) main.findViewById(R.id.open_btn)).getText().toString();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
