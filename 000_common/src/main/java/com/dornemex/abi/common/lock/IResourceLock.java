package com.dornemex.abi.common.lock;

import com.dornemex.abi.common.lock.model.ResourceLockResult;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Locks on the resources of one group (a business type, a space ...), held by users: a user takes
 * a resource's lock and keeps it until it is unlocked.
 */
public interface IResourceLock {

    /**
     * Takes the resource's lock for the current user when it is free. When it is the user's
     * already, the result is a success too; else it names the user who holds it.
     */
    ResourceLockResult lock(String resourceId);

    /**
     * Frees the resource's lock, whoever holds it.
     */
    void unlock(String resourceId);

    /**
     * Frees the locks of the resources.
     *
     * @return the resources whose lock could not be freed
     */
    List<String> batchUnlock(Collection<String> resourceIds);

    /**
     * @return the holder's user id of each locked resource among the given ones
     */
    Map<String, String> getLockUserIds(Collection<String> resourceIds);
}
