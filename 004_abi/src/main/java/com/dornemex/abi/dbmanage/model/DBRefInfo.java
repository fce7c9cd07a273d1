/*
 * A mutable bean for one reference to a connection. fromId and fromType name the item that refers,
 * and toId names the item referred to. It also holds a hash string, the creator and the creation
 * time.
 */
package com.dornemex.abi.dbmanage.model;

import java.util.Date;

/**
 * 数据连接的引用关系
 */
public class DBRefInfo {

    private String id;
    private String fromId;
    /**
     * The kind of the referring item, as a RefFromType value. It is null until set.
     */
    private RefFromType fromType;
    private String toId;
    private String dbHashcode;
    private String creatorId;
    private Date createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public RefFromType getFromType() {
        return fromType;
    }

    public void setFromType(RefFromType fromType) {
        this.fromType = fromType;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    /**
     * The accessors are named DBHashcode while the field is dbHashcode, so bean introspection
     * reports the property as "DBHashcode".
     */
    public String getDBHashcode() {
        return dbHashcode;
    }

    public void setDBHashcode(String dbHashcode) {
        this.dbHashcode = dbHashcode;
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

    /**
     * The Date is kept as given and not copied.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
