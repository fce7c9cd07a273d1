/*
 * Stores one publication of a source such as a chart or dashboard. It keeps the source's id and
 * kind, who created it and when, and who last changed it and when.
 */
package com.dornemex.abi.newpublish.model;

import java.util.Date;

/**
 * 发布（t_abi_publish 一行）：一个来源（图表、仪表板）的发布
 */
public class PublishPO {

    private String id;
    private String sourceId;
    /**
     * Kept as a string; which kinds exist is decided outside this class.
     */
    private String sourceType;
    private String creatorId;
    private Date createTime;
    private String modifierId;
    /**
     * The Date getters return the held object itself, so a caller that changes a returned Date
     * also changes this row's value.
     */
    private Date modifiedTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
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
