/*
 * A parcelable record of one grab: user id, amount, icon, name, date and a best flag. fromJson
 * fills it from a server object, and writeToParcel with the Parcel constructor carry it between
 * components; both must keep the same order, userId, money, icon, name, date, best.
 */
package com.dorvodex.group.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条抢红包记录
 */
public class RobItem implements Parcelable {

    private int userId;
    private float money;
    private String icon, name, date;
    /**
     * fromJson never sets this flag, so it keeps its current value, false for a new item, unless
     * setBest is called.
     */
    private boolean best;

    public RobItem() {
    }

    protected RobItem(Parcel in) {
        userId = in.readInt();
        money = in.readFloat();
        icon = in.readString();
        name = in.readString();
        date = in.readString();
        best = in.readByte() != 0;
    }

    // 读取一条抢包记录：userid, face, nickname, date, money
    public void fromJson(JSONObject json) throws JSONException {
        // The opt calls fall back to 0 or an empty string when a key is missing, so only money can
        // make this method throw.
        userId = json.optInt("userid");
        icon = json.optString("face");
        name = json.optString("nickname");
        date = json.optString("date");
        // getDouble throws JSONException when money is absent or not a number, and the fields set
        // above stay changed.
        money = (float) json.getDouble("money");
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public float getMoney() {
        return money;
    }

    public void setMoney(float money) {
        this.money = money;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isBest() {
        return best;
    }

    public void setBest(boolean best) {
        this.best = best;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeFloat(money);
        dest.writeString(icon);
        dest.writeString(name);
        dest.writeString(date);
        // The flag travels as one byte, 1 or 0; the constructor reads any non-zero byte as true.
        dest.writeByte((byte) (best ? 1 : 0));
    }

    public static final Creator<RobItem> CREATOR = new Creator<RobItem>() {
        @Override
        public RobItem createFromParcel(Parcel in) {
            return new RobItem(in);
        }

        @Override
        public RobItem[] newArray(int size) {
            return new RobItem[size];
        }
    };
}
