/*
 * OkHttp callback for the pay-parameter request. A successful response with flag "1" carries a msg
 * that is Base64 and AES encrypted when payUtil.encrypted is set. Its "paramlist" of
 * paramcode/paramvalue pairs is copied into payUtil.payInfo, snapshotted into payParamsCache, and
 * then startPay runs. Network failures, non-2xx codes, a wrong flag and decrypt failures each
 * become a notifyPayException with a PayExceptionType ordinal, and JSON errors go to
 * onParamsParseError.
 */
package sdk.pay;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PayParamsCallback implements Callback {

    final PayUtil payUtil;

    PayParamsCallback(PayUtil payUtil) {
        this.payUtil = payUtil;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        PayLogUtil.log("doGetParams onFailure ");
        // The progress indicator is dismissed before the error is reported, so it does not stay up
        // after the request has ended.
        payUtil.dismissProgress();
        payUtil.notifyPayException(PayExceptionType.GET_PAY_METHOD_FAILED.ordinal());
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        // The body is read in full before the status check; an OkHttp body can be consumed only
        // once.
        String message = response.body().string();
        PayLogUtil.log("doGetParams onResponse result = " + message);

        if (response.isSuccessful()) {
            // Stays empty when the response is not encrypted, so in that case onParamsParseError
            // receives an empty string rather than the raw msg.
            String decryptString = "";

            try {
                JSONObject jsonObject = new JSONObject(message);
                if (jsonObject.getString("flag").equals("1")) {
                    String msg = jsonObject.getString("msg");
                    if (payUtil.encrypted) {
                        // The key and IV come from payInfo; when either is empty, CryptoUtil falls
                        // back to its built-in pair.
                        byte[] decryptResult = CryptoUtil.decrypt(
                                Base64.decode(msg, Base64.DEFAULT),
                                payUtil.payInfo.getKeyAES(),
                                payUtil.payInfo.getVectorAES()
                        );
                        // Null covers every cipher failure alike, whether from a wrong key, a bad
                        // IV length or bad padding.
                        if (decryptResult == null) {
                            payUtil.notifyPayException(PayExceptionType.DECRYPT_EXCEPTION.ordinal());
                            return;
                        }
                        decryptString = new String(decryptResult, Charset.forName("UTF-8"));
                    }

                    if (payUtil.encrypted) {
                        msg = decryptString;
                    }
                    JSONObject paramsJson = new JSONObject(msg);
                    JSONArray jsonArray = paramsJson.getJSONArray("paramlist");
                    PayLogUtil.log("getPayParam array = " + jsonArray.toString());
                    // Unknown paramcodes are skipped, and a repeated code overwrites, so the last
                    // value wins. Values set by earlier requests that this list does not mention
                    // stay in payInfo.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        String paramCode = item.getString("paramcode");
                        String paramValue = item.getString("paramvalue");
                        switch (paramCode) {
                            case "img":
                                payUtil.payInfo.setImgUrl(paramValue);
                                break;
                            case "isopen":
                                payUtil.payInfo.setOpenUrl(paramValue);
                                break;
                            case "payToken":
                                payUtil.payInfo.setPayToken(paramValue);
                                break;
                            case "wxappid":
                                payUtil.payInfo.setWXAppId(paramValue);
                                break;
                            case "sdkflag":
                                payUtil.payInfo.setSdkFlag(paramValue);
                                break;
                            case "json":
                                payUtil.payInfo.setPayJson(paramValue);
                                break;
                            case "imgid":
                                payUtil.payInfo.setAliImgId(paramValue);
                                break;
                            default:
                                break;
                        }
                    }

                    String token = payUtil.payInfo.getToken();
                    String type = payUtil.payInfo.getPayType();
                    PayParams payParams = new PayParams(payUtil.payInfo.getAliImgId(), payUtil.payInfo.getImgUrl(),
                            payUtil.payInfo.getOpenUrl(), payUtil.payInfo.getWXAppId(), payUtil.payInfo.getPayToken(), payUtil.payInfo.getSdkFlag(), payUtil.payInfo.getPayJson());
                    // The cache key is the token and the type joined directly, e.g. token "ab"
                    // with type "4" gives "ab4".
                    payUtil.payParamsCache.put(token + type, payParams);
                    // Called only after payInfo holds every parameter from this response and the
                    // cache entry is stored.
                    payUtil.startPay();

                } else {
                    payUtil.dismissProgress();
                    payUtil.notifyPayException(PayExceptionType.RETURN_ERROR_DATA.ordinal());
                }
            } catch (JSONException e) {
                payUtil.dismissProgress();
                payUtil.onParamsParseError(decryptString);
            }
        } else {
            // A non-2xx status is reported with the same exception type as a network failure.
            payUtil.notifyPayException(PayExceptionType.GET_PAY_METHOD_FAILED.ordinal());
        }
    }
}
