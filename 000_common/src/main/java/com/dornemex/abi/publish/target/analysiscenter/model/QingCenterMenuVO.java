/*
 * Carries one publish as it appears as a menu entry in the analysis center: its tag, source,
 * schema, owning user and publish time, on top of what AbstractQingCenterVO holds. It only stores
 * and returns values and has no logic of its own.
 */
package com.dornemex.abi.publish.target.analysiscenter.model;

/**
 * 分析中心中的菜单（一个发布）
 */
public class QingCenterMenuVO extends AbstractQingCenterVO {

    private String tagId;
    private String source;
    private String schemaId;
    private String userId;
    /**
     * A primitive long, so it reads as 0 when it was never set, and callers cannot tell an unset
     * time from 0.
     */
    private long publishTime;

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(String schemaId) {
        this.schemaId = schemaId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }
}
