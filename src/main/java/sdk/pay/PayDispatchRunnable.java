/*
 * Picks how to start a payment from the parameters already stored in payUtil.payInfo. Pay type
 * "30" with a payment token goes to the WEIFUTONG path. Otherwise an image URL is either shown
 * in-app or opened in PayWebViewActivity, and the JSON payload is used only when there is no image
 * URL.
 */
package sdk.pay;

import android.text.TextUtils;

final class PayDispatchRunnable implements Runnable {

    final PayUtil payUtil;

    PayDispatchRunnable(PayUtil payUtil) {
        this.payUtil = payUtil;
    }

    @Override
    public final void run() {
        String imgUrl = payUtil.payInfo.getImgUrl();
        String openUrl = payUtil.payInfo.getOpenUrl();
        String tokenId = payUtil.payInfo.getPayToken();
        String payJson = payUtil.payInfo.getPayJson();
        PayLogUtil.log("pay url = " + imgUrl + " openUrl = " + openUrl + " tokenId = " + tokenId);
        if (!TextUtils.isEmpty(payUtil.payInfo.getPayToken()) && payUtil.payInfo.getPayType().equals("30")) {
            String sdkFlag = payUtil.payInfo.getSdkFlag();
            String wxAppId = payUtil.payInfo.getWXAppId();

            // Any other sdkFlag in this branch does nothing at all.
            if (sdkFlag.equals("WEIFUTONG")) {
                PayLogUtil.log("sdkFlag = " + sdkFlag);
                payUtil.payByWeiFuTong(tokenId, wxAppId);
            }
        } else {
            if (!TextUtils.isEmpty(imgUrl)) {
                // Only openUrl "1" opens the URL in the web activity; any other value, including
                // empty, shows it as a payment image.
                if (TextUtils.isEmpty(openUrl) || !"1".equals(openUrl)) {
                    boolean pilotRun = payUtil.pilotRun;
                    // the pilot-run flag only applies to the first image payment
                    payUtil.pilotRun = false;
                    payUtil.imagePayHelper.showPayImage(imgUrl, pilotRun);
                    return;
                } else {
                    PayWebViewActivity.startActivity(payUtil.activity, imgUrl);
                    return;
                }
            }

            // Reached only when imgUrl is empty, because both image branches return.
            if (!TextUtils.isEmpty(payJson)) {
                payUtil.payByJson(payJson);
            }
        }
    }
}
