/*
 * A row bean for one data source reference. It records which source is referenced, by which object
 * and at which path, along with an int type, a hash string and audit fields. There are plain
 * accessors and no logic.
 */
package com.dornemex.abi.sourcemanage.model;

import java.util.Date;

/**
 * 数据源引用关系（一行）
 */
public class SourceRefPO {

    private String id;
    private String sourceId;
    private String refId;
    private String path;
    /**
     * A primitive int, so an unset row reads 0.
     */
    private int type;
    /**
     * A stored String with its own getter and setter. It does not override Object.hashCode, so
     * equality and hashing of this bean stay identity-based.
     */
    private String hashCode;
    private String creatorId;
    /**
     * The create and modify times are mutable Dates held by reference, and the getters return the
     * same objects.
     */
    private Date createTime;
    private String modifierId;
    private Date modifyTime;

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

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getHashCode() {
        return hashCode;
    }

    public void setHashCode(String hashCode) {
        this.hashCode = hashCode;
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

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
