/*
 * Stand-in for the pay SDK pay.sdk.api (no registry serves it). The pay entry point
 * reaches no pay app: it only logs the token; no payment is made.
 */
package pay.sdk.api;

import android.app.Activity;
import android.util.Log;

import pay.sdk.api.config.SdkConfig;

public class PayApi {

    private PayApi() {
    }

    public static void startPay(Activity activity, String tokenId, int type) {
        Log.d("PayApi", "startPay " + SdkConfig.getInstance().getAppId() + " " + tokenId + " " + type);
    }
}
