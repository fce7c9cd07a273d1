/*
 * Row holder for the operations forbidden on a publish for one type. The operations are recorded
 * in the noOperAuthValue integer.
 */
package com.dornemex.abi.publish.model;

/**
 * 发布的操作权限：按类型记录禁止的操作位
 */
public class PublishOperPermissionsPO {

    private String publishId;
    private String type;
    /**
     * A boxed Integer, so it can be null. Unboxing a null value to int throws
     * NullPointerException.
     */
    private Integer noOperAuthValue;

    public String getPublishId() {
        return publishId;
    }

    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getNoOperAuthValue() {
        return noOperAuthValue;
    }

    public void setNoOperAuthValue(Integer noOperAuthValue) {
        this.noOperAuthValue = noOperAuthValue;
    }
}
