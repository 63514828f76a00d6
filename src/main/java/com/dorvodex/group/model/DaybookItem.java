/*
 * Holds one ledger entry as seven strings and moves it between components as a Parcelable.
 * writeToParcel and the Parcel constructor must use the same field order, title, amount, type,
 * time, account, orderId, status; a new field has to go in at the same position in both. CREATOR
 * is what Android calls to rebuild the object and arrays of it.
 */
package com.dorvodex.group.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一条账单（充值、提现、奖励）
 */
public class DaybookItem implements Parcelable {

    /**
     * All values, amount and time included, are kept as strings, so formatting and parsing are
     * left to the code that fills and reads them.
     */
    private String title, amount, type, time, account, orderId, status;

    public DaybookItem() {
    }

    protected DaybookItem(Parcel in) {
        title = in.readString();
        amount = in.readString();
        type = in.readString();
        time = in.readString();
        account = in.readString();
        orderId = in.readString();
        status = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(amount);
        dest.writeString(type);
        dest.writeString(time);
        dest.writeString(account);
        dest.writeString(orderId);
        dest.writeString(status);
    }

    public static final Creator<DaybookItem> CREATOR = new Creator<DaybookItem>() {
        @Override
        public DaybookItem createFromParcel(Parcel in) {
            return new DaybookItem(in);
        }

        @Override
        public DaybookItem[] newArray(int size) {
            return new DaybookItem[size];
        }
    };
}
