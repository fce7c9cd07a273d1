/*
 * Holds what a mission cloud push needs to reach its server: the server address, an access token,
 * and the appKey and sid identifiers. Every value is a plain string kept as given.
 */
package com.dornemex.abi.publish.target.lapp.push.missioncloud;

/**
 * 任务云服务号：推送服务地址、访问令牌和应用标识
 */
public class MissonCloudServiceAccount {

    private String pushServerUrl;

    /**
     * Returned as is by its getter, and no expiry or refresh is tracked here.
     */
    private String accessToken;

    private String appKey;

    private String sid;

    public String getPushServerUrl() {
        return pushServerUrl;
    }

    public void setPushServerUrl(String pushServerUrl) {
        this.pushServerUrl = pushServerUrl;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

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
}
