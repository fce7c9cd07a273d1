/*
 * A plain carrier for showing a resource's lock: which lock it is, who holds it by id and name,
 * and of what LockType. Nothing here compares holderId with the user, so userAcquiredLock is
 * whatever the builder set.
 */
package com.dornemex.abi.collaboration.model;

/**
 * 资源的协作锁：持有人及本人是否已持有
 */
public class CollaborationLock {

    private String id;
    private String resourceId;
    private String holderId;
    private String holderName;
    private LockType lockType;
    /**
     * Primitive boolean, so it reads false until set, the same as not holding the lock.
     */
    private boolean userAcquiredLock;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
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

    public LockType getLockType() {
        return lockType;
    }

    public void setLockType(LockType lockType) {
        this.lockType = lockType;
    }

    public boolean isUserAcquiredLock() {
        return userAcquiredLock;
    }

    public void setUserAcquiredLock(boolean userAcquiredLock) {
        this.userAcquiredLock = userAcquiredLock;
    }
}
