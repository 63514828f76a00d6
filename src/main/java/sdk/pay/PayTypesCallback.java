/*
 * Parses the pay-type list response. With flag "1", the "paytype" field, decrypted from Base64 and
 * AES when payUtil.encrypted is set, is a JSON array that becomes PayTypeModel entries stored in
 * payInfo. Message 8 is then posted to payUtil.handler to show the types, delayed by 2000 ms when
 * a pilot run was flagged. A wrong flag, a failed decrypt or malformed JSON each become a
 * notifyPayException call.
 */
package sdk.pay;

import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PayTypesCallback implements Callback {

    final PayUtil payUtil;

    PayTypesCallback(PayUtil payUtil) {
        this.payUtil = payUtil;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        PayLogUtil.log("getPayTypes onFailure ");
        payUtil.dismissProgress();
        payUtil.notifyPayException(PayExceptionType.GET_PAY_METHOD_FAILED.ordinal());
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        // The HTTP status is not checked here; an error body goes on to the JSON parse and, if it
        // is not JSON, is reported as a server connection exception.
        String result = response.body().string();
        PayLogUtil.log("getPayTypes onResponse result = " + result);

        try {
            JSONObject jsonObject = new JSONObject(result);
            String typeResult = jsonObject.getString("flag");
            if (typeResult.equals("1")) {
                ArrayList<PayTypeModel> payTypeModels = new ArrayList<>();
                String payType = jsonObject.getString("paytype");
                if (payUtil.encrypted) {
                    byte[] decryptResult = CryptoUtil.decrypt(
                            Base64.decode(payType, Base64.DEFAULT),
                            payUtil.payInfo.getKeyAES(),
                            payUtil.payInfo.getVectorAES()
                    );
                    if (decryptResult == null) {
                        PayLogUtil.log("getPayTypes decryptResult exception");
                        payUtil.notifyPayException(PayExceptionType.DECRYPT_EXCEPTION.ordinal());
                        return;
                    }
                    // Decoded with the platform default charset, unlike the explicit UTF-8 used
                    // for pay parameters.
                    payType = new String(decryptResult);
                }

                PayLogUtil.log("getPayTypes decrypt info = " + payType);
                final JSONArray jsonArray = new JSONArray(payType);
                for (int i = 0; i < jsonArray.length(); i++) {
                    PayTypeModel payTypeModel = new PayTypeModel();
                    jsonObject = jsonArray.getJSONObject(i);
                    String typeId = jsonObject.getString("typeid");
                    // IsPilotRun is read from every entry; if any entry lacks it, the whole list
                    // fails with a JSON exception.
                    String isPilotRun = jsonObject.getString("IsPilotRun");
                    payTypeModel.setTypeid(typeId);
                    payTypeModel.setTypename(jsonObject.getString("typename"));
                    payTypeModel.setContactWay(jsonObject.getString("remark"));
                    payTypeModels.add(payTypeModel);
                    // Type "4" with IsPilotRun "1" sets the flag and prepares that type. This loop
                    // only ever sets the flag and never clears it.
                    if (typeId.equals("4") && isPilotRun.equals("1")) {
                        payUtil.pilotRun = true;
                        payUtil.preparePilotRun(Integer.parseInt(typeId));
                    }
                }
                // Stored before the message is sent, so showPayTypes reads the new list.
                payUtil.payInfo.setPayTypeModels(payTypeModels);
                if (!payUtil.pilotRun) {
                    payUtil.handler.sendEmptyMessage(8);
                } else {
                    payUtil.handler.sendEmptyMessageDelayed(8, 2000);
                }
            } else {
                PayLogUtil.log("getPayTypes flag exception");
                payUtil.notifyPayException(PayExceptionType.RETURN_ERROR_DATA.ordinal());
            }
        } catch (JSONException e) {
            PayLogUtil.log("getPayTypes json exception");
            payUtil.notifyPayException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.ordinal());
        }
    }
}
