/*
 * Process-wide singleton holding the current user's profile, room, payout account, packet id and
 * running money total. getInstance creates the instance lazily without locking, so every caller
 * gets the same object. It is built for use from one thread.
 */
package com.dorvodex.group.model;

public class UserInfo {

    private int userId, count;
    private long timestamp;
    private float money;

    private String face, nickname, alipayName;
    private String roomId, alipayAccount, hbId;

    private static UserInfo instance;

    private UserInfo() {
    }

    public static UserInfo getInstance() {
        if (instance == null) {
            instance = new UserInfo();
        }
        return instance;
    }

    public void setHbId(String hbId) {
        this.hbId = hbId;
    }

    // adds and rounds the total to two decimals
    public void addMoney(float money) {
        // The sum is scaled by 100, has 0.5 added, is truncated by the int cast and is scaled
        // back. For example, 1.234 + 0.5 gives 173.4 + 0.5 = 173.9, which truncates to 173 and
        // yields 1.73.
        this.money = (int) (((this.money + money) * 100) + 0.5f) / 100f;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getUserId() {
        return userId;
    }

    public void setAlipayAccount(String alipayAccount) {
        this.alipayAccount = alipayAccount;
    }

    public String getFace() {
        return face;
    }

    public void setAlipayName(String alipayName) {
        this.alipayName = alipayName;
    }

    public String getNickname() {
        return nickname;
    }

    public float getMoney() {
        return money;
    }

    public String getHbId() {
        return hbId;
    }

    public String getAlipayAccount() {
        return alipayAccount;
    }

    public String getAlipayName() {
        return alipayName;
    }

    public int getCount() {
        return count;
    }

    public String getRoomId() {
        return roomId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
