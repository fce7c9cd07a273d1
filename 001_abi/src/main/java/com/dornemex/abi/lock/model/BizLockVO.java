/*
 * Describes a business lock for the client. It combines the stored lock with the holder's name and
 * whether the current user holds the lock.
 */
package com.dornemex.abi.lock.model;

/**
 * 业务锁信息（返回给前端）
 */
public class BizLockVO {

    private String bizId;

    private String holderId;

    private String holderName;

    /** 当前用户是否持有该锁 */
    private boolean userAcquiredLock;

    /**
     * Copies only bizId and holderId; holderName and userAcquiredLock stay null and false until
     * the caller sets them for the current user.
     */
    public static BizLockVO fromPO(BizLockPO po) {
        BizLockVO vo = new BizLockVO();
        vo.setBizId(po.getBizId());
        vo.setHolderId(po.getHolderId());
        return vo;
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

    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public boolean isUserAcquiredLock() {
        return userAcquiredLock;
    }

    public void setUserAcquiredLock(boolean userAcquiredLock) {
        this.userAcquiredLock = userAcquiredLock;
    }
}
