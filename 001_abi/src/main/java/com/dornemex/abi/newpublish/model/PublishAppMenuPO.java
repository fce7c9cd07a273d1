/*
 * Extends the menu view with its own row id and the publish record it belongs to, so a stored row
 * can be passed wherever the view is expected.
 */
package com.dornemex.abi.newpublish.model;

/**
 * 发布记录对应的应用菜单路径（一行）
 */
public class PublishAppMenuPO extends PublishAppMenuVO {

    private String id;
    private String recordId;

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
}
