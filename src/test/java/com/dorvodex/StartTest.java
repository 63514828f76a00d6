/*
 * Checks the ways a launch can go: a normal start to MainActivity2, StartActivity's fallback when
 * the config has not loaded, a configured splash image whose click starts a download, and an
 * unfinished payment restored from stored preferences. Time is moved by hand on the main looper
 * through idle(). Each screen a step starts is read off the application's started-activity queue
 * through nextScreen(), which removes one entry per call.
 */
package com.dorvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorvodex.activity.MainActivity2;
import com.dorvodex.activity.SplashActivity;
import com.dorvodex.activity.StartActivity;
import com.dorvodex.config.AppConfig;
import com.dorvodex.pay.PayQueryActivity;
import com.dorvodex.util.PrefsHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The app starts from its launcher activity and reaches the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The shared application: AppConfig is fetched and started intents are read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startReachesMainScreen() {
        MainActivity2 main = AppHarness.startApp();
        assertNotNull(main);
        assertFalse(main.isFinishing());
        assertTrue(((TextView) main.findViewById(R.id.userid_tv)).getText().toString().startsWith("用户ID："));
    }

    /** Config not ready: the start waits, its five-second fallback leads on. */
    @Test
    public void fallbackAfterFiveSeconds() {
        AppConfig.getInstance(app).setConfigLoaded(false);
        Robolectric.buildActivity(StartActivity.class).setup();
        idle(4500);
        // At 4.5 seconds nothing has started yet, which proves the move does not come early; the
        // next second crosses the five-second mark.
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(1000);
        assertEquals(MainActivity2.class.getName(), nextScreen());
        // SplashActivity also leads straight to MainActivity2 while the config stays unloaded.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity2.class.getName(), nextScreen());
    }

    /** The config names a splash image: it shows; a click downloads and opens the file and leads on. */
    @Test
    public void splashImageAndDownload() throws Exception {
        AppHarness.startServer();
        // Edits AppConfig's private data object in place, so StartActivity finds both splash keys
        // when it is built.
        JSONObject data = ReflectionHelpers.getField(AppConfig.getInstance(app), "data");
        data.put("splashImage", "http://img.example/splash.png").put("splashUrl", "http://dl.example/qhb.apk");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        View skip = start.findViewById(R.id.skip_tv);
        // The image arrives off the main thread, so real sleeps let it finish and idle steps run
        // what it posts. 400 rounds of 20 ms cap the wait at about 8 seconds.
        for (int i = 0; i < 400 && skip.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            idle(5);
        }
        assertEquals(View.VISIBLE, skip.getVisibility());
        start.findViewById(R.id.cont_iv).performClick();
        assertEquals("开始下载...", ShadowToast.getTextOfLatestToast());
        // The click leads on to the main screen at once while the download goes on.
        assertEquals(MainActivity2.class.getName(), nextScreen());
        Intent open = null;
        // The open intent only comes once the download is done, so the started queue is polled
        // again under the same cap.
        for (int i = 0; i < 400 && open == null; i++) {
            Thread.sleep(20);
            idle(50);
            open = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getData().getPath().endsWith("qhb.apk"));
        // The package-archive MIME type asks the system to open the file as an installable app.
        assertEquals("application/vnd.android.package-archive", open.getType());
    }

    /** An unfinished pay order stored before the start opens the pay query page. */
    @Test
    public void startRestoresUnfinishedPay() {
        // A stored queryUrl is what the restart below treats as an unfinished payment.
        PrefsHelper.putPref(app, "queryUrl", "http://pay.example/cgi/pay.ashx", 1);
        // Calls the application's onCreate again by hand, so it reads the preference just written.
        app.onCreate();
        assertEquals(PayQueryActivity.class.getName(), nextScreen());
    }

    private String nextScreen() {
        // Removes the next started intent; if nothing started, the null fails the test with a
        // NullPointerException.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
