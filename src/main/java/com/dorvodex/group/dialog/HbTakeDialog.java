/*
 * Shows a red packet taken from a chat message and, when needed, asks the server for this user's
 * share. The constructor loads the sender's avatar and name, then picks one of three states: an
 * amount already recorded, a signed grab request with an opening animation, or a "too slow" view
 * linking to everyone's results. requestHb never touches views. It posts the response or the
 * failure to the handler with a delay. The handler then shows the amount, credits the shared
 * UserInfo total and broadcasts, or it retries. The constructor and the handler share robModel,
 * retryCount and the views looked up on the request branch.
 */
package com.dorvodex.group.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dorvodex.R;
import com.dorvodex.dialog.BaseDialog;
import com.dorvodex.group.activity.ResultActivity;
import com.dorvodex.group.model.CircleTransform;
import com.dorvodex.group.model.MsgItem;
import com.dorvodex.group.model.RobItem;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.AppUtils;
import com.dorvodex.util.HttpUtil;
import com.dorvodex.util.SignBuilder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抢红包
 */
public class HbTakeDialog extends BaseDialog {

    /**
     * Number of retries made after failed requests. It starts at 0 and the handler allows three,
     * so at most four requests go out before the dialog closes.
     */
    private int retryCount;
    private MsgItem robModel;
    private ImageView openIv;
    private LinearLayout hbLayout;
    private TextView moneyTv;

    private AnimationDrawable openAnim;

    private Activity activity;

    public HbTakeDialog(Activity activity, final MsgItem msgItem) {
        super(activity, R.layout.dialog_group_take);
        this.activity = activity;
        robModel = msgItem;
        // Fixed height of 370dp, converted to pixels for this screen.
        setHeight(AppUtils.dp2px(activity, 370f));
        Glide.with(activity)
                .load(msgItem.getIcon())
                .placeholder(R.drawable.user_icon)
                .dontAnimate()
                .transform(new CircleTransform(activity))
                .into((ImageView) findViewById(R.id.icon_iv));
        ((TextView) findViewById(R.id.name_tv)).setText(msgItem.getName());

        // Four or more rob entries are taken to mean the packet is used up. For example, three
        // entries go down the request path and four show the "slow" view.
        if (msgItem.getRobItems().size() < 4) {
            // hbLayout and moneyTv are looked up only on this branch. Handler case 0 uses them,
            // and it can only run after requestHb is called on this branch.
            hbLayout = (LinearLayout) findViewById(R.id.hb_lin);
            moneyTv = (TextView) findViewById(R.id.money_tv);
            // A positive money on the message means this user's share is already known. The amount
            // is shown without a request, and the return skips the animation setup.
            if (msgItem.getMoney() > 0) {
                hbLayout.setVisibility(View.VISIBLE);
                moneyTv.setText("" + msgItem.getMoney());
                ((TextView) findViewById(R.id.already_tv)).setText("已抢过此红包！");
                return;
            }
            openIv = (ImageView) findViewById(R.id.open_iv);
            openIv.setVisibility(View.VISIBLE);
            // The open_iv background must be an AnimationDrawable or this cast throws. Handler
            // case 0 stops the same animation.
            openAnim = (AnimationDrawable) openIv.getBackground();
            openAnim.start();

            // The query carries the packet id and the current user's id, face, nickname and room.
            // buildQuery appends the value from sign() under the "sign" key.
            SignBuilder builder = new SignBuilder();
            builder.put("hbid", msgItem.getHbId())
                    .put("userid", UserInfo.getInstance().getUserId())
                    .put("face", UserInfo.getInstance().getFace())
                    .put("nickname", UserInfo.getInstance().getNickname())
                    .put("room_id", UserInfo.getInstance().getRoomId());
            requestHb("http://api.example/cgi/api.ashx/user_chb_zhenshi?" + builder.buildQuery("sign", builder.sign()));
        } else {
            findViewById(R.id.slow_tv).setVisibility(View.VISIBLE);
            TextView hintTv = (TextView) findViewById(R.id.hint_tv);
            hintTv.setText("查看大家手气");
            hintTv.setTextSize(16);
            hintTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The raw ArrayList cast is needed because putParcelableArrayListExtra takes
                    // an ArrayList. MsgItem creates robItems as an ArrayList for packet messages.
                    activity.startActivity(new Intent(activity, ResultActivity.class)
                            .putExtra("icon", msgItem.getIcon())
                            .putExtra("name", msgItem.getName())
                            .putParcelableArrayListExtra("robItems", (ArrayList) msgItem.getRobItems()));
                    dismissIfShowing();
                }
            });
        }
    }

    private void requestHb(final String url) {
        HttpUtil.getAsync(url, new HttpUtil.ResultCallback<String>() {
            @Override
            public void onError(Exception e) {
                // Failure is posted as what 1 after 100 ms, carrying the url for the retry.
                // Success is posted as what 0 after 500 ms, carrying the body.
                handler.sendMessageDelayed(handler.obtainMessage(1, url), 100);
            }

            @Override
            public void onSuccess(String response) {
                handler.sendMessageDelayed(handler.obtainMessage(0, response), 500);
            }
        });
    }

    // what 0: response arrived, what 1: request failed (obj holds the url to retry)
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The animation stops and the open button hides whatever the response holds.
                    openAnim.stop();
                    openIv.setVisibility(View.GONE);
                    // An empty body shows the "slow" text and leaves the amount layout hidden.
                    if (!AppUtils.isEmpty(msg.obj)) {
                        try {
                            RobItem item = new RobItem();
                            JSONObject json = new JSONObject((String) msg.obj);
                            JSONObject content = json.optJSONObject("result_content");
                            // Without result_content, fields are read from the top-level object.
                            // The exception is when robItems already has an entry for the current
                            // user. isRobbedByMe then copies that entry's money into robModel, so
                            // the amount shown below is the earlier share and nothing is credited
                            // twice.
                            if (content == null) {
                                if (robModel.isRobbedByMe()) {
                                    ((TextView) findViewById(R.id.already_tv)).setText("已抢过此红包！");
                                } else {
                                    item.fromJson(json);
                                    robModel.setMoney(item.getMoney());
                                    // The amount is added to the rounded running total. The
                                    // TAKE_HB broadcast lets receivers refresh.
                                    UserInfo.getInstance().addMoney(item.getMoney());
                                    activity.sendBroadcast(new Intent("com.qhb.TakeReceiver.TAKE_HB"));
                                }
                            } else {
                                item.fromJson(content);
                                robModel.setMoney(item.getMoney());
                                UserInfo.getInstance().addMoney(item.getMoney());
                                activity.sendBroadcast(new Intent("com.qhb.TakeReceiver.TAKE_HB"));
                            }
                            hbLayout.setVisibility(View.VISIBLE);
                            moneyTv.setText(robModel.getMoney() + "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, "数据异常，请重试！", Toast.LENGTH_SHORT).show();
                            dismissIfShowing();
                        }
                    } else {
                        findViewById(R.id.slow_tv).setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    // Each failure increments retryCount before resending. The counts go 1, 2, 3,
                    // and the fourth failure shows the network toast and closes the dialog.
                    if (retryCount < 3) {
                        retryCount++;
                        requestHb((String) msg.obj);
                    } else {
                        Toast.makeText(activity, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                        dismissIfShowing();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    });

}
