/*
 * Plain holder for a field's key, short and full display names, and the persisted name of its data
 * type.
 */
package com.dornemex.abi.newdashboard.model;

/**
 * 图表或数据表字段的简要信息，dataType 为数据类型的持久化名称（如 "STRING"）
 */
public class MetaFieldInfo {

    private String key;
    private String displayName;
    private String fullDisplayName;
    private String dataType;

    /**
     * Leaves every field null, for code that fills the object through setters.
     */
    public MetaFieldInfo() {
    }

    /**
     * Sets the key, full display name and data type, but leaves displayName null. Callers that
     * need the short name must call setDisplayName afterwards.
     */
    public MetaFieldInfo(String key, String fullDisplayName, String dataType) {
        this.key = key;
        this.fullDisplayName = fullDisplayName;
        this.dataType = dataType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFullDisplayName() {
        return fullDisplayName;
    }

    public void setFullDisplayName(String fullDisplayName) {
        this.fullDisplayName = fullDisplayName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
