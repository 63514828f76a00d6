/*
 * A test helper with only static methods. startApp follows the launch chain by polling
 * Robolectric's queue of started activities, building each app activity with show() and advancing
 * the main looper's clock in fixed steps. It stops when MainActivity2 appears or the time budget
 * runs out. mainController is shared state that each successful startApp overwrites.
 */
package com.dorvodex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dorvodex.activity.MainActivity2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.StandInServer;

/**
 * Starts the app under Robolectric the way the launcher does: the stand-in server is up and the
 * JVM's proxy setting points at it, the manifest's launcher activity is built, its timers and the
 * posts of background threads run, and each activity it starts is built in turn until MainActivity2
 * shows.
 */
public final class AppHarness {

    /** App time one start may take before it counts as stuck. */
    private static final long MAX_START_MILLIS = 60000;
    /**
     * Every loop pass counts this much against MAX_START_MILLIS, even a pass that only shows a new
     * activity, so at most 601 passes run (waited going from 0 to 60000).
     */
    private static final long STEP_MILLIS = 100;

    /** The controller of the MainActivity2 the last startApp() showed (a test pauses/resumes it). */
    public static ActivityController<? extends Activity> mainController;

    private AppHarness() {
    }

    /** Starts the stand-in server (once) and points http.proxyHost/proxyPort at it. */
    public static int startServer() {
        return StandInServer.start();
    }

    /** Runs the app's start from its launcher activity and answers MainActivity2 once it shows. */
    public static MainActivity2 startApp() {
        // The server and proxy come first, so the launcher's own HTTP calls already reach
        // StandInServer.
        startServer();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // This is null when no activity declares the MAIN action with the LAUNCHER category.
        if (launch == null) {
            throw new AssertionError("the manifest names no launcher activity");
        }
        ActivityController<? extends Activity> current = show(null, launch);
        for (long waited = 0; waited <= MAX_START_MILLIS; waited += STEP_MILLIS) {
            // Checked before anything else, so a launcher that is itself MainActivity2 returns at
            // once.
            if (current.get() instanceof MainActivity2) {
                mainController = current;
                return (MainActivity2) current.get();
            }
            Intent next = nextAppActivity(app);
            if (next != null) {
                // A started screen is shown at once, without moving the clock, so a chain of
                // immediate starts is followed quickly.
                current = show(current, next);
                continue;
            }
            try {
                Thread.sleep(5);    // lets background threads (HTTP calls) post their answers
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling.
                Thread.currentThread().interrupt();
            }
            // Runs the timers and posted messages that fall due within the next step, including
            // those background threads posted during the sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
        }
        throw new AssertionError("MainActivity2 did not show within " + MAX_START_MILLIS
                + " ms; last activity: " + current.get().getClass().getName());
    }

    /** The next started intent that names an activity of the app, or null. */
    private static Intent nextAppActivity(Application app) {
        Intent intent;
        // Drains the queue: intents with no component or with another package, such as settings
        // screens, are dropped, not kept for later.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                return intent;
            }
        }
        return null;
    }

    /** Builds the activity the intent names, in the order the system moves from one screen to the next. */
    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> show(ActivityController<? extends Activity> previous,
                                                               Intent intent) {
        Class<? extends Activity> type;
        try {
            // The intent must name an explicit component, which both the launch intent and
            // nextAppActivity's results do.
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no activity class " + intent.getComponent().getClassName(), e);
        }
        // Pause, build the new activity, then stop: the order the system uses when one activity
        // starts another; a previous activity that is already destroyed is left alone.
        if (previous != null && !previous.get().isDestroyed()) {
            previous.pause();
        }
        // setup() runs create, start, postCreate and resume, and makes the window visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        if (previous != null && !previous.get().isDestroyed()) {
            previous.stop();
            // The previous activity is destroyed only when it called finish(); otherwise it stays
            // stopped.
            if (previous.get().isFinishing()) {
                previous.destroy();
            }
        }
        return controller;
    }
}
