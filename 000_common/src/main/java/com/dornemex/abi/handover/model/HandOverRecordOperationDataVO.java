/*
 * Plain mutable holder of one handed-over resource, listed in HandOverRecordOperationVO's
 * handOverRecordDatas. All fields are strings that start null and are stored as given.
 */
package com.dornemex.abi.handover.model;

/**
 * 一次移交操作移交的一项资源；type 为资源类型编码（发布为 2，推送为 3）
 */
public class HandOverRecordOperationDataVO {

    /**
     * A string rather than an enum, so any code is accepted and callers must compare by text.
     */
    private String type;
    private String name;
    /**
     * The from-user id and name are set separately, and nothing here keeps the name in step with
     * the id.
     */
    private String fromUserId;
    private String fromUserName;
    private String pathName;
    /**
     * pubId, publishToType, pubPath and pubSource are independent strings, and none is derived
     * from another here.
     */
    private String pubId;
    private String publishToType;
    private String pubPath;
    private String pubSource;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getPathName() {
        return pathName;
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

    public String getPubId() {
        return pubId;
    }

    public void setPubId(String pubId) {
        this.pubId = pubId;
    }

    public String getPublishToType() {
        return publishToType;
    }

    public void setPublishToType(String publishToType) {
        this.publishToType = publishToType;
    }

    public String getPubPath() {
        return pubPath;
    }

    public void setPubPath(String pubPath) {
        this.pubPath = pubPath;
    }

    public String getPubSource() {
        return pubSource;
    }

    public void setPubSource(String pubSource) {
        this.pubSource = pubSource;
    }
}
