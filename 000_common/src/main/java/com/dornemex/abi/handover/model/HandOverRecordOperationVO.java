/*
 * Mutable holder of one hand-over operation: the from, to and creator users as id and name pairs,
 * plus the list of resources moved in it. Fields start null, and the setters store exactly what
 * they get.
 */
package com.dornemex.abi.handover.model;

import java.util.List;

/**
 * 当前用户的一次移交操作；type 为 HandOverRecordOperationTypeEnum 的名称
 */
public class HandOverRecordOperationVO {

    /**
     * operationId and messageId are separate strings, and no link between them is enforced here.
     */
    private String operationId;
    private String messageId;
    /**
     * Stored as text, so turning it back into HandOverRecordOperationTypeEnum needs an exact,
     * case-sensitive match of a constant name such as "FORM" or "TO".
     */
    private String type;
    private String fromUserId;
    private String fromUserName;
    private String toUserId;
    private String toUserName;
    private String creatorId;
    private String creatorName;
    /**
     * The setter keeps the caller's list itself and the getter returns that same list, so later
     * changes to it show through. It is null when never set.
     */
    private List<HandOverRecordOperationDataVO> handOverRecordDatas;

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public String getToUserName() {
        return toUserName;
    }

    public void setToUserName(String toUserName) {
        this.toUserName = toUserName;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public List<HandOverRecordOperationDataVO> getHandOverRecordDatas() {
        return handOverRecordDatas;
    }

    public void setHandOverRecordDatas(List<HandOverRecordOperationDataVO> handOverRecordDatas) {
        this.handOverRecordDatas = handOverRecordDatas;
    }

    /**
     * FORM: 当前用户移交出去的；TO: 移交给当前用户（或由其操作）的
     */
    public enum HandOverRecordOperationTypeEnum {
        /**
         * Because type holds this name as text, renaming the constant would stop stored values
         * from matching it.
         */
        FORM,
        TO
    }
}
