/*
 * Stores one portal directory belonging to the space named by spaceId. It holds the parent link
 * used for nesting and who created and last changed the directory.
 */
package com.dornemex.abi.newpublish.model;

import java.util.Date;

/**
 * 门户目录（一行）；顶层目录的 parentId 为 ""
 */
public class PublishPortalDirectoryPO {

    private String id;
    private String name;
    /**
     * Top-level directories carry an empty string here rather than null, so code that looks for
     * roots by a null check alone will not find them.
     */
    private String parentId;
    private String spaceId;
    private String creatorId;
    private Date createTime;
    private String modifierId;
    /**
     * The modifier and modifiedTime stay null until set; nothing here fills them from the creator
     * fields.
     */
    private Date modifiedTime;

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
}
