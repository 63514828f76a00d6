/*
 * Stand-in for WeChat's SDK (com.tencent.mm.sdk, no registry serves it): the API handle
 * the app registers and sends pay/share requests through. See WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);
}
