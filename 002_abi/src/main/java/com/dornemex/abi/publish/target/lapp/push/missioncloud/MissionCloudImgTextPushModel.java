/*
 * Forms the request body for pushing uploaded image-text content. It carries the app identifiers,
 * the recipients as joined id strings, and the media id returned by the upload. The upload must
 * therefore finish before mediaId can be filled.
 */
package com.dornemex.abi.publish.target.lapp.push.missioncloud;

/**
 * 任务云推送已上传图文的请求体
 */
public class MissionCloudImgTextPushModel {

    /**
     * Has the same name as the field on MissonCloudServiceAccount, but nothing in this class
     * copies it from there.
     */
    private String appKey;

    private String sid;

    /**
     * Each set of recipients is one string, so several ids must be joined before they are set
     * here.
     */
    private String userIds;

    private String groupIds;

    /** 上传图文后返回的媒体id */
    private String mediaId;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getUserIds() {
        return userIds;
    }

    public void setUserIds(String userIds) {
        this.userIds = userIds;
    }

    public String getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(String groupIds) {
        this.groupIds = groupIds;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }
}
