/*
 * A plain data object for one feature: key, name and price come from the bundled config, while
 * purchased and selected mirror the "buy_" and "open_" prefs that AppConfig restores and writes.
 */
package com.dorvodex.config;

/**
 * 一项可购买的功能（VIP 商品）：功能键、名称、价格，以及已购买/已开启状态。
 * 键（best, svip, mystery, thunder, tail, cow, min, speedup, big, disturb, unlock, thank, ad, year, half）
 * 与价格来自 AppConfig 的配置文件，状态由 AppConfig 保存。
 */
public class PayItem {
    private String key;
    private String name;
    private float price;
    private float discount;
    private boolean purchased;
    private boolean selected;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    /**
     * Stores the value that getName returns.
     */
    public void setTitle(String name) {
        this.name = name;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    /** 抵扣金额（元），从价格中减去 */
    public float getDiscount() {
        return discount;
    }

    public void setDiscount(float discount) {
        this.discount = discount;
    }

    public boolean isPurchased() {
        return purchased;
    }

    /**
     * Package-private, so only code in the config package, AppConfig here, changes the purchase
     * and open state.
     */
    void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    /** 功能是否处于开启状态 */
    public boolean isSelected() {
        return selected;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }
}
