/*
 * Extends the common schedule push setting with the recipients for a mission cloud push: a
 * target-type code and two joined id strings. Inherited members are left untouched.
 */
package com.dornemex.abi.publish.target.lapp.push.missioncloud;

import com.dornemex.abi.publish.target.lapp.push.AbstractLappSchedulePushConfigModel;

/**
 * 任务云图文推送的设置：推送对象类型和接收的用户、群组
 */
public class MissionCloudPushConfigModel extends AbstractLappSchedulePushConfigModel {

    /** 推送对象类型 */
    private int pushToTarget;

    /** 接收的用户id，多个以分隔符连接 */
    private String userIds;

    /** 接收的群组id，多个以分隔符连接 */
    private String groupIds;

    /**
     * Primitive int, so a setting whose target type was never set reads as 0.
     */
    public int getPushToTarget() {
        return pushToTarget;
    }

    public void setPushToTarget(int pushToTarget) {
        this.pushToTarget = pushToTarget;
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
}
