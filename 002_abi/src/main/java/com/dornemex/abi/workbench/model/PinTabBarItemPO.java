/*
 * Records one item a user pinned to the tab bar: what it refers to, where it comes from, a path
 * type, its position and when it was created.
 */
package com.dornemex.abi.workbench.model;

import java.util.Date;

/**
 * One item pinned to the tab bar of a user.
 */
public class PinTabBarItemPO {
    private String id;
    /**
     * Used together with sourceEnum, which tells which kind of object this id belongs to.
     */
    private String refId;
    private SourceEnum sourceEnum;
    private int pathType;
    /**
     * Primitive, so an unset item reads 0. Nothing here stops two items of one user from sharing a
     * position.
     */
    private int itemOrder;
    private String userId;
    /**
     * The getter returns the stored Date itself, and changing that object changes this item.
     */
    private Date createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public SourceEnum getSourceEnum() {
        return sourceEnum;
    }

    public void setSourceEnum(SourceEnum sourceEnum) {
        this.sourceEnum = sourceEnum;
    }

    public int getPathType() {
        return pathType;
    }

    public void setPathType(int pathType) {
        this.pathType = pathType;
    }

    public int getItemOrder() {
        return itemOrder;
    }

    public void setItemOrder(int itemOrder) {
        this.itemOrder = itemOrder;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
