/*
 * Handles the payment status query response and reports the outcome through
 * payUtil.payStatusListener.onPayStatus. The first entry of "data" is checked by recomputing an
 * MD5 over its fields plus payInfo's comKey. Transport, flag and parse failures report status 0
 * with no details. A sign mismatch or a status other than 1 still passes the order details along.
 * A verified success also clears the code stored in payInfo.
 */
package sdk.pay;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PayStatusCallback implements Callback {

    final PayUtil payUtil;

    PayStatusCallback(PayUtil payUtil) {
        this.payUtil = payUtil;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        // Status 0 with null details stands for any failure that has no order data.
        payUtil.payStatusListener.onPayStatus(0, null, null, null);
        PayLogUtil.log("getPayStatus failure with onFailure:" + e.getMessage());
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        String message = response.body().string();
        PayLogUtil.log("getPayStatus onResponse result = " + message);

        if (response.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                // Anything other than "success" ends with status 0; a missing flag throws
                // JSONException, which is caught below with the same result.
                if (!jsonObject.getString("flag").equals("success")) {
                    payUtil.payStatusListener.onPayStatus(0, null, null, null);
                    PayLogUtil.log("onPayStatus failure with flag");
                    return;
                }

                JSONArray jsonArray = jsonObject.getJSONArray("data");
                // Only the first element is read; an empty array throws JSONException and reports
                // status 0.
                JSONObject dataJson = jsonArray.getJSONObject(0);

                String listId =  dataJson.getString("listId");
                String mchid =  dataJson.getString("mchid");
                String orderId =  dataJson.getString("orderId");
                String payStatus =  dataJson.getString("payStatus");
                String payMoney =  dataJson.getString("payMoney");
                String payTime =  dataJson.getString("payTime");
                String sign =  dataJson.getString("sign");


                // The signed text joins the six fields as key=value pairs in this order, then &
                // and the comKey, e.g.
                // listId=1&mchid=2&orderId=3&payStatus=1&payMoney=5&payTime=6&K. The digest is
                // lowercased, so the server's sign must be lowercase hex to match.
                String newSign = PayMD5Util.getMD5(
                        String.format("listId=%s&mchid=%s&orderId=%s&payStatus=%s&payMoney=%s&payTime=%s" + '&' + "%s", listId, mchid, orderId, payStatus, payMoney, payTime,payUtil.payInfo.getComKey())
                ).toLowerCase();


                if (!newSign.equals(sign)) {
                    // A mismatch still forwards the order id, amount and time, but with status 0.
                    payUtil.payStatusListener.onPayStatus(0,orderId,payMoney,payTime);
                    PayLogUtil.log("onPayStatus failure with sign");
                    return;
                }

                /**
                 * 支付状态 1：支付成功，其他：支付失败
                 */
                if (!payStatus.equals("1")) {
                    // Any status other than 1 is passed on as its parsed number, e.g. "2" reports
                    // 2.
                    payUtil.payStatusListener.onPayStatus(Integer.parseInt(payStatus),orderId,payMoney,payTime);
                    PayLogUtil.log("onPayStatus failure");
                    return;
                }

                if (null != payUtil.payStatusListener) {
                    payUtil.payStatusListener.onPayStatus(Integer.parseInt(payStatus),orderId,payMoney,payTime);
                    // Cleared only after a verified, successful payment.
                    payUtil.payInfo.setCode("");
                    PayLogUtil.log("onPayStatus success");
                }

            } catch (JSONException e) {
                payUtil.payStatusListener.onPayStatus(0, null, null, null);
                PayLogUtil.log("onPayStatus failure with error:" + e.getMessage());
            }
        } else {
            payUtil.payStatusListener.onPayStatus(0, null, null, null);
        }
    }
}
