/*
 * Stand-in for WeChat's SDK (com.tencent.mm.sdk, no registry serves it): a web page
 * link to share. It carries data only.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;

    public WXWebpageObject(String url) {
        this.webpageUrl = url;
    }
}
