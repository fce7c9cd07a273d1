/*
 * Stores one tab that a user has pinned: its owner, the referenced object, the source and path
 * kinds, and its position. Compared with PinTabVO, source and type here hold what sourceType and
 * pathType hold there, while name and status exist only on the view.
 */
package com.dornemex.abi.newpublish.model;

import java.util.Date;

/**
 * 用户固定的页签（一行）：refId 为引用对象，source 为来源类型，type 为路径类型
 */
public class PinTabPO {

    private String id;
    private String refId;
    private String source;
    private String type;
    /**
     * Position among the user's pinned tabs; as a plain int, an unset order reads as 0.
     */
    private int itemOrder;
    private String userId;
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

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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
