/*
 * Stand-in for WeChat's SDK (com.tencent.mm.sdk, no registry serves it): the common
 * base of the requests handed to IWXAPI.sendReq. It carries data only.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
