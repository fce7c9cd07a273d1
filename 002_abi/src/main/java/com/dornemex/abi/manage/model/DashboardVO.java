/*
 * Plain value object for one theme awaiting verification: its owner, its group, and its name, id
 * and type. It has no logic, and every field is null until its setter is called.
 */
package com.dornemex.abi.manage.model;

/**
 * A theme (dashboard) waiting for verification: owner, group, name, id and type.
 */
public class DashboardVO {
    private String userID;
    private String groupID;
    private String themeName;
    private String themeID;
    /**
     * Kept as a free string rather than an enum, so any value a caller sets is stored exactly as
     * given.
     */
    private String themeType;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public String getThemeID() {
        return themeID;
    }

    public void setThemeID(String themeID) {
        this.themeID = themeID;
    }

    public String getThemeType() {
        return themeType;
    }

    public void setThemeType(String themeType) {
        this.themeType = themeType;
    }
}
