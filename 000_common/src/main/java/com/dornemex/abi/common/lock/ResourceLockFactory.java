/*
 * Keeps a static map holding, per group key, one map from resource id to holder; every
 * GroupResourceLock made for that key wraps the same inner map, so a lock taken through one object
 * is seen through all of them. Taking a lock is a single putIfAbsent, which is atomic without
 * further locking, and unlocking removes the entry whoever holds it.
 */
package com.dornemex.abi.common.lock;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.lock.model.ResourceLockResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the resource locks of a group. The locks of a group are held in the memory of the
 * server, keyed by the group id, so every lock object created for the same group sees the same
 * holders.
 */
public class ResourceLockFactory {

    /** Holders (user ids) by resource id, per group id. */
    private static final Map<String, Map<String, String>> GROUPS = new ConcurrentHashMap<>();

    private ResourceLockFactory() {
    }

    /**
     * @param groupName name of the group (its business type)
     * @param groupId id of the group, the space in which its resource ids are unique
     * @param userLock whether the locks are held by users (the current user takes them)
     */
    public static IResourceLock createLock(String groupName, String groupId, boolean userLock) {
        // The group id wins over the name: groupId null with groupName "report" uses the map of
        // "report". When both are null, the group lives under the empty key.
        String key = groupId != null ? groupId : groupName;
        return new GroupResourceLock(GROUPS.computeIfAbsent(key == null ? "" : key, k -> new ConcurrentHashMap<>()), userLock);
    }

    private static final class GroupResourceLock implements IResourceLock {

        private final Map<String, String> holders;
        private final boolean userLock;

        private GroupResourceLock(Map<String, String> holders, boolean userLock) {
            this.holders = holders;
            this.userLock = userLock;
        }

        private String currentHolder() {
            // Without userLock the user is never asked, so two threads of the same user count as
            // different holders.
            UserContext userContext = userLock ? UserContext.getCurrent() : null;
            if (userContext != null && userContext.getUserId() != null) {
                return userContext.getUserId();
            }
            return "thread:" + Thread.currentThread().getId();
        }

        @Override
        public ResourceLockResult lock(String resourceId) {
            String me = currentHolder();
            // putIfAbsent returns the current holder, or null when this call stored me; taking the
            // lock again as the same holder succeeds and changes nothing.
            String holder = holders.putIfAbsent(resourceId, me);
            if (holder == null || holder.equals(me)) {
                return new ResourceLockResult(true, me);
            }
            return new ResourceLockResult(false, holder);
        }

        @Override
        public void unlock(String resourceId) {
            if (resourceId != null) {
                holders.remove(resourceId);
            }
        }

        @Override
        public List<String> batchUnlock(Collection<String> resourceIds) {
            List<String> failed = new ArrayList<>();
            if (resourceIds == null) {
                return failed;
            }
            for (String resourceId : resourceIds) {
                if (resourceId == null) {
                    // A null id can't be a key of a ConcurrentHashMap, so it is reported as
                    // failed, as a null entry, instead of being removed.
                    failed.add(null);
                } else {
                    holders.remove(resourceId);
                }
            }
            return failed;
        }

        @Override
        public Map<String, String> getLockUserIds(Collection<String> resourceIds) {
            Map<String, String> result = new LinkedHashMap<>();
            if (resourceIds == null) {
                return result;
            }
            for (String resourceId : resourceIds) {
                // Null ids and free resources are left out, so the result may be smaller than the
                // input; its order follows the input.
                String holder = resourceId == null ? null : holders.get(resourceId);
                if (holder != null) {
                    result.put(resourceId, holder);
                }
            }
            return result;
        }
    }
}
