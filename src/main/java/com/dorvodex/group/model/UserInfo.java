package com.dorvodex.group.model;

public class UserInfo {

    private int userId, count;
    private long timestamp;
    private float money;

    private String face, nickname, sign;
    private String roomId, roomCode, hbId;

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
        this.money = (int) (((this.money + money) * 100) + 0.5f) / 100f;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getUserId() {
        return userId;
    }

    public void setRoomCode(String roomCode) {
        this.roomCode = roomCode;
    }

    public String getFace() {
        return face;
    }

    public void setSign(String sign) {
        this.sign = sign;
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

    public String getRoomCode() {
        return roomCode;
    }

    public String getSign() {
        return sign;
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
