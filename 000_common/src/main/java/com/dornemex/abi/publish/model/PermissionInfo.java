/*
 * Holds one viewer's access entry for a publish: the entry id, publish id, viewer id, viewer type
 * and creation time.
 */
package com.dornemex.abi.publish.model;

import java.util.Date;

/**
 * 发布的查看权限（T_ABI_PERMPUBLISH 的一行）：查看人及其类型
 */
public class PermissionInfo {

    private String id;
    private String publishId;
    private String viewerId;
    /**
     * A primitive int, so a type that was never set reads as 0 rather than null. The meaning of
     * each value is not defined in this class.
     */
    private int type;
    private Date createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPublishId() {
        return publishId;
    }

    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }

    public String getViewerId() {
        return viewerId;
    }

    public void setViewerId(String viewerId) {
        this.viewerId = viewerId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
