/*
 * Describes one theme group: its id, name, preset flag, display order and space id. Plain fields
 * with accessors and no checks.
 */
package com.dornemex.abi.manage.model;

public class ThemeGroupVO {
    private String themeGroupID;
    private String themeGroupName;
    /**
     * The accessors are isPreset and setPreset, so a property name taken from them is preset and
     * not isPreset.
     */
    private boolean isPreset;
    /**
     * An int, so an unset order reads as 0 and ties with any group explicitly given 0.
     */
    private int orderID;
    private String spaceId;

    public int getOrderID() {
        return orderID;
    }

    public void setOrderID(int orderID) {
        this.orderID = orderID;
    }

    public String getThemeGroupID() {
        return themeGroupID;
    }

    public void setThemeGroupID(String id) {
        themeGroupID = id;
    }

    public String getThemeGroupName() {
        return themeGroupName;
    }

    public void setThemeGroupName(String name) {
        themeGroupName = name;
    }

    public boolean isPreset() {
        return isPreset;
    }

    public void setPreset(boolean isPreset) {
        this.isPreset = isPreset;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }
}
