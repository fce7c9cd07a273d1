/*
 * Carries a resource folder to the client as a plain bean, with Timestamps in place of the creator
 * and modifier ids of ResourceDirectoryPO; ResourceDirectoryTreeVO extends it with children.
 */
package com.dornemex.abi.resource.model;

import java.sql.Timestamp;

/**
 * 主题资源目录
 */
public class ResourceDirectoryVO {

    private String id;
    private String name;
    /**
     * Id of the enclosing folder; the test moves a folder by resending it with a new parentId, and
     * updateResourceDirectory answers null data when the new parent is the folder's own subfolder.
     */
    private String parentId;
    private String subjectId;
    private String resourceType;
    private Timestamp createTime;
    private Timestamp modifiedTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public Timestamp getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Timestamp modifiedTime) {
        this.modifiedTime = modifiedTime;
    }
}
