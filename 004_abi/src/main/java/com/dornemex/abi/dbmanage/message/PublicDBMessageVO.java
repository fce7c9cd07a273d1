/*
 * A plain bean of four strings carried as message detail: the connection's name, its database
 * name, its source type and its operation type.
 */
package com.dornemex.abi.dbmanage.message;

import com.dornemex.abi.message.model.vo.AbstractMessageDetailVO;

/**
 * 公共数据连接变更的消息明细
 */
public class PublicDBMessageVO extends AbstractMessageDetailVO {

    /**
     * Every field starts as null. Nothing here checks or fills them; the setters store whatever
     * they are given.
     */
    private String name;
    private String dbName;
    private String dbSourceType;
    private String operType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getDbSourceType() {
        return dbSourceType;
    }

    public void setDbSourceType(String dbSourceType) {
        this.dbSourceType = dbSourceType;
    }

    public String getOperType() {
        return operType;
    }

    public void setOperType(String operType) {
        this.operType = operType;
    }
}
