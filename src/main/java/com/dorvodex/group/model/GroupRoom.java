/*
 * Data for one room row. id, money and owner have setters only; iconUrl and text have no setter,
 * so both read as null; type starts as the item_group_room layout id and has no setter either.
 */
package com.dorvodex.group.model;

import com.dorvodex.R;

/**
 * 房间列表的一行；type 是这一行的布局 id
 */
public class GroupRoom {

    private int id, money;
    private int type = R.layout.item_group_room;
    private String name, owner, iconUrl, text;

    public int getType() {
        return type;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getText() {
        return text;
    }
}
