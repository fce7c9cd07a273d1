/*
 * Stores one business lock row: which business object is locked and who holds the lock.
 */
package com.dornemex.abi.lock.model;

/**
 * 业务锁持久化对象（T_ABI_LOCK 一行）
 */
public class BizLockPO {

    private String id;

    /**
     * Id of the locked business object; BizLockVO.fromPO copies it and holderId, but not the row
     * id.
     */
    private String bizId;

    private String holderId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getHolderId() {
        return holderId;
    }

    public void setHolderId(String holderId) {
        this.holderId = holderId;
    }
}
