/*
 * Stores one viewer grant on a publish record, naming the record, the user or role that may view
 * it, and when the grant was made.
 */
package com.dornemex.abi.newpublish.model;

import java.util.Date;

/**
 * 发布记录的查看权限（一个用户或角色）
 */
public class PublishPermissionPO {

    private String id;
    private String recordId;
    private String viewerId;
    /**
     * Tells whether viewerId names a user or a role; the codes are not defined in this class.
     */
    private String type;
    private Date createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getViewerId() {
        return viewerId;
    }

    public void setViewerId(String viewerId) {
        this.viewerId = viewerId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
