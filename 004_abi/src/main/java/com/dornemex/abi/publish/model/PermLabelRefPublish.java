/*
 * One publish entry that refers to a permission label, holding its id, name, target type, path
 * text and code, create time as text, and scene type.
 */
package com.dornemex.abi.publish.model;

public class PermLabelRefPublish {

    private String publishId;

    private String publishName;

    /**
     * Stored as a boxed Integer but read and written as int, so getPublishToType throws
     * NullPointerException if it is called before setPublishToType.
     */
    private Integer publishToType;

    private String pathText;

    private String pathCode;

    /**
     * Kept as a String here, unlike the Long in AbstarctPublishVO, so any formatting is done by
     * whoever sets it.
     */
    private String createTime;

    private SceneType sceneType;

    public String getPublishId() {
        return this.publishId;
    }

    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }

    public String getPublishName() {
        return this.publishName;
    }

    public SceneType getSceneType() {
        return this.sceneType;
    }

    public void setSceneType(SceneType sceneType) {
        this.sceneType = sceneType;
    }

    public void setPublishName(String publishName) {
        this.publishName = publishName;
    }

    public int getPublishToType() {
        return this.publishToType;
    }

    public void setPublishToType(int publishToType) {
        this.publishToType = publishToType;
    }

    public String getPathText() {
        return this.pathText;
    }

    public void setPathText(String pathText) {
        this.pathText = pathText;
    }

    public String getPathCode() {
        return this.pathCode;
    }

    public void setPathCode(String pathCode) {
        this.pathCode = pathCode;
    }

    public String getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
