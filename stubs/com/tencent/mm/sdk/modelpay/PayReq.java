/*
 * Stand-in for WeChat's SDK (com.tencent.mm.sdk, no registry serves it): the app-pay
 * request. It carries data only; the stand-in IWXAPI pays nothing.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
}
