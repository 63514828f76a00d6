/*
 * Runs the app's main screen: it reads counters and feature switches from AppConfig, shows the
 * service state, and sends the user to other screens. QhbReceiver calls back into it through
 * onEnabledChanged and onOpenChanged. Those callbacks and onResume both pass through toggleDialog
 * and updateState, so the hint dialog and the state animations always follow the latest config.
 * onCreate must inflate and keep rootView before initViews runs, because the draggable reward icon
 * measures its bounds against that root.
 */
package com.dorvodex.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.sdk.Analytics;
import com.dorvodex.R;
import com.dorvodex.config.AdManager;
import com.dorvodex.config.AppConfig;
import com.dorvodex.dialog.AccessibilityHintDialog;
import com.dorvodex.dialog.RewardDialog;
import com.dorvodex.service.QhbReceiver;
import com.dorvodex.service.ServiceNotifier;
import com.dorvodex.util.PrefsHelper;
import com.dorvodex.util.UpdateManager;

import java.util.Random;

/**
 * Registers itself as a QhbReceiver.StateListener in onCreate and unregisters in onDestroy, so
 * callbacks only reach a live activity.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, QhbReceiver.StateListener {

    private View rootView;

    private TextView hbCountTv, hbMoneyTv;

    private Animation pressAnim;
    private ImageView stateIv, caishenIv, rewardIv;
    private TextView contactTv, hornTv;

    private Button recommendBtn;

    private AnimationDrawable rewardDrawable, caishenDrawable;

    /**
     * Pool of labels that buildNoticeText picks from at random for each notice entry.
     */
    private String featureNames[] = new String[] {
            "SVIP功能", "手气最佳功能", "抢大包功能", "躲避小包功能", "抢红包加速功能", "智能干扰竞争者功能", "息屏抢红包功能", "自动答谢功能",
            "神秘功能"
    };

    private AdManager.BannerHolder banner;

    /**
     * Created lazily on the first disabled-service callback and then reused, so at most one hint
     * dialog instance exists per activity.
     */
    private AccessibilityHintDialog dialog;

    /**
     * Needs setContentView to have run already, since every findViewById here returns null
     * otherwise.
     */
    private void initViews() {
        hbCountTv = (TextView) findViewById(R.id.hb_count_tv);
        hbMoneyTv = (TextView) findViewById(R.id.hb_money_tv);

        pressAnim = AnimationUtils.loadAnimation(this, R.anim.state_press_anim);
        pressAnim.setInterpolator(new LinearInterpolator());

        stateIv = (ImageView) findViewById(R.id.state_iv);
        stateIv.setAnimation(pressAnim);

        caishenIv = (ImageView) findViewById(R.id.caishen_iv);
        caishenIv.setOnClickListener(this);
        // The cast assumes the layout gives caishen_iv an AnimationDrawable background, and
        // updateState starts and stops it.
        caishenDrawable = (AnimationDrawable) caishenIv.getBackground();

        findViewById(R.id.vip_btn).setOnClickListener(this);
        recommendBtn = (Button) findViewById(R.id.recomm_btn);
        recommendBtn.setOnClickListener(this);
        findViewById(R.id.share_btn).setOnClickListener(this);
        findViewById(R.id.help_btn).setOnClickListener(this);
        findViewById(R.id.record_btn).setOnClickListener(this);

        rewardIv = (ImageView) findViewById(R.id.reward_iv);
        rewardIv.setOnClickListener(this);
        // Lets the user drag the reward icon inside rootView; a press-and-release with no movement
        // is turned into a click.
        rewardIv.setOnTouchListener(new View.OnTouchListener() {
            float startX, startY;
            boolean moved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // Adding 0.5 before the int cast rounds positive offsets, e.g. 2.6 becomes
                        // 3, so tiny jitters under half a pixel count as no movement.
                        int moveX = (int) (event.getX() - startX + 0.5);
                        int moveY = (int) (event.getY() - startY + 0.5);
                        if (moveX == 0 && moveY == 0) {
                            return true; // 没有移动不响应
                        }
                        int rootWidth = rootView.getWidth();
                        int rootHeight = rootView.getHeight();
                        int width = v.getWidth();
                        int height = v.getHeight();
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        // On the first real move the left margin is reset to rootWidth - width,
                        // treating the icon as sitting flush right. With root 1080 and icon 120,
                        // it starts at 960, and a move of -40 places it at 920.
                        if (!moved) {
                            moved = true;
                            lp.leftMargin = rootWidth - width;
                        }
                        lp.leftMargin = lp.leftMargin + moveX;
                        if (lp.leftMargin < 0) {
                            lp.leftMargin = 0;
                        } else if (lp.leftMargin > rootWidth - width) {
                            lp.leftMargin = rootWidth - width;
                        }
                        // Right and bottom margins are set to complement left and top, so in each
                        // axis margin plus size plus the opposite margin always equals the root
                        // dimension.
                        lp.rightMargin = rootWidth - width - lp.leftMargin;
                        lp.topMargin = lp.topMargin + moveY;
                        if (lp.topMargin < 0) {
                            lp.topMargin = 0;
                        } else if (lp.topMargin > rootHeight - height) {
                            lp.topMargin = rootHeight - height;
                        }
                        lp.bottomMargin = rootHeight - height - lp.topMargin;
                        rewardIv.setLayoutParams(lp);
                        return true;
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Because this listener consumes ACTION_DOWN, the normal click never
                        // fires, so a release at exactly the press point calls performClick by
                        // hand.
                        if (event.getX() - startX == 0 && event.getY() - startY == 0) { // 没有移动
                            v.performClick();
                            return true;
                        }
                        break;
                }
                return true;
            }
        });
        rewardDrawable = (AnimationDrawable) rewardIv.getBackground();
        rewardDrawable.start();

        contactTv = (TextView) findViewById(R.id.contact_tv);
        contactTv.getPaint().setFlags(contactTv.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        contactTv.setOnClickListener(this);

        TextView useridTv = (TextView) findViewById(R.id.userid_tv);
        // Generate and store a user id on first launch
        int userId = (Integer) PrefsHelper.getPref(this, "userid", 0);
        if (userId == 0) {
            String timestamp = System.currentTimeMillis() + "";
            timestamp = timestamp.substring(timestamp.length() - 6);
            userId = 1010000000 + Integer.parseInt(timestamp)
                    + new Random().nextInt(1000000);
            PrefsHelper.putPref(this, "userid", userId, 0);
        }
        useridTv.setText("用户ID：" + userId);

        hornTv = (TextView) findViewById(R.id.horn_tv);
    }

    /**
     * Builds ten randomized entries in one string. Each has a 1..5 second age, an id built the
     * same way as in initViews, a random feature name, and an amount from (0..18999 + 1000) / 100,
     * i.e. 10.0 to 199.99.
     */
    private String buildNoticeText() {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            int consume = random.nextInt(5) + 1;

            long currentTimeMillis = System.currentTimeMillis();
            String timestamp = currentTimeMillis + "";
            timestamp = timestamp.substring(timestamp.length() - 6);

            int userId = 1010000000 + Integer.parseInt(timestamp) + random.nextInt(1000000);
            String txt = featureNames[random.nextInt(featureNames.length)];
            float money = (random.nextInt(19000) + 1000) / 100f;
            sb.append("    ").append(consume).append("秒前用户")
                    .append(userId).append("开通了").append(txt)
                    .append("，抢到了").append(money).append("元");
        }
        return sb.toString();
    }

    /**
     * true means the service is on: hide any hint and sync the animations with the stored open
     * flag. false shows the accessibility hint dialog instead.
     */
    private void toggleDialog(boolean enable) {
        if (enable) {
            if (dialog != null) {
                dialog.dismissIfShowing();
            }
            updateState(AppConfig.getInstance(this).isOpenQhb());
        } else {
            if (dialog == null) {
                dialog = new AccessibilityHintDialog(this);
            }
            dialog.show();
        }
    }

    /**
     * The selected state drives the state icon's look, while the press animation and the caishen
     * frames run only while the service is open.
     */
    private void updateState(boolean isOpen) {
        stateIv.setSelected(isOpen);
        if (isOpen) {
            pressAnim.start();
            caishenDrawable.start();
        } else {
            caishenDrawable.stop();
            pressAnim.cancel();
        }
    }

    @Override
    public void onEnabledChanged(boolean enable) {
        toggleDialog(enable);
    }

    @Override
    public void onOpenChanged(boolean isOpen) {
        updateState(isOpen);
    }

    /**
     * The static sdkEnabled flag makes Analytics.start run only on the first click after the
     * process starts.
     */
    @Override
    public void onClick(View v) {
        if (!QhbApplication.sdkEnabled) {
            QhbApplication.sdkEnabled = true;
            Analytics.start();
        }
        int id = v.getId();
        if (id == R.id.caishen_iv) {
            // When the service is on, the broadcast asks to flip the current open state: it sends
            // CLOSE if it is open and OPEN otherwise.
            if (AppConfig.getInstance(this).isServiceEnabled()) {
                Intent intent = new Intent(
                        AppConfig.getInstance(this).isOpenQhb() ? "com.qhb.service.QhbReceiver.ACTION_QHB_CLOSE"
                                : "com.qhb.service.QhbReceiver.ACTION_QHB_OPEN");
                sendBroadcast(intent);
            } else {
                try {
                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    startActivity(intent);
                    // The 300 ms delay lets the settings screen open first, so HintActivity is
                    // shown on top of it.
                    stateIv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(getApplicationContext(), HintActivity.class));
                        }
                    }, 300);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "您的手机无法自动跳转到服务设置界面,请手动前往辅助服务设置界面！",
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }

        } else {
            // Each button maps to one target activity. reward_iv shows a dialog instead and leaves
            // intent null, so nothing is started for it.
            Intent intent = null;
            if (id == R.id.vip_btn) {
                Analytics.onEvent("点击", "VIP功能");
                intent = new Intent(this, SettingActivity.class);
            } else if (id == R.id.share_btn) {
                Analytics.onEvent("点击", "分享好友");
                intent = new Intent(this, com.dorvodex.share.ShareSelectActivity.class);
            } else if (id == R.id.help_btn) {
                Analytics.onEvent("点击", "红包帮助");
                intent = new Intent(this, HelpActivity.class);
            } else if (id == R.id.record_btn) {
                Analytics.onEvent("点击", "红包记录");
                intent = new Intent(this, RecordActivity.class);
            } else if (id == R.id.contact_tv) {
                intent = new Intent(this, ContactActivity.class);
            } else if (id == R.id.reward_iv) {

                Analytics.onEvent("点击", "打赏");

                new RewardDialog(this).show();
            }
            if (intent != null) {
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null parent means no layout params from a container; the view is kept as rootView
        // for the drag limits.
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        setContentView(rootView);

        banner = new AdManager.BannerHolder((ViewGroup) findViewById(R.id.banner_lin));

        // The notify broadcast is sent only if ServiceNotifier has not already been set up.
        if (!ServiceNotifier.isInitialized()) {
            sendBroadcast(new Intent("com.qhb.service.QhbReceiver.ACTION_QHB_NOTIFY"));
        }
        QhbReceiver.addListener(this);

        UpdateManager.checkUpdate(this);
        // initViews runs after setContentView and after listener registration.
        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        QhbReceiver.removeListener(this);
        if (dialog != null) {
            dialog.dismissIfShowing();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume re-reads AppConfig, so changes made on other screens show up on return. The
        // money is stored in cents and shown divided by 100, e.g. 1250 becomes 12.5.
        banner.setVisible(!AppConfig.getInstance(this).isAdRemoved());
        hbCountTv.setText(AppConfig.getInstance(this).getHbCount() + "");
        hbMoneyTv.setText(AppConfig.getInstance(this).getHbMoney() / 100f + "");
        int visibility = AppConfig.getInstance(this).isRewardEnabled() ? View.VISIBLE : View.GONE;
        rewardIv.setVisibility(visibility);
        // The notice text is rebuilt on every resume, so it changes each time the screen returns.
        hornTv.setText(buildNoticeText());

        recommendBtn.setVisibility(AppConfig.getInstance(this).isRecommendEnabled() ? View.VISIBLE : View.GONE);
        // This only ever shows the contact link; it is never hidden here.
        if (AppConfig.getInstance(this).isContactEnabled()) {
            contactTv.setVisibility(View.VISIBLE);
        }
        // Re-checks the service on every resume, so returning from the accessibility settings
        // either dismisses the hint or shows it again.
        toggleDialog(AppConfig.getInstance(this).isServiceEnabled());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
