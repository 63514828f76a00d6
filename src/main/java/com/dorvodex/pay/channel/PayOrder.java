/*
 * A mutable holder with no logic: every field is null, 0 or false until a setter runs, and nothing
 * here checks the values or how they relate. Channels read the fields they need, and
 * BuyouPubChannel overwrites webType after receiving the order.
 */
package com.dorvodex.pay.channel;

/**
 * 一笔支付订单：商品、金额、支付方式，以及支付配置里选中的通道参数
 */
public class PayOrder {

	private String productName;
	/**
	 * Stored as a float, so decimal amounts such as 0.1 are held only approximately.
	 */
	private float amount;
	/**
	 * payType and productCode are free strings; no set of allowed values is defined in this class.
	 */
	private String payType;
	private String productCode;
	private String orderNo;
	private String queryUrl;

	//支付配置选中的通道
	private String platform;
	private String appId;
	private String merchantId;
	private String merchantKey;
	private String key;
	private String vector;
	private String webType;

	/**
	 * The six mode flags are independent booleans, and nothing here keeps them exclusive, so
	 * several can be true at once.
	 */
	private boolean alipayMode;
	private boolean weixinMode;
	private boolean publicMode;
	private boolean unionMode;
	private boolean qqMode;
	private boolean qrMode;

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getQueryUrl() {
		return queryUrl;
	}

	public void setQueryUrl(String queryUrl) {
		this.queryUrl = queryUrl;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getMerchantKey() {
		return merchantKey;
	}

	public void setMerchantKey(String merchantKey) {
		this.merchantKey = merchantKey;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getVector() {
		return vector;
	}

	public void setVector(String vector) {
		this.vector = vector;
	}

	public String getWebType() {
		return webType;
	}

	/**
	 * BuyouPubChannel sets this to "pub", so a value set before that channel is built is replaced.
	 */
	public void setWebType(String webType) {
		this.webType = webType;
	}

	public boolean isAlipayMode() {
		return alipayMode;
	}

	public void setAlipayMode(boolean alipayMode) {
		this.alipayMode = alipayMode;
	}

	public boolean isWeixinMode() {
		return weixinMode;
	}

	public void setWeixinMode(boolean weixinMode) {
		this.weixinMode = weixinMode;
	}

	public boolean isPublicMode() {
		return publicMode;
	}

	public void setPublicMode(boolean publicMode) {
		this.publicMode = publicMode;
	}

	public boolean isUnionMode() {
		return unionMode;
	}

	public void setUnionMode(boolean unionMode) {
		this.unionMode = unionMode;
	}

	public boolean isQqMode() {
		return qqMode;
	}

	public void setQqMode(boolean qqMode) {
		this.qqMode = qqMode;
	}

	public boolean isQrMode() {
		return qrMode;
	}

	public void setQrMode(boolean qrMode) {
		this.qrMode = qrMode;
	}
}
