/*
 * Saving rule for push records, scoped by user, space and push target type. strategy names the
 * rule, and value carries its parameter as text.
 */
package com.dornemex.abi.publish.model;

/**
 * 推送记录的保存策略设置（按空间和推送目标类型）
 */
public class PushRecordConfig {
    private String id;
    private String userId;
    private String spaceId;
    /**
     * A primitive int, so an unset target type reads as 0.
     */
    private int pushTargetType;
    /** PushRecordSavingStrategy 的名字 */
    private String strategy;
    /** 策略的值，如保留的天数或条数 */
    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public int getPushTargetType() {
        return pushTargetType;
    }

    public void setPushTargetType(int pushTargetType) {
        this.pushTargetType = pushTargetType;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    /**
     * Kept as text whatever the strategy, so a limit such as 30 arrives as "30" and the reader
     * must parse it.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
