/*
 * Runs a payment as a chain of asynchronous steps. getPayParam shows a progress dialog and posts
 * message 1 or 4 to PayHandler on the main looper. The HTTP steps use OkHttp's enqueue, so their
 * callbacks arrive on a background thread, and screen work is posted back with runOnUiThread.
 * PayInfo is the shared state every step reads and writes, so setToken and setPayParam must come
 * before getPayParam. Failures travel as PayExceptionType ordinals through message 2 to the
 * listener.
 */
package sdk.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.dorvodex.util.ResultDispatcher;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The pay SDK's entry: with the gateway's token and the merchant's settings it loads the pay types,
 * then the parameters of the chosen type, and starts that payment (see {@link PayDispatchRunnable}).
 */
public class PayUtil {
    final Activity activity;
    final PayHandler handler;
    final PayInfo payInfo = new PayInfo();
    /**
     * Keyed by the token joined to the pay type; for example, token "t9" and type 3 give "t93".
     */
    final Map<String, PayParams> payParamsCache = new HashMap<>();
    final ImagePayHelper imagePayHelper;
    final PayUtilListener payStatusListener;
    final OkHttpClient httpClient = new OkHttpClient();
    boolean encrypted;
    /**
     * While this is set, startPay leaves the progress dialog showing.
     */
    boolean pilotRun;
    /**
     * This is 0 until getPayParam runs; showPayTypes goes on to pay only when it is positive.
     */
    private int payTypeId;
    private ProgressDialog progressDialog;

    public PayUtil(Activity activity) {
        this.activity = activity;
        // The activity must implement PayUtilListener, or this cast throws ClassCastException.
        this.payStatusListener = (PayUtilListener) activity;
        // The handler is bound to the main looper, so its messages run on the UI thread whichever
        // thread sends them.
        this.handler = new PayHandler(this, Looper.getMainLooper());
        this.imagePayHelper = new ImagePayHelper(this);
    }

    public void setToken(String token) {
        payInfo.setToken(token);
    }

    /**
     * keyAES and vectorAES decrypt the gateway's answers (both empty: the answers are plain);
     * channel is the gateway path ("jft"); comId and comKey are the merchant id and sign key.
     */
    public void setPayParam(String appId, String keyAES, String vectorAES, String channel, String comId, String comKey) {
        payInfo.setAppId(appId);
        payInfo.setKeyAES(keyAES);
        payInfo.setVectorAES(vectorAES);
        payInfo.setChannel(channel);
        payInfo.setComId(comId);
        payInfo.setComKey(comKey);
        // A key without a vector, or a vector without a key, still means plain answers.
        encrypted = !TextUtils.isEmpty(keyAES) && !TextUtils.isEmpty(vectorAES);
    }

    /** Pays with the given pay type: loads the pay types first when they are not loaded yet. */
    public void getPayParam(int payType) {
        // Kept apart from payInfo because preparePilotRun overwrites payInfo's pay type;
        // showPayTypes restores it from here.
        payTypeId = payType;
        payInfo.setPayType(String.valueOf(payType));
        showProgress();
        // If the pay types are not loaded yet, message 1 is sent; otherwise message 4, the same
        // one showPayTypes sends once they load.
        if (payInfo.getPayTypeModels() == null) {
            handler.sendEmptyMessage(1);
        } else {
            handler.sendEmptyMessage(4);
        }
    }

    void getPayTypes() {
        // HttpUrl.parse returns null for a malformed URL, so PAY_URL plus the channel must form a
        // valid URL or this line throws.
        HttpUrl url = HttpUrl.parse(PayConstant.PAY_URL + payInfo.getChannel() + PayConstant.PAY_TYPE_PATH).newBuilder()
                .addQueryParameter("token", payInfo.getToken())
                .addQueryParameter("appid", payInfo.getAppId())
                .build();
        PayLogUtil.log("getPayTypes url = " + url);
        // enqueue returns at once; PayTypesCallback runs later on an OkHttp thread.
        httpClient.newCall(new Request.Builder().url(url).build()).enqueue(new PayTypesCallback(this));
    }

    void showPayTypes() {
        payStatusListener.onPayDataResult();
        // Continues only when getPayParam asked for a type, and sets that type again because a
        // pilot run may have replaced it.
        if (payTypeId > 0) {
            payInfo.setPayType(String.valueOf(payTypeId));
            handler.sendEmptyMessage(4);
        }
    }

    /** The pilot run of a pay type loads its parameters ahead, while the pay types wait. */
    void preparePilotRun(int typeId) {
        payInfo.setPayType(String.valueOf(typeId));
        getPayParams();
    }

