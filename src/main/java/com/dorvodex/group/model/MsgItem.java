/*
 * Holds one chat message. For red packet messages it also holds the list of users who took a share
 * and the money known for the current user. itemType is a layout resource id. The rob list exists
 * only when that id is item_msg_hb, so callers read robItems, addRobItem and isRobbedByMe only on
 * packet messages.
 */
package com.dorvodex.group.model;

import com.dorvodex.R;

import java.util.ArrayList;
import java.util.List;

public class MsgItem {

    private int userId, itemType;
    private float money;
    private String hbId, icon, name, content, fromName;
    private List<RobItem> robItems;

    public MsgItem(int type) {
        itemType = type;
        // Only packet messages get a rob list. For every other type robItems stays null.
        if (type == R.layout.item_msg_hb) {
            robItems = new ArrayList<RobItem>();
        }
    }

    public int getItemType() {
        return itemType;
    }

    public void setMoney(float money) {
        this.money = money;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void addRobItem(RobItem robItem) {
        robItems.add(robItem);
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getUserId() {
        return userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public void setHbId(String hbId) {
        this.hbId = hbId;
    }

    public String getContent() {
        return content;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getHbId() {
        return hbId;
    }

    public String getFromName() {
        return fromName;
    }

    public List<RobItem> getRobItems() {
        return robItems;
    }

    public float getMoney() {
        return money;
    }

    /**
     * Scans the entries for one whose user id equals the current UserInfo user. On a match it also
     * overwrites money with that entry's amount before returning true. HbTakeDialog relies on this
     * side effect to show an earlier share. An empty list returns false.
     */
    public boolean isRobbedByMe() {
        if (robItems.size() == 0) {
            return false;
        } else {
            for (RobItem item : robItems) {
                if (item.getUserId() == UserInfo.getInstance().getUserId()) {
                    money = item.getMoney();
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public String toString() {
        return "MsgItem{" +
                "itemType=" + itemType +
                ", icon='" + icon + '\'' +
                ", name='" + name + '\'' +
                ", cont='" + content + '\'' +
                ", hbid=" + hbId +
                ", fromName='" + fromName + '\'' +
                '}';
    }

}
