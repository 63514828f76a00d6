package sdk.pay;

/**
 * The screen that shows a pay page through {@link PayWebViewClient}: it opens the pay apps' links.
 */
interface PayWebHost {

    /** Opens an alipays://, alipayqr or intent:// link, or a URL the page could not load. */
    void handleSchema(String url);

    /** Opens a weixin:// link. */
    void handleWeixinSchema(String url);
}
