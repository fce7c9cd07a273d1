/*
 * Holds one row of the T_ABI_RESOURCE resource table, with its timestamps as Date values. toVO
 * converts the row to the display form ResourceVO. The conversion renames type and name to
 * resourceType and resourceName and formats both dates as strings through DateUtils. It leaves
 * creatorName and modifierName unset for other code to fill.
 */
package com.dornemex.abi.resource.model;

import java.util.Date;

import com.dornemex.abi.util.DateUtils;

/**
 * 资源表 T_ABI_RESOURCE 的一行
 */
public class ResourcePO {
    private String id;
    private String resourceDirectoryId;
    /**
     * Passed to ResourceVO as resourceType.
     */
    private String type;
    /**
     * Passed to ResourceVO as resourceName.
     */
    private String name;
    private String subjectId;
    private String creatorId;
    /**
     * Stays a Date here; it is turned into text only in toVO.
     */
    private Date createTime;
    private String modifierId;
    private Date modifiedTime;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    /**
     * Builds a new ResourceVO on each call. The creator and modifier names are not known at this
     * point, so they stay unset.
     */
    public ResourceVO toVO() {
        ResourceVO vo = new ResourceVO();
        vo.setId(id);
        vo.setResourceDirectoryId(resourceDirectoryId);
        vo.setResourceType(type);
        vo.setResourceName(name);
        vo.setSubjectId(subjectId);
        vo.setCreatorId(creatorId);
        vo.setModifierId(modifierId);
        // A null date is skipped rather than handed to the formatter, so the VO's createTime stays
        // null for a row that has no create time.
        if (createTime != null) {
            vo.setCreateTime(DateUtils.DateTimeToString(createTime));
        }
        // Same rule as createTime: a row without a modified time gives a VO whose modifiedTime is
        // null.
        if (modifiedTime != null) {
            vo.setModifiedTime(DateUtils.DateTimeToString(modifiedTime));
        }
        return vo;
    }
}
