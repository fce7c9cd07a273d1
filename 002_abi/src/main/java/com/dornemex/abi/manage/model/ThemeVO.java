/*
 * Display form of a theme: identity, group, type, preformatted dates, image url, encryption, lock
 * state, space and overridable flag. ThemePO.toVo fills the core fields, and the rest come through
 * setters. The class only stores values; nothing is derived or checked between fields.
 */
package com.dornemex.abi.manage.model;

public class ThemeVO {
    private String themeID;
    private String themeGroupID;
    private String themeName;
    private String themeGroupName;
    private String description;
    private String imgUrl;
    private String themeType;
    /**
     * Dates are kept as strings, so any formatting is done before they are set and no parsing
     * happens here.
     */
    private String createDate;// 创建时间
    private String modifyDate;
    /**
     * When built by ThemePO.toVo, this comes from comparing the owner with the preset user id and
     * not from the stored preset flag.
     */
    private boolean isPreset;
    /**
     * ThemePO.toVo does not set this, so it reads 0 unless the caller fills it in.
     */
    private int orderID;
    private boolean isEncrypted;// 用户主题是否被加密了

    /**
     * isLocked, lockType, lockHolderName and isUserAcquiredLock are set separately, and none is
     * derived from another, so the caller must keep them consistent.
     */
    private boolean isLocked;// 是否已经被锁定了
    private String spaceId;
    /**
     * An int defaulting to 0 when unset; the class gives no meaning to particular values.
     */
    private int lockType;
    private String lockHolderName;
    /**
     * The accessors are isUserAcquiredLock and setUserAcquiredLock, so a property name taken from
     * them is userAcquiredLock.
     */
    private boolean isUserAcquiredLock;
    /**
     * Starts as true and changes only through setOverridable.
     */
    private boolean overridable = true;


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

    public String getThemeID() {
        return themeID;
    }

    public void setThemeID(String id) {
        themeID = id;
    }

    public String getThemeGroupID() {
        return themeGroupID;
    }

    public void setThemeGroupID(String group) {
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

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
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

    public String getThemeGroupName() {
        return themeGroupName;
    }
    public void setThemeGroupName(String themeGroupName) {
        this.themeGroupName = themeGroupName;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getModifyDate() {
        return modifyDate;
    }


    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public int getLockType() {
        return lockType;
    }

    public void setLockType(int lockType) {
        this.lockType = lockType;
    }

    public String getLockHolderName() {
        return lockHolderName;
    }

    public void setLockHolderName(String lockHolderName) {
        this.lockHolderName = lockHolderName;
    }

    public boolean isUserAcquiredLock() {
        return isUserAcquiredLock;
    }

    public void setUserAcquiredLock(boolean userAcquiredLock) {
        isUserAcquiredLock = userAcquiredLock;
    }

    public boolean isOverridable() {
        return overridable;
    }

    public void setOverridable(boolean overridable) {
        this.overridable = overridable;
    }


}
