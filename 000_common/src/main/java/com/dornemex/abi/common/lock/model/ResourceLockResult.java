/*
 * Pairs the outcome of a take with the holder's id and looks up the holder's name only when it is
 * first asked for, caching it in the one field that can change.
 */
package com.dornemex.abi.common.lock.model;

import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;

/**
 * The result of taking a resource lock: whether it was taken, and the user who holds it.
 */
public class ResourceLockResult {

    private final boolean successed;
    private final String userId;
    /**
     * Stays null until the first getUserName call.
     */
    private String userName;

    public ResourceLockResult(boolean successed, String userId) {
        this.successed = successed;
        this.userId = userId;
    }

    public boolean isSuccessed() {
        return successed;
    }

    /**
     * @return the id of the user who holds the lock
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @return the name of the user who holds the lock (the id when the name can't be found)
     */
    public String getUserName() {
        if (userName == null && userId != null) {
            try {
                userName = IntegratedHelper.getUserName(userId);
            } catch (RuntimeException e) {
                LogUtil.warn("user name of " + userId + " not found: " + e.getMessage());
            }
            if (userName == null) {
                userName = userId;
            }
        }
        return userName;
    }
}
