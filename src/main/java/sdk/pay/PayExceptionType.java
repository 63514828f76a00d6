/*
 * Each constant carries a user-facing message. Because the reported code is the ordinal,
 * reordering or inserting constants changes the numbers listeners receive.
 */
package sdk.pay;

/**
 * Errors reported to {@link PayUtilListener#onPayException(int, String)}; the code is the ordinal.
 */
public enum PayExceptionType {
    GET_PAY_METHOD_FAILED("获取支付方式失败"),
    SERVER_CONNECTION_EXCEPTION("服务器连接异常"),
    RETURN_ERROR_DATA("服务器返回数据错误"),
    DECRYPT_EXCEPTION("数据解密失败");

    private final String message;

    PayExceptionType(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
