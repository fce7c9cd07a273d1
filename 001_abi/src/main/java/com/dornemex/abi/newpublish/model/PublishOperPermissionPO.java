/*
 * Records one restriction on a publish record: which kind of operation is limited and which value
 * is disabled.
 */
package com.dornemex.abi.newpublish.model;

/**
 * 发布记录的操作权限：type 为操作权限类型，noAuthValue 为禁用的操作值
 */
public class PublishOperPermissionPO {

    private String id;
    private String recordId;
    private String type;
    /**
     * Boxed, so a row with no disabled value holds null instead of 0.
     */
    private Integer noAuthValue;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getNoAuthValue() {
        return noAuthValue;
    }

    public void setNoAuthValue(Integer noAuthValue) {
        this.noAuthValue = noAuthValue;
    }
}
