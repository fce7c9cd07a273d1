/*
 * Describes a pinned tab for the client. It adds the referenced object's display name and a status
 * to the stored tab data, but carries neither the row's owner nor its creation time.
 */
package com.dornemex.abi.newpublish.model;

/**
 * 用户固定的页签；引用对象已删除时 status 标记为已删除
 */
public class PinTabVO {

    private String id;
    private String refId;
    /**
     * Named sourceType and pathType here, while the stored row calls them source and type.
     */
    private String sourceType;
    private String pathType;
    private int itemOrder;
    private String name;
    /**
     * Free text; nothing in this class limits it to known values.
     */
    private String status;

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

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getPathType() {
        return pathType;
    }

    public void setPathType(String pathType) {
        this.pathType = pathType;
    }

    public int getItemOrder() {
        return itemOrder;
    }

    public void setItemOrder(int itemOrder) {
        this.itemOrder = itemOrder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
