/*
 * Drives one payment through the payment SDK, with StandInServer picking the junfutongPub
 * platform, and checks the pay code dialog, the signed status answer and the errors reported.
 * pay() starts the payment from a bare host activity. It builds the started PayActivity as
 * HeardPayActivity so the SDK's callbacks land in the static heard list, and returns the first
 * non-progress alert dialog shown. payDone() presses that dialog's positive button and returns the
 * first callback heard. Two more tests exercise the SDK's page bridge and plugin installer on
 * their own.
 */
package com.dorvodex.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.dorvodex.pay.channel.PayOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sdk.pay.PayPluginInstaller;
import sdk.pay.PayWebViewActivity;
import standin.StandInServer;

/** A junfutongPub payment through sdk.pay (token, pay types, params, image pay, status), its page and plugin. */
@RunWith(RobolectricTestRunner.class)
public class JftPayFlowTest {

    /**
     * Static because Robolectric builds HeardPayActivity from its class, and the activity has no
     * path to the test instance. A copy-on-write list lets callbacks add entries while the test's
     * loops read it, whichever thread they run on.
     */
    static final List<String> heard = new CopyOnWriteArrayList<>();

    /** PayActivity noting what the SDK tells it as its PayUtilListener. */
    public static class HeardPayActivity extends PayActivity {
        /**
         * Entries are written as plain strings, so the tests compare status or code, order id and
         * message as text.
         */
        @Override
        public void onPayStatus(int status, String orderId, String money, String time) {
            heard.add("status " + status + " " + orderId);
        }

        @Override
        public void onPayException(int code, String message) {
            heard.add("exception " + code + " " + message);
        }
    }

    private static final String KEY = "standinaeskey016";   // the key the stand-in encrypts with
    private PayOrder order;

    private AlertDialog pay(String aesKey) {
        return pay(aesKey, null);
    }

    /** A Unionpay order as PayDialog builds it, paid where the config picks junfutongPub; failingPath answers 500 once. */
    private AlertDialog pay(String aesKey, String failingPath) {
        // The server is reset for every payment. Any one-time failing answer is queued before the
        // payment starts, so it hits the first request to that path.
        StandInServer.start();
        StandInServer.reset();
        if (failingPath != null) {
            StandInServer.answerNext(failingPath, 500, "");
        }
        StandInServer.setPlatform("Unionpay", "junfutongPub");
        StandInServer.setAesKey(aesKey);
        heard.clear();
        // isPaying is static and is cleared so that a payment left open by an earlier test does
        // not block this one.
        PayLauncher.isPaying = false;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        order = new PayOrder();
        order.setProductName("SVIP功能");
        order.setAmount(18);
        order.setPayType("Unionpay");
        order.setProductCode("svip");
        PayLauncher.startPayment(host, order, null);
        Intent intent = null;
        // Repeats step() for up to 300 rounds waiting for PayActivity. If the intent is still null
        // after that, the next line throws NullPointerException.
        for (int i = 0; i < 300 && intent == null; i++) {
            step();
            intent = shadowOf(host).getNextStartedActivity();
        }
        assertEquals(PayActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built as the subclass from PayLauncher's intent, so the SDK reports to
        // HeardPayActivity's overrides.
        Robolectric.buildActivity(HeardPayActivity.class, intent).setup();
        // A ProgressDialog is excluded because it extends AlertDialog and would otherwise be
        // returned. The result is null if the SDK reported something first or nothing showed
        // within 300 rounds.
        for (int i = 0; i < 300 && heard.isEmpty(); i++) {
            step();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                return dialog;
            }
        }
        return null;
    }

    /** The user closes the pay code with "支付完成"; answers what the status query told PayActivity. */
    private String payDone(AlertDialog dialog) {
        // The positive button starts the status query. heard.get(0) throws if no callback arrives
        // within 300 rounds.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 300 && heard.isEmpty(); i++) {
            step();
        }
        return heard.get(0);
    }

    /**
     * Works like GroupTest.step but advances 10 ms per round, and an interrupt is flagged again
     * instead of failing the test.
     */
    private static void step() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    @Test
    public void paymentShowsPayCodeAndBadSignFails() {
        AlertDialog dialog = pay(KEY);
        assertNotNull("no pay code shown; heard " + heard, dialog);
        // The dialog's view is an ImageView that holds the pay code image.
        assertNotNull(((ImageView) shadowOf(dialog).getView()).getDrawable());
        StandInServer.markPaid(order.getOrderNo());
        // The order is paid, yet a status answer with a bad signature is reported as status 0.
        StandInServer.answerNextStatusWithBadSign();
        assertEquals("status 0 " + order.getOrderNo(), payDone(dialog));
    }

    @Test
    public void goodSignReportsUnpaid() {
        // Only the first nine characters are compared: status, a space, 0 and a space.
        assertEquals("status 0 ", payDone(pay(KEY)).substring(0, 9));
    }

    @Test
    public void goodSignReportsPaid() {
        AlertDialog dialog = pay(KEY);
        StandInServer.markPaid(order.getOrderNo());
        assertEquals("status 1 " + order.getOrderNo(), payDone(dialog));
    }

    @Test
    public void plainAnswersWithoutKey() {
        assertNotNull(pay(""));
    }

    @Test
    public void payParamsServerErrorIsReported() {
        // A 500 on the pay-params call ends the payment before any dialog shows, with exception
        // code 0.
        assertNull(pay(KEY, "/jft/sdk/payparam"));
        assertEquals("exception 0 获取支付方式失败", heard.get(0));
    }

    @Test
    public void pageScriptCallsShowOneDialogOnTheUiThread() throws Exception {
        final PayWebViewActivity page = Robolectric.buildActivity(PayWebViewActivity.class,
                new Intent().putExtra("url", "http://jftpay.example/page")).setup().get();
        final List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread script = new Thread(new Runnable() {    // the JavaScript bridge calls on its own thread
            @Override
            public void run() {
                try {
                    page.click("http://jftpay.example/a");
                    page.click("http://jftpay.example/b");
                    page.invoke("bm90IGpzb24=");    // not encrypted: the payment can't go on
                } catch (RuntimeException e) {
                    thrown.add(e);
                }
            }
        });
        // The main looper is idled only after the join, so every post from the script thread is
        // already queued when it runs.
        script.start();
        script.join();
        shadowOf(Looper.getMainLooper()).idle();
        // None of the calls threw, even though they came from outside the UI thread.
        assertEquals("[]", thrown.toString());
        // The set of shown dialogs has one element, so both clicks and the failed invoke used the
        // same dialog, which is closed by the end.
        assertEquals(1, new HashSet<>(ShadowDialog.getShownDialogs()).size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pluginThatCantBeCopiedIsNotInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        // With the storage permission granted, installPlugin gets as far as the copy. The copy
        // fails, so no install screen is started.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PayPluginInstaller.getInstance(app).installPlugin(activity);    // the app ships no plugin package to copy
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wrongKeyFailsToDecrypt() {
        // A key that differs from the server's makes decryption fail, reported as exception 3
        // before any dialog shows.
        assertNull(pay("wrongaeskey00016"));
        assertEquals("exception 3 数据解密失败", heard.get(0));
    }
}
