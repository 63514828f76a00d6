package com.dorvodex.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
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
import com.dorvodex.config.PayItem;
import com.dorvodex.util.AppUtils;
import com.dorvodex.util.PrefsHelper;
import com.dorvodex.dialog.PayDialog;
import com.dorvodex.dialog.RewardDialog;
import com.dorvodex.service.QhbNotifyService;
import com.dorvodex.service.QhbReceiver;
import com.dorvodex.service.ServiceNotifier;
import com.dorvodex.share.ShareSelectActivity;

import java.util.Random;

public class MainActivity2 extends BaseActivity implements View.OnClickListener,
        QhbReceiver.StateListener {

    private ImageView stateView, grabView, rewardView;
    private TextView countView, moneyView, hornView, contactView;
    private Animation pressAnim;
    private Button openButton, recordButton;
    private AdManager.BannerHolder bannerHolder;
    private boolean pendingShare;
    private boolean notifyAsked;    // the notification access prompt shows once per screen, not on every resume
    private RelativeLayout hintLayout;
    private String[] featureNames = new String[]{"SVIP功能", "手气最佳功能", "抢大包功能", "躲避小包功能", "抢红包加速功能",
            "智能干扰竞争者功能", "息屏抢红包功能", "自动答谢功能", "神秘功能"};
    private AnimationDrawable rewardFrames;
    private View rootView;

    private void copyMatchingEntry(PayItem target, String name) {
        for (PayItem item : AppConfig.getInstance(this).getFunctionItems()) {
            if (item.getKey().equals(name)) {
                target.setPrice(item.getPrice());
                return;
            }
        }
    }

    private void initViews() {
        countView = (TextView) findViewById(R.id.hb_count_tv);
        moneyView = (TextView) findViewById(R.id.hb_money_tv);
        pressAnim = AnimationUtils.loadAnimation(this, R.anim.state_press_anim);
        pressAnim.setInterpolator(new LinearInterpolator());
        stateView = (ImageView) findViewById(R.id.state_iv);
        stateView.setAnimation(pressAnim);
        grabView = (ImageView) findViewById(R.id.iv_home_qiang);
        grabView.setOnClickListener(this);
        openButton = (Button) findViewById(R.id.open_btn);
        openButton.setOnClickListener(this);
        findViewById(R.id.best_lin).setOnClickListener(this);
        findViewById(R.id.svip_lin).setOnClickListener(this);
        findViewById(R.id.mystery_lin).setOnClickListener(this);
        findViewById(R.id.share_lin).setOnClickListener(this);
        findViewById(R.id.min_lin).setOnClickListener(this);
        findViewById(R.id.speedup_lin).setOnClickListener(this);
        findViewById(R.id.big_lin).setOnClickListener(this);
        findViewById(R.id.more_lin).setOnClickListener(this);
        findViewById(R.id.help_btn).setOnClickListener(this);
        recordButton = (Button) findViewById(R.id.record_btn);
        recordButton.setOnClickListener(this);
        rewardView = (ImageView) findViewById(R.id.reward_iv);
        rewardView.setOnClickListener(this);
        rewardView.setOnTouchListener(new View.OnTouchListener() {

            boolean moved;// 是否使用过拖动过移动控件
            float startX, startY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) (event.getX() - startX + 0.5);
                        int dy = (int) (event.getY() - startY + 0.5);
                        if (dx == 0 && dy == 0) {
                            return true;
                        }
                        int width = rootView.getWidth();
                        int height = rootView.getHeight();
                        int viewWidth = view.getWidth();
                        int viewHeight = view.getHeight();
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (!moved) {
                            moved = true;
                            params.leftMargin = width - viewWidth;
                        }
                        params.leftMargin += dx;
                        if (params.leftMargin < 0) {
                            params.leftMargin = 0;
                        } else if (params.leftMargin > width - viewWidth) {
                            params.leftMargin = width - viewWidth;
                        }
                        params.rightMargin = width - viewWidth - params.leftMargin;
                        params.topMargin += dy;
                        if (params.topMargin < 0) {
                            params.topMargin = 0;
                        } else if (params.topMargin > height - viewHeight) {
                            params.topMargin = height - viewHeight;
                        }
                        params.bottomMargin = height - viewHeight - params.topMargin;
                        rewardView.setLayoutParams(params);
                        break;
                    case MotionEvent.ACTION_UP:
                        float dx2 = event.getX() - startX;
                        float dy2 = event.getY() - startY;
                        if (dx2 == 0 && dy2 == 0) {
                            view.performClick();
                        }
                        break;
                }
                return true;
            }
        });
        // 帧动画
        rewardFrames = (AnimationDrawable) rewardView.getBackground();
        rewardFrames.start();
        contactView = (TextView) findViewById(R.id.contact_tv);
        contactView.getPaint().setFlags(contactView.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        contactView.setOnClickListener(this);
        TextView userIdView = (TextView) findViewById(R.id.userid_tv);
        // 第三个参数为存储类型：0 为 int，2 为 boolean
        int userid = (int) PrefsHelper.getPref(this, "userid", 0);
        if (userid == 0) {
            String s = System.currentTimeMillis() + "";
            int begin = 1010000000 + Integer.parseInt(s.substring(s.length() - 6));
            userid = begin + new Random().nextInt(1000000);
            PrefsHelper.putPref(MainActivity2.this, "userid", userid, 0);
        }
        userIdView.setText("用户ID：" + userid);
        hornView = (TextView) findViewById(R.id.horn_tv);
        hornView.setOnClickListener(this);
        initHint();
    }

    private void initHint() {
        hintLayout = (RelativeLayout) findViewById(R.id.hint_rel);
        findViewById(R.id.hint_ok_iv).setOnClickListener(this);
        boolean isHint = (boolean) PrefsHelper.getPref(this, "isHint", 2);
        hintLayout.setVisibility(isHint ? View.GONE : View.VISIBLE);
    }

    private String buildWinnerText() {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            int sec = 1 + random.nextInt(5);
            String s = System.currentTimeMillis() + "";
            int begin = 1010000000 + Integer.parseInt(s.substring(s.length() - 6));
            int id = begin + random.nextInt(1000000);
            String name = featureNames[random.nextInt(featureNames.length)];
            // 10~200元
            float money = (1000 + random.nextInt(19000)) / 100f;
            sb.append("    ").append(sec).append("秒前用户").append(id).append("开通了")
                    .append(name).append("，抢到了").append(money).append("元");
        }
        return sb.toString();
    }

    private void toggleGrab(boolean enable) {
        if (enable) {
            updateGrabState(AppConfig.getInstance(this).isOpenQhb());
            // 需要开启通知使用权
            if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)
                    && !QhbNotifyService.isRunning() && !notifyAsked) {
                notifyAsked = true;
                try {// 尝试直接跳转到通知使用权设置界面
                    startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    stateView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(getApplicationContext(), HintActivity.class)
                                    .putExtra("isNotify", true));
                        }
                    }, 500L);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    try {// 尝试通过设置应用的类名跳转到通知使用权设置界面
                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setClassName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity");
                        startActivity(intent);
                        stateView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(getApplicationContext(), HintActivity.class)
                                        .putExtra("isNotify", true));
                            }
                        }, 500L);
                    } catch (ActivityNotFoundException e2) {
                        e2.printStackTrace();
                        Toast.makeText(this, "您的手机无法自动跳转到通知使用权服务设置界面,请手动前往设置！",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else {
            updateGrabState(false);
        }
    }

    private void updateGrabState(boolean open) {
        stateView.setSelected(open);
        if (open) {
            pressAnim.start();
            openButton.setText("关闭抢红包");
        } else {
            pressAnim.cancel();
            openButton.setText("开启抢红包");
        }
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        pendingShare = enabled;
        toggleGrab(enabled);
    }

    @Override
    public void onOpenChanged(boolean open) {
        updateGrabState(open);
    }

    @Override
    public void onClick(View view) {
        if (!QhbApplication.sdkEnabled) {
            QhbApplication.sdkEnabled = true;
            Analytics.start();
        }
        Intent intent = null;
        int id = view.getId();
        if (id == R.id.iv_home_qiang || id == R.id.open_btn) {
            if (AppConfig.getInstance(this).isServiceEnabled()) {
                sendBroadcast(new Intent(!AppConfig.getInstance(this).isOpenQhb() ?
                        "com.qhb.service.QhbReceiver.ACTION_QHB_OPEN" : "com.qhb.service.QhbReceiver.ACTION_QHB_CLOSE"));
            } else {
                try {// 尝试直接跳转到辅助服务设置界面
                    startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                    stateView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(getApplicationContext(), HintActivity.class));
                        }
                    }, 500L);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "您的手机无法自动跳转到辅助服务设置界面,请手动前往设置！",
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else if (id == R.id.more_lin) {// 更多VIP
            Analytics.onEvent("点击", "更多VIP");
            intent = new Intent(this, SettingActivity.class);
        } else if (id == R.id.best_lin) {// 手气最佳
            if (AppConfig.getInstance(this).isFunctionEnabled("best")) {
                intent = new Intent(this, SettingActivity.class);
            } else {
                Analytics.onEvent("点击", "主页-手气最佳");
                PayItem payItem = new PayItem();
                payItem.setKey("best");
                payItem.setTitle("手气最佳功能");
                payItem.setPrice(AppConfig.getInstance(this).findFunction("best").getPrice());
                copyMatchingEntry(payItem, payItem.getKey());
                new PayDialog(this, payItem).show();
                return;
            }
        } else if (id == R.id.svip_lin) {// SVIP
            if (AppConfig.getInstance(this).isFunctionEnabled("svip")) {
                intent = new Intent(this, SettingActivity.class);
            } else {
                Analytics.onEvent("点击", "主页-SVIP");
                PayItem payItem = new PayItem();
                payItem.setKey("svip");
                payItem.setTitle("SVIP功能");
                payItem.setPrice(AppConfig.getInstance(this).findFunction("svip").getPrice());
                copyMatchingEntry(payItem, payItem.getKey());
                new PayDialog(this, payItem).show();
                return;
            }
        } else if (id == R.id.mystery_lin) {// 神秘功能
            if (AppConfig.getInstance(this).isFunctionEnabled("thunder")) {
                intent = new Intent(this, SettingActivity.class);
            } else {
                Analytics.onEvent("点击", "主页-扫雷埋雷");
                PayItem payItem = new PayItem();
                payItem.setKey("thunder");
                payItem.setTitle("扫雷埋雷专区");
                payItem.setPrice(AppConfig.getInstance(this).findFunction("thunder").getPrice());
                copyMatchingEntry(payItem, payItem.getKey());
                new PayDialog(this, payItem).show();
                return;
            }
        } else if (id == R.id.share_lin) {// 尾号控制
            if (AppConfig.getInstance(this).isFunctionEnabled("tail")) {
                intent = new Intent(this, SettingActivity.class);
            } else {
                Analytics.onEvent("点击", "主页-尾号控制");
                PayItem payItem = new PayItem();
                payItem.setKey("tail");
                payItem.setTitle("尾号控制专区");
                payItem.setPrice(AppConfig.getInstance(this).findFunction("tail").getPrice());
                copyMatchingEntry(payItem, payItem.getKey());
                new PayDialog(this, payItem).show();
                return;
            }
        } else if (id == R.id.min_lin) {// 躲避小包
            if (AppConfig.getInstance(this).isFunctionEnabled("min")) {
                intent = new Intent(this, SettingActivity.class);
            } else {
                Analytics.onEvent("点击", "主页-躲避小包");
                PayItem payItem = new PayItem();
                payItem.setKey("min");
                payItem.setTitle("躲避小包功能");
                payItem.setPrice(AppConfig.getInstance(this).findFunction("min").getPrice());
                copyMatchingEntry(payItem, payItem.getKey());
                new PayDialog(this, payItem).show();
                return;
            }
        } else if (id == R.id.speedup_lin) {// 加速抢
            if (AppConfig.getInstance(this).isFunctionEnabled("speedup")) {
                intent = new Intent(this, SettingActivity.class);
            } else {
                Analytics.onEvent("点击", "主页-加速抢");
                PayItem payItem = new PayItem();
                payItem.setKey("speedup");
                payItem.setTitle("加速抢功能");
                payItem.setPrice(AppConfig.getInstance(this).findFunction("speedup").getPrice());
                copyMatchingEntry(payItem, payItem.getKey());
                new PayDialog(this, payItem).show();
                return;
            }
        } else if (id == R.id.big_lin) {// 抢大包
            if (AppConfig.getInstance(this).isFunctionEnabled("big")) {
                intent = new Intent(this, SettingActivity.class);
            } else {
                Analytics.onEvent("点击", "主页-抢大包");
                PayItem payItem = new PayItem();
                payItem.setKey("big");
                payItem.setTitle("抢大包功能");
                payItem.setPrice(AppConfig.getInstance(this).findFunction("big").getPrice());
                copyMatchingEntry(payItem, payItem.getKey());
                new PayDialog(this, payItem).show();
                return;
            }
        } else if (id == R.id.help_btn) {// 红包帮助
            Analytics.onEvent("点击", "红包帮助");
            intent = new Intent(this, HelpActivity.class);
        } else if (id == R.id.record_btn) {// 红包记录
            if (recordButton.getText().equals("红包记录")) {
                Analytics.onEvent("点击", "红包记录");
                intent = new Intent(this, RecordActivity.class);
            } else {
                Analytics.onEvent("点击", "红包夺宝");
                intent = new Intent(this, WebViewActivity.class)
                        .putExtra("name", "红包夺宝")
                        .putExtra("url", AppConfig.getInstance(this).getTreasureUrl())
                        .putExtra("isExit", true)
                        .putExtra("isDownloadDialog", false);
            }
        } else if (id == R.id.contact_tv) {// 联系我们
            intent = new Intent(this, ContactActivity.class);
        } else if (id == R.id.horn_tv) {// 喇叭
            Analytics.onEvent("点击", "主页喇叭");
            intent = new Intent(this, SettingActivity.class);
        } else if (id == R.id.reward_iv) {// 打赏
            Analytics.onEvent("点击", "打赏");
            new RewardDialog(this).show();
            return;
        } else if (id == R.id.hint_ok_iv) {// 提示引导
            PrefsHelper.putPref(MainActivity2.this, "isHint", true, 2);
            hintLayout.setVisibility(View.GONE);
            return;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_main2, null);
        setContentView(rootView);
        Analytics.start();
        AdManager.init(this);
        bannerHolder = new AdManager.BannerHolder((ViewGroup) findViewById(R.id.banner_lin));
        if (!ServiceNotifier.isInitialized()) {
            sendBroadcast(new Intent("com.qhb.service.QhbReceiver.ACTION_QHB_NOTIFY"));
        }
        QhbReceiver.addListener(this);
        initViews();
        // 获取微信的版本号
        PackageManager pm = getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo("com.tencent.mm", 0);
            AppConfig.getInstance(this).setWxVersionCode(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        QhbReceiver.removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bannerHolder.setVisible(!AppConfig.getInstance(this).isAdRemoved());
        countView.setText(AppConfig.getInstance(this).getHbCount() + "");
        moneyView.setText(AppConfig.getInstance(this).getHbMoney() / 100f + "");
        rewardView.setVisibility(AppConfig.getInstance(this).isRewardEnabled() ? View.VISIBLE : View.GONE);
        hornView.setText(buildWinnerText());
        recordButton.setText(AppUtils.isEmpty(AppConfig.getInstance(this).getTreasureUrl()) ? "红包记录" : "红包夺宝");
        if (pendingShare) {
            pendingShare = false;
            startActivity(new Intent(this, ShareSelectActivity.class)
                    .putExtra("isService", true)
                    .putExtra("title", getString(R.string.app_name))
                    .putExtra("des", "抢你所想，抢你所要！\n绝不错过每一个红包！"));
        }
        toggleGrab(AppConfig.getInstance(this).isServiceEnabled());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
