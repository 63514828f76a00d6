/*
 * Runs a group room screen that polls the server on a background thread for the current red
 * envelope ("hb") and the records of users grabbing it, and shows them as a chat-style list.
 * HbPollTask never touches the list itself: it builds MsgItem objects and posts them to the
 * main-thread handler, which appends them, runs a 5-second countdown before each new hb, and
 * schedules the user_chb request. The polling flag ties the two threads together: onCreate sets it
 * before starting the thread, and onDestroy or a JSON error clears it. Clicks, a scroll listener
 * and a broadcast receiver keep the balance label and the unread-count label in step.
 */
package com.dorvodex.group.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.group.adapter.MessageAdapter;
import com.dorvodex.group.dialog.HbTakeDialog;
import com.dorvodex.group.dialog.NoBalanceDialog;
import com.dorvodex.group.dialog.PayDialog;
import com.dorvodex.group.dialog.RobConfirmDialog;
import com.dorvodex.group.model.MsgItem;
import com.dorvodex.group.model.RobItem;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.AppUtils;
import com.dorvodex.util.HttpUtil;
import com.dorvodex.util.PrefsHelper;
import com.dorvodex.util.SignBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupActivity extends BaseActivity implements View.OnClickListener, MessageAdapter.OnMessageClickListener {
    /**
     * Read by both the poll thread and the handler, hence volatile; handler cases 0, 1 and 3 drop
     * their work once it is false.
     */
    private volatile boolean polling;
    /**
     * Sleep between polls: 0 until the first response, 500 ms while waiting, and 6100 ms while a
     * countdown runs.
     */
    private long delayMs;
    /**
     * Seconds left in the current countdown; handleHbInfo sets it to 5 and handler case 0 counts
     * it down.
     */
    private int countdown;
    private List<MsgItem> messages;
    private MessageAdapter adapter;
    /**
     * Current hb message; null until the first response, and rob records from each poll are
     * attached to it.
     */
    private MsgItem firstHb;
    private TextView moneyTv;
    private TextView newMsgCountTv;
    private TakeHbReceiver takeHbReceiver;
    private RecyclerView recyclerView;
    /**
     * Position in result_content of the next rob record to process, from 0 to 3; four records end
     * a round.
     */
    private int index;
    private int lastIndex;
    private int newMsgCount;
    /**
     * Message codes: 0 is a countdown tick, 1 appends the MsgItem in obj, 2 shows a network toast,
     * 3 sends the user_chb request.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (!polling) return true;
                    // Only the first tick (countdown 5) adds the hint row; later ticks overwrite
                    // its text.
                    if (countdown == 5) {
                        MsgItem item = new MsgItem(R.layout.item_msg_hint);
                        item.setName("系统提示");
                        item.setContent(countdown + "");
                        messages.add(item);
                        if (AppUtils.isAtBottom(recyclerView))
                            scrollToLatestAndHideHint();
                        else showNewMsgHint();
                    }
                    if (countdown > 0) {
                        // Relies on the hint being the last row; the 6100 ms poll delay set with
                        // the countdown keeps new rows from arriving meanwhile. Trace: ticks show
                        // 5, 4, 3, 2, 1 one second apart, then "GO", and the hb row follows 100 ms
                        // later.
                        messages.get(messages.size() - 1).setContent(countdown + "");
                        countdown--;
                        handler.sendMessageDelayed(handler.obtainMessage(0, msg.obj), 1000);
                    } else {
                        messages.get(messages.size() - 1).setContent("GO");
                        // Clears any stray pending ticks so the countdown cannot restart after
                        // "GO".
                        if (handler.hasMessages(0)) handler.removeMessages(0);
                        handler.sendMessageDelayed(handler.obtainMessage(1, msg.obj), 100);
                    }
                    break;
                case 1:
                    if (!polling) return true;
                    MsgItem item = (MsgItem) msg.obj;
                    messages.add(item);
                    if (item.getItemType() == R.layout.item_msg_hb) {
                        // On entry the list holds only the opening tip, so the first hb makes the
                        // size 2 and is not charged; only later hbs posted by the current user
                        // take 10 from the local balance.
                        if (messages.size() > 2) {
                            if (item.getUserId() == UserInfo.getInstance().getUserId()) {
                                UserInfo.getInstance().addMoney(-10);
                                moneyTv.setText(UserInfo.getInstance().getMoney() + "");

                            }
                        }
                    }
                    // Auto-scrolls only when the user is already at the bottom; otherwise the
                    // unread count grows.
                    if (AppUtils.isAtBottom(recyclerView)) scrollToLatestAndHideHint();
                    else showNewMsgHint();
                    break;
                case 2:
                    Toast.makeText(getApplicationContext(), "网络异常！", Toast.LENGTH_SHORT).show();
                    return true;
                case 3:
                    if (!polling) return true;
                    // Drops duplicate queued code-3 messages so one user_chb request is sent per
                    // firing.
                    if (handler.hasMessages(3)) handler.removeMessages(3);
                    requestUserChb();
                    return true;
                default:
                    return true;
            }
            // Only cases 0 and 1 reach this refresh; the other cases return early.
            adapter.notifyDataSetChanged();
            return true;
        }

        /**
         * 调用 user_chb 接口，结果不处理
         */
        private void requestUserChb() {
            SignBuilder signBuilder = new SignBuilder();
            // Signs the current hb id and room id; the sign is appended to the query as "sign".
            signBuilder.put("hbid", firstHb.getHbId()).put("room_id", UserInfo.getInstance().getRoomId());
            String url = "http://api.backend.example/cgi/api.ashx/user_chb?" + signBuilder.buildQuery("sign", signBuilder.sign());
            HttpUtil.getAsync(url, new HttpUtil.ResultCallback<String>() {
                @Override
                public void onSuccess(String response) {
                }

                @Override
                public void onError(Exception e) {
                }
            });
        }
    });

    /**
     * 显示新消息数提醒
     */
    private void showNewMsgHint() {
        newMsgCount++;
        newMsgCountTv.setText(newMsgCount + " 条新消息");
        if (newMsgCountTv.getVisibility() == View.GONE)
            newMsgCountTv.setVisibility(View.VISIBLE);
    }

    /**
     * 滑动到最新数据，隐藏提醒
     */
    private void scrollToLatestAndHideHint() {
        // Resetting the count here is what hides the label until the next unseen row.
        recyclerView.smoothScrollToPosition(messages.size() - 1);
        newMsgCount = 0;
        if (newMsgCountTv.getVisibility() == View.VISIBLE)
            newMsgCountTv.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(int position) {
        final MsgItem item = messages.get(position);
        // The balance check applies only while the hb has fewer than 4 rob records; below 10 the
        // no-balance dialog replaces the take dialogs.
        if (item.getRobItems().size() < 4 && UserInfo.getInstance().getMoney() < 10) {
            new NoBalanceDialog(this).show();
            return;
        }
        // The "isTakeHint" preference, read as a boolean, chooses which dialog handles the take.
        if ((boolean) PrefsHelper.getPref(this, "isTakeHint", 2))
            new HbTakeDialog(this, item).show();
        else
            new RobConfirmDialog(this, item).show();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Back finishes at once; every other id either sets an intent or acts directly.
        if (viewId == R.id.back_iv) {
            finish();
            return;
        }
        Intent intent = null;
        if (viewId == R.id.room_iv) intent = new Intent(this, RoomActivity.class);
        else if (viewId == R.id.plus_iv || viewId == R.id.pay_lin)
            new PayDialog(this).show();
        else if (viewId == R.id.withdraw_lin)
            intent = new Intent(this, ZfbActivity.class);
        else if (viewId == R.id.my_lin) intent = new Intent(this, MyActivity.class);
        else if (viewId == R.id.newmsg_count_tv) scrollToLatestAndHideHint();
        // Dialogs and the scroll have already run, so only the navigation ids start an activity
        // here.
        if (intent != null) startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);

        findViewById(R.id.back_iv).setOnClickListener(this);
        findViewById(R.id.room_iv).setOnClickListener(this);
        findViewById(R.id.plus_iv).setOnClickListener(this);
        findViewById(R.id.pay_lin).setOnClickListener(this);
        findViewById(R.id.withdraw_lin).setOnClickListener(this);
        findViewById(R.id.my_lin).setOnClickListener(this);

        moneyTv = (TextView) findViewById(R.id.money_tv);

        newMsgCountTv = (TextView) findViewById(R.id.newmsg_count_tv);
        newMsgCountTv.setOnClickListener(this);

        // Starts with one tip row, which is why handler case 1 waits for more than two rows before
        // charging.
        messages = new ArrayList<>();
        MsgItem item = new MsgItem(R.layout.item_msg_hint);
        item.setName("温馨提示");
        item.setContent("抢包金额最小的发，系统自动代发！红包正在派发中，请稍候！");
        messages.add(item);

        adapter = new MessageAdapter(this, messages);
        adapter.setListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.group_rv);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Reaching the bottom by hand, once scrolling stops, clears the unread hint.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && AppUtils.isAtBottom(GroupActivity.this.recyclerView))
                    scrollToLatestAndHideHint();
            }
        });

        takeHbReceiver = new TakeHbReceiver();
        // Registered before polling starts, so balance broadcasts are caught from the first hb.
        registerReceiver(takeHbReceiver, new IntentFilter(TakeHbReceiver.TAKE_HB));
        polling = true;    // set before the thread starts, so an onDestroy that comes first stops it
        new Thread(new HbPollTask()).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The poll thread notices this only after its current sleep, up to 6100 ms later.
        polling = false;
        if (takeHbReceiver != null) unregisterReceiver(takeHbReceiver);
        // Cancels a queued user_chb request; queued codes 0 and 1 are dropped by their own polling
        // checks.
        if (handler.hasMessages(3)) handler.removeMessages(3);
        // Tells the server the user left the room; both outcomes are ignored.
        SignBuilder signBuilder = new SignBuilder();
        signBuilder
                .put("userid", UserInfo.getInstance().getUserId())
                .put("room_id", UserInfo.getInstance().getRoomId());
        String url = "http://api.backend.example/cgi/api.ashx/userOut_room?" + signBuilder.buildQuery("sign", signBuilder.sign());
        HttpUtil.getAsync(url, new HttpUtil.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        moneyTv.setText(UserInfo.getInstance().getMoney() + "");
        // Closes the room once loginInfo is empty, as it is after the logout in MyActivity.
        if (AppUtils.isEmpty(PrefsHelper.getPref(this, "loginInfo", 1))) finish();
    }

    /**
     * Refreshes the balance label when a TAKE_HB broadcast arrives.
     */
    class TakeHbReceiver extends BroadcastReceiver {
        public static final String TAKE_HB = "com.qhb.TakeReceiver.TAKE_HB";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case TAKE_HB:
                    moneyTv.setText(UserInfo.getInstance().getMoney() + "");
            }
        }
    }

    /**
     * Background loop that fetches New_hbInfo, compares it with firstHb and index, and posts rows
     * to the handler.
     */
    class HbPollTask implements Runnable {
        String url;

        @Override
        public void run() {
            SignBuilder signBuilder = new SignBuilder();
            signBuilder.put("room_id", UserInfo.getInstance().getRoomId());
            // The URL is built once, so the room id read here is used for the whole loop.
            url = "http://api.backend.example/cgi/api.ashx/New_hbInfo?" + signBuilder.buildQuery("sign", signBuilder.sign());
            while (polling) {
                pollHbInfo();
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 获取最新消息并更新到UI
         */
        private void pollHbInfo() {
            String result = HttpUtil.httpGet(url);
            // An empty response skips this round; the loop still sleeps delayMs, which is 0 before
            // the first response.
            if (AppUtils.isEmpty(result)) return;
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(result);
                JSONArray rets = jsonObject.optJSONArray("result_content");
                // First response: the hb is shown at once with no countdown, and user_chb fires
                // after UserInfo's timestamp in ms.
                if (firstHb == null) {
                    index = 0;
                    lastIndex = 0;
                    handleHbInfo(jsonObject, false);
                    delayMs = 500;
                    handler.sendEmptyMessageDelayed(3, UserInfo.getInstance().getTimestamp());
                } else if (rets == null || (rets.length() == 4 && index == 0)) {
                    // The first record still belongs to the current hb, so the next hb is loaded
                    // with a countdown.
                    if (rets != null && firstHb.getHbId().equals(rets.getJSONObject(0).getString("hbid"))) {
                        index = 0;
                        lastIndex = 0;
                        handleHbInfo(jsonObject, true);
                    } else {
                        // Otherwise polling continues every 500 ms, and a user_chb request is
                        // scheduled.
                        delayMs = 500;
                        handler.sendEmptyMessageDelayed(3, UserInfo.getInstance().getTimestamp());
                    }
                } else {
                    //index 记录已处理到的抢包记录位置
                    for (int i = index; i < rets.length(); i++) {
                        JSONObject item = rets.getJSONObject(i);
                        MsgItem msgItem = new MsgItem(R.layout.item_msg_rob);
                        msgItem.setUserId(item.getInt("userid"));
                        msgItem.setIcon(item.getString("face"));
                        msgItem.setName(item.getString("nickname"));
                        msgItem.setFromName(firstHb.getName());
                        RobItem robItem = new RobItem();
                        robItem.setUserId(msgItem.getUserId());
                        robItem.setIcon(msgItem.getIcon());
                        robItem.setName(msgItem.getName());
                        robItem.setDate(item.getString("date"));
                        robItem.setMoney((float) item.getDouble("money"));
                        firstHb.addRobItem(robItem);
                        // Posted rather than added here, because the list and adapter belong to
                        // the main thread.
                        handler.sendMessageDelayed(handler.obtainMessage(1, msgItem), 100);
                        //轮询完成，重新开始获取新的红包信息
                        if (index == 3) {
                            index = 0;
                            lastIndex = 0;
                            handleHbInfo(jsonObject, true);
                            MsgItem nextMsg = new MsgItem(R.layout.item_msg_next);
                            nextMsg.setIcon(firstHb.getIcon());
                            nextMsg.setName(firstHb.getName());
                            handler.sendMessageDelayed(handler.obtainMessage(1, nextMsg), 100);
                            return;
                        }
                        index++;
                        lastIndex = index;
                    }
                    if (lastIndex == index) handler.sendEmptyMessageDelayed(3, UserInfo.getInstance().getTimestamp());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed response stops polling for the rest of this activity's life.
                polling = false;
            }
        }

        /**
         * 处理发红包信息
         *
         * @param jsonObject 发红包完整json信息
         * @param hasCountdown   是否显示红包倒计时
         * @throws JSONException
         */
        private void handleHbInfo(JSONObject jsonObject, boolean hasCountdown) throws JSONException {
            // Replaces the previous hb, so rob records from later polls attach to this one.
            firstHb = new MsgItem(R.layout.item_msg_hb);
            JSONObject fhbObject = jsonObject.getJSONObject("fhbinfo");
            firstHb.setUserId(fhbObject.getInt("userid"));
            firstHb.setIcon(fhbObject.getString("face"));
            firstHb.setName(fhbObject.getString("nickname"));
            firstHb.setHbId(fhbObject.getString("hbid"));
            if (hasCountdown) {
                countdown = 5;
                // Long enough to cover the 500 ms start delay, five 1 s ticks and the 100 ms hb
                // post.
                delayMs = 6100;
                handler.sendMessageDelayed(handler.obtainMessage(0, firstHb), 500);
            } else
                handler.sendMessageDelayed(handler.obtainMessage(1, firstHb), 100);
        }
    }
}
