/*
 * Persistent record of one theme group: its id and display name, the owning user and space, a sort
 * position, and creation and update timestamps. It is a plain bean, and every field defaults to
 * null except orderID, which defaults to 0.
 */
package com.dornemex.abi.manage.model;

import java.util.Date;

/**
 * 主题分组的存储对象（T_ABI_THEME_GROUP）
 */
public class ThemeGroupPO {
    private String themeGroupID;
    private String themeGroupName;
    private String userID;
    private String spaceId;
    /**
     * A primitive int, so a group whose order was never set reads as 0 rather than null.
     */
    private int orderID;
    private Date createTime;
    private Date updateTime;

    public String getThemeGroupID() {
        return themeGroupID;
    }

    public void setThemeGroupID(String themeGroupID) {
        this.themeGroupID = themeGroupID;
    }

    public String getThemeGroupName() {
        return themeGroupName;
    }

    public void setThemeGroupName(String themeGroupName) {
        this.themeGroupName = themeGroupName;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public int getOrderID() {
        return orderID;
    }

    public void setOrderID(int orderID) {
        this.orderID = orderID;
    }

    /**
     * Returns the stored Date itself rather than a copy, so mutating the result changes this
     * record.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
