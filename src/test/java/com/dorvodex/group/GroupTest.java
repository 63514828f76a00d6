/*
 * Robolectric tests for the group screen, where packets arrive from StandInServer, are grabbed
 * through dialogs and raise the shown balance; the room list and the result screen are covered
 * too. The static helpers here are shared with GroupAccountTest. logIn resets the server and the
 * UserInfo singleton, and step lets background answers land and advances the main looper. views
 * reads only the rows now laid out, and next builds the activity that a screen has just started.
 * Each test opens the group through openGroup, which fills the controller, group and list fields
 * that tapPacket and the assertions read, and most tests destroy the controller at the end.
 */
package com.dorvodex.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorvodex.AppHarness;
import com.dorvodex.R;
import com.dorvodex.group.activity.GroupActivity;
import com.dorvodex.group.activity.MyActivity;
import com.dorvodex.group.activity.ResultActivity;
import com.dorvodex.group.activity.RoomActivity;
import com.dorvodex.group.activity.ZfbActivity;
import com.dorvodex.group.dialog.HbTakeDialog;
import com.dorvodex.group.dialog.NoBalanceDialog;
import com.dorvodex.group.dialog.PayDialog;
import com.dorvodex.group.dialog.RobConfirmDialog;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The group screen's rounds and packets against the stand-in group server. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    /**
     * These three fields are set only by openGroup, so a test must call it before tapPacket or any
     * read of group or list.
     */
    private ActivityController<GroupActivity> controller;
    private GroupActivity group;
    private RecyclerView list;

    /** A saved login (loginInfo) with two withdrawals left and the given balance. */
    static void logIn(float money) {
        // UserInfo is a single instance for the whole run, so every field a test relies on is set
        // back here.
        AppHarness.startServer();
        StandInServer.reset();
        UserInfo user = UserInfo.getInstance();
        // Adding the difference makes the balance exactly money, whatever an earlier test left.
        // For example, from 15, logIn(20) adds 5.
        user.addMoney(money - user.getMoney());
        user.setCount(2);
        user.setAlipayAccount(null);
        user.setAlipayName(null);
        // Once this saved loginInfo is cleared to an empty string, the group and my screens
        // finish, as the last tests show.
        PrefsHelper.putPref(RuntimeEnvironment.getApplication(), "loginInfo", "{\"userid\":0}", 1);
    }

    /** Lets background answers arrive and runs 100 ms of the main looper. */
    static void step() {
        // The short sleep gives worker threads time to post their answers. Idling the paused main
        // looper for 100 ms then runs those posts, along with any delayed tasks due in that time.
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The shown views with this id in the rows of the list. */
    static List<View> views(RecyclerView list, int id) {
        List<View> found = new ArrayList<>();
        // Only the children the RecyclerView has laid out are searched, so rows scrolled off
        // screen are not found. Views that are invisible or gone are skipped too.
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE) found.add(view);
        }
        return found;
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * was not found.
     */
    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.findViewById(id));
    }

    /** Builds the activity the screen started last, after checking its type. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // taken only once. If nothing was started, the intent is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void openGroup(int rows) {
        controller = Robolectric.buildActivity(GroupActivity.class).setup();
        group = controller.get();
        list = (RecyclerView) group.findViewById(R.id.group_rv);
        // Waits up to 600 rounds for rows sender names, then up to 100 more for a packet image.
        // With rows 0, only the second wait applies.
        for (int i = 0; i < 600 && views(list, R.id.from_name_tv).size() < rows; i++) step();
        for (int i = 0; i < 100 && views(list, R.id.hb_iv).isEmpty(); i++) step();
    }

    /**
     * index counts among the packets shown now, not among all messages.
     */
    private Dialog tapPacket(int index) {
        views(list, R.id.hb_iv).get(index).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void groupShowsPacketAndGrabRaisesBalance() {
        logIn(20);
        // isTakeHint set to true skips the confirm dialog, so a tap opens the take dialog
        // directly. The last test shows the confirm dialog's checkbox setting it.
        PrefsHelper.putPref(RuntimeEnvironment.getApplication(), "isTakeHint", true, 2);
        openGroup(1);
        assertEquals("20.0", text(group, R.id.money_tv));
        assertEquals("小鱼", text(views(list, R.id.from_name_tv).get(0)));

        Dialog take = tapPacket(0);
        // The grab's answer comes over the network, and the dialog shows its amount part only once
        // that answer arrives.
        for (int i = 0; i < 100 && take.findViewById(R.id.hb_lin).getVisibility() != View.VISIBLE; i++) step();
        float got = Float.parseFloat(text(take, R.id.money_tv));
        assertTrue(got > 0);
        // The group's balance already includes the grab: 20 plus got.
        assertEquals(20 + got, Float.parseFloat(text(group, R.id.money_tv)), 0.001);
        take.dismiss();
        take = tapPacket(0);    // grabs once
        assertEquals("已抢过此红包！", text(take, R.id.already_tv));
        // The amount is compared in Java's default float-to-text form, the same text the first
        // dialog showed.
        assertEquals(got + "", text(take, R.id.money_tv));
        take.dismiss();

        group.findViewById(R.id.room_iv).performClick();
        RoomActivity room = next(group, RoomActivity.class);
        // The room screen fills its title only after its list has loaded; the server has five
        // rooms.
        for (int i = 0; i < 100 && text(room, R.id.room_tv).isEmpty(); i++) step();
        assertEquals("1号红包群", text(room, R.id.room_tv));
        assertEquals(5, ((RecyclerView) room.findViewById(R.id.room_rv)).getAdapter().getItemCount());
        // Each bottom link starts its screen, and next checks the type and uses up the intent.
        group.findViewById(R.id.withdraw_lin).performClick();
        next(group, ZfbActivity.class);
        group.findViewById(R.id.my_lin).performClick();
        next(group, MyActivity.class);
        group.findViewById(R.id.plus_iv).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PayDialog);
        group.findViewById(R.id.back_iv).performClick();
        assertTrue(group.isFinishing());
        controller.destroy();
    }

    @Test
    public void packetGoneShowsCountdownNewMessageHintAndResults() {
        logIn(20);
        PrefsHelper.putPref(RuntimeEnvironment.getApplication(), "isTakeHint", true, 2);
        // Waits for four messages. Scrolling back to the top then leaves the list away from its
        // end when the next message comes.
        openGroup(4);
        list.scrollToPosition(0);
        TextView hint = (TextView) group.findViewById(R.id.newmsg_count_tv);
        // A message that arrives while the list is away from its end is counted in the hint: one
        // message gives 1 条新消息.
        for (int i = 0; i < 100 && hint.getVisibility() != View.VISIBLE; i++) step();
        assertEquals("1 条新消息", text(hint));
        // Tapping the hint hides it. The list then grows to nine items, and the last countdown
        // text reads GO.
        hint.performClick();
        assertEquals(View.GONE, hint.getVisibility());
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() < 9; i++) step();
        assertEquals("GO", text(views(list, R.id.cont_tv).get(views(list, R.id.cont_tv).size() - 1)));

        StandInServer.reset();    // the new packet is gone from the server
        // The newest packet is the last one shown. Opening it after the reset shows the slow text
        // once the server answers.
        Dialog take = tapPacket(views(list, R.id.hb_iv).size() - 1);
        for (int i = 0; i < 100 && take.findViewById(R.id.slow_tv).getVisibility() != View.VISIBLE; i++) step();
        assertEquals(View.VISIBLE, take.findViewById(R.id.slow_tv).getVisibility());
        take.dismiss();

        // All four grabs of the first packet are used, so its dialog shows the slow text at once,
        // with the link to see everyone's grabs.
        list.scrollToPosition(0);
        step();
        take = tapPacket(0);    // the first packet, all four grabs taken
        assertEquals(View.VISIBLE, take.findViewById(R.id.slow_tv).getVisibility());
        assertEquals("查看大家手气", text(take, R.id.hint_tv));
        take.findViewById(R.id.hint_tv).performClick();
        // views() sees only laid-out rows, so a taller screen is set before the result activity is
        // built, giving room for all four grab rows.
        RuntimeEnvironment.setQualifiers("+h800dp");    // room for all four grabs
        ResultActivity result = next(group, ResultActivity.class);
        RecyclerView grabs = (RecyclerView) result.findViewById(R.id.result_rv);
        assertEquals(4, views(grabs, R.id.money_tv).size());
        // Exactly one row carries the best marker, and its amount is the highest of the four. Each
        // amount is parsed after its + and 元 are stripped, so +1.23元 gives 1.23.
        List<View> best = views(grabs, R.id.best_tv);
        assertEquals(1, best.size());
        float max = 0;
        for (View money : views(grabs, R.id.money_tv)) max = Math.max(max, Float.parseFloat(text(money).replaceAll("[+元]", "")));
        assertEquals("+" + max + "元", text(((View) best.get(0).getParent()).findViewById(R.id.money_tv)));
        controller.destroy();
    }

    @Test
    public void roomListFailureClosesTheProgressWithAMessage() {
        logIn(0);
        // First a 500 gives the network toast. Then an HTTP 200 whose room entry has only an id
        // gives the data toast. Either way the progress dialog ends up closed.
        StandInServer.answerNext("/cgi/api.ashx/Get_room", 500, "");
        RoomActivity room = Robolectric.buildActivity(RoomActivity.class).setup().get();
        GroupAccountTest.waitToast();
        assertEquals("网络异常！", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The reset makes waitToast wait for the second toast instead of returning on the first.
        ShadowToast.reset();
        StandInServer.answerNext("/cgi/api.ashx/Get_room", 200, "{\"code\":200,\"content\":[{\"room_id\":1}]}");
        // loadRooms repeats the request on the same screen.
        room.loadRooms();
        GroupAccountTest.waitToast();
        assertEquals("数据异常！", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tapChoosesDialogByBalanceAndHintAndLogoutCloses() {
        // A balance of 5 gets the no-balance dialog, whose pay button opens the pay dialog. After
        // 5 more is added, a balance of 10 gets the confirm dialog instead.
        logIn(5);
        openGroup(0);
        Dialog dialog = tapPacket(0);
        assertTrue(dialog instanceof NoBalanceDialog);
        dialog.findViewById(R.id.pay_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PayDialog);

        UserInfo.getInstance().addMoney(5);
        dialog = tapPacket(0);
        assertTrue(dialog instanceof RobConfirmDialog);
        ((CheckBox) dialog.findViewById(R.id.nohint_cb)).setChecked(true);
        // Robbing with the box checked opens the take dialog and stores isTakeHint as true.
        dialog.findViewById(R.id.rob_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof HbTakeDialog);
        assertTrue((Boolean) PrefsHelper.getPref(group, "isTakeHint", 2));

        // With loginInfo cleared, resuming the group makes it finish.
        PrefsHelper.putPref(group, "loginInfo", "", 1);
        controller.pause().resume();
        assertTrue(group.isFinishing());
        controller.destroy();
    }
}
