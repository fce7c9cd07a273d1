/*
 * A mutable bean for one viewing-permission row. It links a connection id to a viewer id and
 * records who created the row and when.
 */
package com.dornemex.abi.dbmanage.model;

import java.util.Date;

/**
 * 数据连接的查看权限（一行），type 为查看者类型
 */
public class DBPermissionInfo {

    private String id;
    private String dbinfoId;
    /**
     * This is a primitive int, so an unset type reads as 0 and not as null.
     */
    private int type;
    private String viewerId;
    private String creatorId;
    /**
     * The Date is stored and returned as the same object, so a change made through either side
     * shows in the bean.
     */
    private Date createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDbinfoId() {
        return dbinfoId;
    }

    public void setDbinfoId(String dbinfoId) {
        this.dbinfoId = dbinfoId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getViewerId() {
        return viewerId;
    }

    public void setViewerId(String viewerId) {
        this.viewerId = viewerId;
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
}
