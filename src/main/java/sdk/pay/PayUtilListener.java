package sdk.pay;

/**
 * What the paying activity hears from {@link PayUtil}.
 */
public interface PayUtilListener {

    /** Pay status from the gateway: 1 paid, anything else (0 on a failed query or a bad sign) not paid. */
    void onPayStatus(int payStatus, String orderId, String payMoney, String payTime);

    /** code is a {@link PayExceptionType} ordinal, message its text. */
    void onPayException(int code, String message);

    /** The pay types have been loaded. */
    void onPayDataResult();

    /** The SDK shows its progress dialog. */
    void onPayProgressDialog();
}
