/*
 * One behavior log entry: which light-app user, in which corp, used which app, and when. There is
 * no validation; unset fields are null or 0.
 */
package com.dornemex.abi.lightapp.model.behavior;

/**
 * 行为日志消息
 */
public class BehaviorMessage {

    private String lappUserId;

    private String corpId;

    private String appName;

    /**
     * A bare long. This class fixes no unit or time zone; it stores whatever the sender puts in.
     */
    private long time;

    public String getLappUserId() {
        return lappUserId;
    }

    public void setLappUserId(String lappUserId) {
        this.lappUserId = lappUserId;
    }

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
