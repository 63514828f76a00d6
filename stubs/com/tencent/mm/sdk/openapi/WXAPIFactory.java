/*
 * Stand-in for WeChat's SDK (com.tencent.mm.sdk, no registry serves it). The handle it
 * makes reaches no WeChat app: registerApp and sendReq only log and answer true, so no
 * payment is made and nothing is shared.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    private static final String TAG = "WXAPI";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                Log.d(TAG, "registerApp " + id);
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Log.d(TAG, "sendReq " + req.getClass().getSimpleName() + " " + appId);
                return true;
            }
        };
    }
}
