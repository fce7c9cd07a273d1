/*
 * Stored form of a theme record: timestamps, owning user id, group, type code, display order and
 * encryption flag. toVo turns it into a ThemeVO for display, copying most fields directly and
 * working out the preset flag from the owner id. Fields left out of that copy must be filled in on
 * the result by the caller.
 */
package com.dornemex.abi.manage.model;

import com.dornemex.abi.util.IntegratedHelper;

import java.util.Date;

public class ThemePO {
    /**
     * The type codes "0", "1" and "2" equal the ThemeType constants and the values toImportModel
     * branches on, so changing one here without the others would split how a type is read.
     */
    public static final String SubjectType = "0";
    public static final String DashboardType ="1";

    public static final String ProgramableCard ="2";



    private Date createTime;
    private Date updateTime;
    private String userID;
    private String themeID;
    private String themeGroupID;
    private String themeGroupName;
    private String themeName;
    private String description;
    private String themeType;
    /**
     * Stored and reachable through isPreset, but toVo does not read it and works out the flag from
     * userID instead.
     */
    private boolean isPreset;
    private int orderID;
    /**
     * Copied straight into the ThemeVO by toVo.
     */
    private boolean isEncrypted; // 是否已加密

    private String spaceId;

    public String getThemeGroupName() {
        return themeGroupName;
    }

    public void setThemeGroupName(String themeGroupName) {
        this.themeGroupName = themeGroupName;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public void setEncrypted(boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
    }

    public int getOrderID() {
        return orderID;
    }

    public void setOrderID(int orderID) {
        this.orderID = orderID;
    }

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

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getThemeID() {
        return themeID;
    }

    public void setThemeID(String id) {
        themeID = id;
    }

    /**
     * The group id accessors are named GroupID here while ThemeVO and ThemeGroupVO use
     * ThemeGroupID, so code that maps between them must use these names.
     */
    public String getGroupID() {
        return themeGroupID;
    }

    public void setGroupID(String group) {
        themeGroupID = group;
    }

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String name) {
        themeName = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThemeType() {
        return themeType;
    }

    public void setThemeType(String themeType) {
        this.themeType = themeType;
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

    /**
     * The preset flag becomes true only when the preset user id from IntegratedHelper equals this
     * record's userID, whatever isPreset holds; for example, a theme owned by that user shows as
     * preset even if isPreset is false. themeGroupName, orderID, createTime and updateTime are not
     * copied, so on the result the group name stays null and orderID stays 0 unless the caller
     * sets them.
     */
    public ThemeVO toVo(){
        ThemeVO themeVO = new ThemeVO();
        themeVO.setDescription(description);
        themeVO.setPreset(IntegratedHelper.getPresetUserId().equals(userID));
        themeVO.setThemeGroupID(themeGroupID);
        themeVO.setThemeID(themeID);
        themeVO.setThemeName(themeName);
        themeVO.setThemeType(themeType);
        themeVO.setEncrypted(isEncrypted);
        themeVO.setSpaceId(spaceId);
        return themeVO;
    }

}
