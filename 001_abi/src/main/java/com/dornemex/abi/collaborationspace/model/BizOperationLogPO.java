/*
 * Persistent bean for one logged business operation by a user: who acted, the business id, content
 * and type, and when. Fields are set one by one, and nothing here checks or requires any of them.
 */
package com.dornemex.abi.collaborationspace.model;

import java.util.Date;

/**
 * 用户业务操作日志（T_ABI_BIZ_OPERATION_LOG 一行）
 */
public class BizOperationLogPO {

    private String id;
    private String userId;
    private String bizId;
    private String bizContent;
    private String bizType;
    /**
     * A mutable Date held by reference, so the getter returns the same object the setter received.
     */
    private Date operationTime;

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

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getBizContent() {
        return bizContent;
    }

    public void setBizContent(String bizContent) {
        this.bizContent = bizContent;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public Date getOperationTime() {
        return operationTime;
    }

    public void setOperationTime(Date operationTime) {
        this.operationTime = operationTime;
    }
}
