/*
 * Holds the gateway base and the three endpoint paths for pay types, pay parameters and order
 * status; each path begins with a slash.
 */
package sdk.pay;

public final class PayConstant {
    // base of the pay gateway; the channel name ("jft") and the paths below follow it
    public static final String PAY_URL = "http://jftpay.example/";
    public static final String PAY_TYPE_PATH = "/sdk/paytype";
    public static final String PAY_PARAM_PATH = "/sdk/payparam";
    public static final String PAY_STATUS_PATH = "/Order/SDKQuery";
}
