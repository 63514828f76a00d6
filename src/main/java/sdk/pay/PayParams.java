/*
 * An immutable set of seven strings; PayUtil keeps instances in payParamsCache under the token
 * plus pay type, and a cache hit lets getPayParams start paying without a request.
 */
package sdk.pay;

/** The pay parameters of one token and pay type, kept so that they are fetched once. */
final class PayParams {
    final String aliImgId;
    final String imgUrl;
    final String openUrl;
    final String wxAppId;
    final String payToken;
    final String sdkFlag;
    final String payJson;

    PayParams(String aliImgId, String imgUrl, String openUrl, String wxAppId, String payToken, String sdkFlag, String payJson) {
        this.aliImgId = aliImgId;
        this.imgUrl = imgUrl;
        this.openUrl = openUrl;
        this.wxAppId = wxAppId;
        this.payToken = payToken;
        this.sdkFlag = sdkFlag;
        this.payJson = payJson;
    }
}
