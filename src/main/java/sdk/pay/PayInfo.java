/*
 * A mutable holder with no validation or copying. Its fields fall into three groups: the merchant
 * settings and keys, the chosen pay type and code, and the pay parameters copied from the
 * gateway's PayParams. setPayParams replaces all seven parameter fields together, so values from
 * an earlier payment never mix with new ones, and passing null clears them.
 */
package sdk.pay;

import java.util.List;

/** The state of one payment: the merchant's settings, the chosen pay type and the pay parameters the gateway sent. */
final class PayInfo {
    private String token;
    private String appId;
    private String keyAES;
    private String vectorAES;
    private String channel;
    private String comId;
    private String comKey;
    private String payType;
    /**
     * The list is stored as the same reference, so later changes the caller makes to it are
     * visible here.
     */
    private List<PayTypeModel> payTypeModels;
    private String code;

    /**
     * setPayParams overwrites all the fields from here down together.
     */
    private String imgUrl;
    private String openUrl;
    private String payToken;
    private String wxAppId;
    private String sdkFlag;
    private String payJson;
    private String aliImgId;

    String getToken() {
        return token;
    }

    void setToken(String token) {
        this.token = token;
    }

    String getAppId() {
        return appId;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    String getKeyAES() {
        return keyAES;
    }

    void setKeyAES(String keyAES) {
        this.keyAES = keyAES;
    }

    String getVectorAES() {
        return vectorAES;
    }

    void setVectorAES(String vectorAES) {
        this.vectorAES = vectorAES;
    }

    String getChannel() {
        return channel;
    }

    void setChannel(String channel) {
        this.channel = channel;
    }

    String getComId() {
        return comId;
    }

    void setComId(String comId) {
        this.comId = comId;
    }

    String getComKey() {
        return comKey;
    }

    void setComKey(String comKey) {
        this.comKey = comKey;
    }

    String getPayType() {
        return payType;
    }

    void setPayType(String payType) {
        this.payType = payType;
    }

    List<PayTypeModel> getPayTypeModels() {
        return payTypeModels;
    }

    void setPayTypeModels(List<PayTypeModel> payTypeModels) {
        this.payTypeModels = payTypeModels;
    }

    String getCode() {
        return code;
    }

    void setCode(String code) {
        this.code = code;
    }

    String getImgUrl() {
        return imgUrl;
    }

    void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    String getOpenUrl() {
        return openUrl;
    }

    void setOpenUrl(String openUrl) {
        this.openUrl = openUrl;
    }

    String getPayToken() {
        return payToken;
    }

    void setPayToken(String payToken) {
        this.payToken = payToken;
    }

    String getWXAppId() {
        return wxAppId;
    }

    void setWXAppId(String wxAppId) {
        this.wxAppId = wxAppId;
    }

    String getSdkFlag() {
        return sdkFlag;
    }

    void setSdkFlag(String sdkFlag) {
        this.sdkFlag = sdkFlag;
    }

    String getPayJson() {
        return payJson;
    }

    void setPayJson(String payJson) {
        this.payJson = payJson;
    }

    String getAliImgId() {
        return aliImgId;
    }

    void setAliImgId(String aliImgId) {
        this.aliImgId = aliImgId;
    }

    /** Puts the given pay parameters in place of the current ones (all null when params is null). */
    void setPayParams(PayParams params) {
        // Each field is copied as it is, so any null field in PayParams clears the matching field
        // here: a response with only imgUrl leaves openUrl null rather than keeping the old value.
        aliImgId = params == null ? null : params.aliImgId;
        imgUrl = params == null ? null : params.imgUrl;
        openUrl = params == null ? null : params.openUrl;
        wxAppId = params == null ? null : params.wxAppId;
        payToken = params == null ? null : params.payToken;
        sdkFlag = params == null ? null : params.sdkFlag;
        payJson = params == null ? null : params.payJson;
    }
}
