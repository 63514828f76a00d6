/*
 * Reads the bundled app_config.json into a JSONObject and a list of PayItem, and answers feature,
 * payment, text and switch queries from them. Purchase and open state, picks, records and install
 * time live in the "app_config" SharedPreferences, and PayItem objects are kept in step with the
 * "buy_" and "open_" keys. getInstance keeps one instance bound to the application context.
 */
package com.dorvodex.config;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.dorvodex.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 应用配置（每个应用一个实例）。
 * 服务器下发的值（商品、价格、支付开关、折扣、文案、链接、开关）随主程序放在 res/raw/app_config.json；
 * 状态（购买、开启的功能、选择、红包记录、安装时间等）保存在 SharedPreferences。
 */
public class AppConfig {

    private static final String PREFS = "app_config";
    /**
     * Full class name compared against each entry of the enabled accessibility services setting.
     */
    private static final String SERVICE = "com.dorvodex.service.HongbaoService";

    private static AppConfig instance;

    private Context context;
    private SharedPreferences prefs;
    /**
     * Starts empty, so every opt getter returns its default (false, 10 or "") when the config file
     * cannot be read or parsed.
     */
    private JSONObject data = new JSONObject();
    private List<PayItem> functionItems = new ArrayList<>();
    /**
     * loaded becomes true only after a full successful parse; loading is true only while
     * loadVipProducts runs.
     */
    private boolean loaded;
    private boolean loading;

    private AppConfig(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The install time is written only when the key is absent, so it is kept across later
        // launches and instances.
        if (!prefs.contains("installTime")) {
            prefs.edit().putLong("installTime", System.currentTimeMillis()).apply();
        }
        loadVipProducts();
    }

