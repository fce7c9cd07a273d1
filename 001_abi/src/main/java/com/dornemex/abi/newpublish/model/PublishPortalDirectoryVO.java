/*
 * Carries one portal directory as a plain bean with no logic: its identity and display name, the
 * enclosing directory by id, the owning space, and who created and last changed it and when.
 * Directories form a tree only through parentId, and nothing here checks that the parent exists or
 * that the links are free of cycles.
 */
package com.dornemex.abi.newpublish.model;

import java.sql.Timestamp;

/**
 * 门户目录
 */
public class PublishPortalDirectoryVO {

    private String id;
    private String name;
    /**
     * Id of the enclosing directory; the bean holds no reference to the parent object, so any tree
     * is built by whoever reads many of these.
     */
    private String parentId;
    private String spaceId;
    private String creatorId;
    private Timestamp createTime;
    private String modifierId;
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

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public Timestamp getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Timestamp modifiedTime) {
        this.modifiedTime = modifiedTime;
    }
}
