/*
 * Plain bean for one stored table-level profile. It holds the profileId and subjectId it was built
 * under, the resource and table identity, descriptive text, the row count, and the table and
 * column profiles as strings. It has no logic; callers fill and read every field.
 */
package com.dornemex.abi.ai.dataprofile.model;

/**
 * 数据画像表记录：表级画像与字段画像
 */
public class DataProfileTableRecord {

    private String id;
    private String profileId;
    private String subjectId;
    /**
     * resourceId and tableId are stored separately, and nothing here checks that they agree.
     */
    private String resourceId;
    private String resourceType;
    private String tableId;
    private String tableName;
    /**
     * subentityName is independent of tableName and stays null unless set.
     */
    private String subentityName;
    private String displayName;
    private String description;
    /**
     * A primitive long that reads 0 when unset, so an empty table and an uncounted one look the
     * same. TableDataProfile uses a nullable Long, so copying a null count into this field without
     * a check throws NullPointerException.
     */
    private long rowCount;
    /**
     * profile holds the table-level profile and columnProfile the per-field profile, both as text
     * this class never parses.
     */
    private String profile;
    private String columnProfile;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSubentityName() {
        return subentityName;
    }

    public void setSubentityName(String subentityName) {
        this.subentityName = subentityName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getRowCount() {
        return rowCount;
    }

    public void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getColumnProfile() {
        return columnProfile;
    }

    public void setColumnProfile(String columnProfile) {
        this.columnProfile = columnProfile;
    }
}