    public static synchronized AppConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The check compares application contexts, so callers may pass any Context; a new
        // instance, which rereads the file, is made only when none exists or the application
        // context differs.
        if (instance == null || instance.context != app) {
            instance = new AppConfig(app);
        }
        return instance;
    }

    /** 读取配置文件中的商品与开关，并恢复已购买/已开启状态 */
    public void loadVipProducts() {
        loading = true;
        try {
            InputStream in = context.getResources().openRawResource(R.raw.app_config);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Copies the raw resource into memory in 4 KB chunks until read returns -1, then
            // decodes the bytes as UTF-8.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            data = new JSONObject(out.toString("UTF-8"));
            List<PayItem> items = new ArrayList<>();
            // A missing "products" array or a product without key, name or price throws after data
            // has been replaced: functionItems keeps its previous list and loaded stays false.
            JSONArray products = data.getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                PayItem item = new PayItem();
                item.setKey(p.getString("key"));
                item.setTitle(p.getString("name"));
                item.setPrice((float) p.getDouble("price"));
                // A product's state is restored from "buy_<key>" and "open_<key>", e.g.
                // "buy_svip"; keys never stored read as false.
                item.setPurchased(prefs.getBoolean("buy_" + item.getKey(), false));
                item.setSelected(prefs.getBoolean("open_" + item.getKey(), false));
                items.add(item);
            }
            // The list is replaced rather than edited, so a reload yields new PayItem objects and
            // drops changes such as a discount set on the old ones.
            functionItems = items;
            loaded = true;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // Runs after both success and a caught failure, so loading is cleared for either outcome.
        loading = false;
    }

    public List<PayItem> getFunctionItems() {
        return functionItems;
    }

    /**
     * Linear search by exact key; an unknown key gives null, which isPurchased reads as not
     * purchased and applyFunctionByKey ignores.
     */
    public PayItem findFunction(String key) {
        for (PayItem item : functionItems) {
            if (item.getKey().equals(key)) {
                return item;
            }
        }
        return null;
    }

    private boolean isPurchased(String key) {
        PayItem item = findFunction(key);
        return item != null && item.isPurchased();
    }

    /** 购买结果：记下该功能已购买，并开启它 */
    public void applyFunctionByKey(String key, boolean purchased) {
        PayItem item = findFunction(key);
        if (item == null) {
            // Keys not in the loaded product list are ignored and nothing is saved.
            return;
        }
        item.setPurchased(purchased);
        prefs.edit().putBoolean("buy_" + key, purchased).apply();
        // Opening follows the purchase flag, so a call with false also turns the feature off and
        // stores "open_<key>" as false.
        setFunctionOpen(item, purchased);
    }

    public void setFunctionOpen(PayItem item, boolean open) {
        item.setSelected(open);
        prefs.edit().putBoolean("open_" + item.getKey(), open).apply();
    }

    /** 已购买此功能，或拥有 VIP 会员（包含所有功能） */
    public boolean isFunctionEnabled(String key) {
        // Any one of svip, year or half turns on every feature key, even one with no product
        // entry; otherwise the key's own buy flag decides. For example, with only "half" bought,
        // isAdRemoved returns true.
        return hasAnyVip() || isPurchased(key);
    }

    public boolean hasSvip() {
        return isPurchased("svip");
    }

    public boolean hasYearVip() {
        return isPurchased("year");
    }

    public boolean hasAnyVip() {
        return hasSvip() || hasYearVip() || isPurchased("half");
    }

    /** 已关闭广告（购买了 ad 功能或 VIP），不再显示横幅 */
    public boolean isAdRemoved() {
        return isFunctionEnabled("ad");
    }

    // 支付方式开关：微信、支付宝、QQ钱包、银联

    public boolean isWeixinPayEnabled() {
        return data.optBoolean("payWeixin");
    }

    public boolean isAlipayEnabled() {
        return data.optBoolean("payAlipay");
    }

    public boolean isQqPayEnabled() {
        return data.optBoolean("payQQ");
    }

    public boolean isUnionPayEnabled() {
        return data.optBoolean("payUnion");
    }

    // 各支付方式的限时折扣（几折，5 到 10 之间才生效）

    public float getWeixinRate() {
        // A missing rate reads as 10; these getters return the stored number as is and apply no
        // range check.
        return (float) data.optDouble("rateWeixin", 10);
    }

    public float getAlipayRate() {
        return (float) data.optDouble("rateAlipay", 10);
    }

    public float getQqRate() {
        return (float) data.optDouble("rateQQ", 10);
    }

    public float getUnionRate() {
        return (float) data.optDouble("rateUnion", 10);
    }

    // 文案与链接

    public String getNoticeText() {
        return data.optString("notice");
    }

    /** 开屏图片地址 */
    public String getSplashImageUrl() {
        return data.optString("splashImage");
    }

    /** 点击开屏图片后下载的地址 */
    public String getSplashDownloadUrl() {
        return data.optString("splashUrl");
    }

    /** 红包夺宝页面地址，为空时主页显示红包记录 */
    public String getTreasureUrl() {
        return data.optString("treasureUrl");
    }

    public String getQqGroupId() {
        return data.optString("qqGroup");
    }

    /** 客服联系地址 */
    public String getQqKefu() {
        return data.optString("qqKefu");
    }

    public String getShareMessage() {
        return data.optString("shareMessage");
    }

    public String getShareUrl() {
        return data.optString("shareUrl");
    }

    public String getWxAppId() {
        return data.optString("wxAppId");
    }

    // 开关

    /** 使用正式的支付配置与支付域名 */
    public boolean isOfficialChannel() {
        return data.optBoolean("officialChannel");
    }

    /** 显示打赏入口 */
    public boolean isRewardEnabled() {
        return data.optBoolean("rewardEnabled");
    }

    /** 显示推荐按钮 */
    public boolean isRecommendEnabled() {
        return data.optBoolean("recommendEnabled");
    }

    /** 显示联系我们 */
    public boolean isContactEnabled() {
        return data.optBoolean("contactEnabled");
    }

    /** 提供扫雷、尾号、牛牛专区 */
    public boolean isGameZoneEnabled() {
        return data.optBoolean("gameZoneEnabled");
    }

    /** 配置已就绪（加载完成，或启动页等待超时后置为 true），启动页据此进入主页 */
    public boolean isConfigLoaded() {
        return loaded;
    }

    /**
     * Overrides the flag that loadVipProducts sets; a later reload sets it true again only on
     * success.
     */
    public void setConfigLoaded(boolean ready) {
        loaded = ready;
    }

    /** 配置正在加载，启动页继续等待 */
    public boolean isConfigLoading() {
        return loading;
    }

    // 状态

    public long getInstallTime() {
        return prefs.getLong("installTime", 0);
    }

    /** 记下微信的版本号 */
    public void setWxVersionCode(int wxVersionCode) {
        prefs.edit().putInt("wxVersion", wxVersionCode).apply();
    }

    /** 微信的版本号（未安装为 0） */
    public int getWxVersionCode() {
        return prefs.getInt("wxVersion", 0);
    }

    public int getSelectedThunder() {
        return prefs.getInt("selThunder", 0);
    }

    public void setSelectedThunder(int position) {
        prefs.edit().putInt("selThunder", position).apply();
    }

    public int getSelectedTail() {
        return prefs.getInt("selTail", 0);
    }

    public void setSelectedTail(int position) {
        prefs.edit().putInt("selTail", position).apply();
    }

    public int getSelectedCow() {
        return prefs.getInt("selCow", 0);
    }

    public void setSelectedCow(int position) {
        prefs.edit().putInt("selCow", position).apply();
    }

    /** 抢红包是否开启（QhbReceiver 收到开启/关闭广播时设置） */
    public boolean isOpenQhb() {
        return prefs.getBoolean("openQhb", false);
    }

    public void setOpenQhb(boolean open) {
        prefs.edit().putBoolean("openQhb", open).apply();
    }

    /** 抢红包辅助服务是否已在系统设置中开启 */
    public boolean isServiceEnabled() {
        // The secure setting holds a colon-separated list of flattened component names; an unset
        // or empty value means no service is on.
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(services)) {
            return false;
        }
        for (String s : services.split(":")) {
            // unflattenFromString accepts "package/class" and the short "package/.class" form and
            // returns null for malformed entries, which are skipped; both package and class must
            // match this app and SERVICE.
            ComponentName name = ComponentName.unflattenFromString(s);
            if (name != null && name.getPackageName().equals(context.getPackageName())
                    && name.getClassName().equals(SERVICE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 红包记录，最新的在前。保存在 "hbRecords"：JSON 数组，每项
     * {"name": 来源, "money": 金额（分）, "time": 时间（毫秒）}。
     */
    public List<JSONObject> getHbRecords() {
        List<JSONObject> records = new ArrayList<>();
        try {
            // An absent key parses as "[]"; a corrupt value or a non-object entry stops reading,
            // and only the entries read before the error are returned.
            JSONArray array = new JSONArray(prefs.getString("hbRecords", "[]"));
            for (int i = 0; i < array.length(); i++) {
                records.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Collections.sort(records, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                long ta = a.optLong("time"), tb = b.optLong("time");
                // Descending by time: for times 100 and 200 the compare returns 1 when a is 100,
                // so 200 comes first; a missing time counts as 0 and sorts after any positive
                // time.
                return ta < tb ? 1 : (ta == tb ? 0 : -1);
            }
        });
        return records;
    }

    /** 抢到的红包个数 */
    public int getHbCount() {
        return getHbRecords().size();
    }

    /** 抢到的红包总金额（分） */
    public int getHbMoney() {
        int money = 0;
        for (JSONObject record : getHbRecords()) {
            // Sums fen, e.g. records of 150 and 275 give 425; a missing money field adds 0. Each
            // call reparses and sorts the whole stored array.
            money += record.optInt("money");
        }
        return money;
    }
}