    void getPayParams() {
        // A miss also stores null in payInfo, so parameters left from another type are not reused.
        PayParams cached = payParamsCache.get(payInfo.getToken() + payInfo.getPayType());
        payInfo.setPayParams(cached);
        if (cached != null) {
            // On a cache hit the payment starts at once, with no request.
            startPay();
            return;
        }
        HttpUrl url = HttpUrl.parse(PayConstant.PAY_URL + payInfo.getChannel() + PayConstant.PAY_PARAM_PATH).newBuilder()
                .addQueryParameter("token", payInfo.getToken())
                .addQueryParameter("typeid", payInfo.getPayType())
                .addQueryParameter("appid", payInfo.getAppId())
                .build();
        PayLogUtil.log("getPayParams url = " + url);
        httpClient.newCall(new Request.Builder().url(url).build()).enqueue(new PayParamsCallback(this));
    }

    void startPay() {
        // During a pilot run the dialog is left up.
        if (!pilotRun) {
            dismissProgress();
        }
        // The token becomes the code that getPayStatus later sends as p2_tokens.
        payInfo.setCode(payInfo.getToken());
        // runOnUiThread runs the dispatch at once on the UI thread, or posts it there when
        // startPay is called from another thread.
        activity.runOnUiThread(new PayDispatchRunnable(this));
    }

    /** Asks the gateway whether the payment started last is paid; the answer goes to onPayStatus. */
    void getPayStatus() {
        String tokens = payInfo.getCode();
        // When no payment has set a code yet, nothing is queried and onPayStatus is not called.
        if (TextUtils.isEmpty(tokens)) {
            return;
        }
        // The nonce is local time as 14 digits, so two queries in the same second share it.
        String nonce = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
        // For comId "10", tokens "t", nonce N and key "k" the signed text is
        // "p1_mchid=10&p2_tokens=t&p3_nonce=N&k"; the key is appended bare and the hex digest is
        // upper-cased.
        String sign = PayMD5Util.getMD5("p1_mchid=" + payInfo.getComId() + "&p2_tokens=" + tokens
                + "&p3_nonce=" + nonce + "&" + payInfo.getComKey()).toUpperCase();
        HttpUrl url = HttpUrl.parse(PayConstant.PAY_URL + payInfo.getChannel() + PayConstant.PAY_STATUS_PATH).newBuilder()
                .addQueryParameter("p1_mchid", payInfo.getComId())
                .addQueryParameter("p2_tokens", tokens)
                .addQueryParameter("p3_nonce", nonce)
                .addQueryParameter("p4_sign", sign)
                .build();
        PayLogUtil.log("getPayStatus url = " + url);
        httpClient.newCall(new Request.Builder().url(url).build()).enqueue(new PayStatusCallback(this));
    }

    void payByWeiFuTong(String tokenId, String wxAppId) {
        RequestMsg msg = new RequestMsg();
        msg.setTokenId(tokenId);
        msg.setTradeType(MainApplication.WX_APP_TYPE);
        msg.setAppId(wxAppId);
        PayPlugin.unifiedAppPay(activity, msg);
    }

    /** The JSON payment is made by the pay plugin app, which is installed first when it is missing. */
    void payByJson(String payJson) {
        PayPluginInstaller installer = PayPluginInstaller.getInstance(activity.getApplicationContext());
        // When the plugin is missing, the install starts, the installer is registered with
        // ResultDispatcher, and nothing is paid; payByJson has to run again after the install.
        if (!installer.isPluginInstalled()) {
            ResultDispatcher.setPluginInstaller(installer);
            installer.installPlugin(activity);
            return;
        }
        // The plugin is launched by its package name, with the JSON passed as the "json" extra.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.pay.sdk");
        intent.putExtra("json", payJson);
        activity.startActivity(intent);
    }

    void notifyPayException(int code) {
        // The code goes in arg1; sending it through the handler makes handlePayException run on
        // the main looper whatever thread reports the error.
        handler.obtainMessage(2, code, 0).sendToTarget();
    }

    void handlePayException(int code) {
        dismissProgress();
        // code must be a valid PayExceptionType ordinal, or values()[code] throws
        // ArrayIndexOutOfBoundsException.
        payStatusListener.onPayException(code, PayExceptionType.values()[code].getMessage());
    }

    void onParamsParseError(String text) {
        PayLogUtil.log("getPayParam parse error, text = " + text);
        notifyPayException(PayExceptionType.RETURN_ERROR_DATA.ordinal());
    }

    private void showProgress() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is cancelable with no cancel listener, so a user's cancel only hides
                // it; the field is written on the UI thread, where dismissProgress also reads it.
                progressDialog = ProgressDialog.show(activity, "", "正在获取支付信息...", false, true, null);
                payStatusListener.onPayProgressDialog();
            }
        });
    }

    void dismissProgress() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The field is null when dismiss comes before any show, and isShowing skips a
                // dialog the user already cancelled.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }
}
