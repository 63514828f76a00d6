/*
 * Routes message codes on the given Looper to PayUtil steps: 1 fetches pay types, 4 fetches pay
 * parameters, 8 shows the pay types, and 2 handles an exception whose PayExceptionType ordinal
 * travels in arg1. Unknown codes are ignored.
 */
package sdk.pay;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class PayHandler extends Handler {
    final PayUtil payUtil;

    public PayHandler(PayUtil payUtil, Looper loop) {
        super(loop);
        this.payUtil = payUtil;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 8:
                payUtil.showPayTypes();
                break;
            case 4:
                payUtil.getPayParams();
                break;
            case 2:
                payUtil.handlePayException(msg.arg1);
                break;
            case 1:
                payUtil.getPayTypes();
                break;
            default:
                break;
        }
    }
}
