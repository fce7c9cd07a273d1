/*
 * Display form of a resource. It has the same ids as the table row, but the type and name are
 * called resourceType and resourceName, and the times are already formatted as strings.
 * ResourcePO.toVO fills every field except creatorName and modifierName, which stay null until
 * something calls their setters.
 */
package com.dornemex.abi.resource.model;

/**
 * 资源的展示模型，时间为格式化后的字符串
 */
public class ResourceVO {
    private String id;
    private String resourceDirectoryId;
    /**
     * Taken from ResourcePO.type by ResourcePO.toVO.
     */
    private String resourceType;
    /**
     * Taken from ResourcePO.name by ResourcePO.toVO.
     */
    private String resourceName;
    private String subjectId;
    private String creatorId;
    /**
     * ResourcePO.toVO does not fill this; it stays null unless it is set separately.
     */
    private String creatorName;
    /**
     * Text produced by DateUtils.DateTimeToString in ResourcePO.toVO, or null when the row had no
     * create time.
     */
    private String createTime;
    private String modifierId;
    /**
     * Like creatorName, this is not filled by ResourcePO.toVO.
     */
    private String modifierName;
    /**
     * Formatted the same way as createTime, and null when the row had no modified time.
     */
    private String modifiedTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getResourceDirectoryId() {
        return resourceDirectoryId;
    }

    public void setResourceDirectoryId(String resourceDirectoryId) {
        this.resourceDirectoryId = resourceDirectoryId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public String getModifierName() {
        return modifierName;
    }

    public void setModifierName(String modifierName) {
        this.modifierName = modifierName;
    }

    public String getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(String modifiedTime) {
        this.modifiedTime = modifiedTime;
    }
}
