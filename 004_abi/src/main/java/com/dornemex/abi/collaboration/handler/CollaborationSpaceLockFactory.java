/*
 * Takes a named lock on a space's data, but only for spaces whose type is COLLABORATION. The
 * four-argument overload looks up the space's type through CollaborationSpaceDomain once per space
 * id and caches it in a static map. It then delegates to the two-argument overload, which builds
 * the lock key and calls lock(). A null result means the space was not found, is not a
 * collaboration space, or the lock could not be taken; a non-null result is a lock already held.
 */
package com.dornemex.abi.collaboration.handler;

import com.dornemex.abi.collaboration.domain.CollaborationSpaceDomain;
import com.dornemex.abi.collaboration.model.CollaborationSpacePO;
import com.dornemex.abi.collaboration.model.SpaceType;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.util.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 锁定协作空间
 *
 */
public class CollaborationSpaceLockFactory
{
    /**
     * Maps space id to type and is filled on first lookup; nothing in this class removes entries.
     */
    private static Map<String, SpaceType> spaceTypeCache = new HashMap<String, SpaceType>(16);
    private static final String LOCK_KEY_PREFIX = "collaboration.space.";

    public static ILock tryLockSpace(UserContext userContext, ITransactionManagement tx, IDBExecutor iDBExecutor, String spaceId) throws AbstractIntegratedException, SQLException
    {
        // A cache hit skips the database query entirely.
        if (spaceTypeCache.containsKey(spaceId))
        {
            return tryLockSpace(spaceId, spaceTypeCache.get(spaceId));
        }
        CollaborationSpaceDomain collaborationSpaceDomain = new CollaborationSpaceDomain(tx, iDBExecutor, userContext);
        CollaborationSpacePO spacePO = collaborationSpaceDomain.queryCollaborationSpace(spaceId);
        // A missing space is not cached, so the next call queries again.
        if (spacePO == null)
        {
            return null;
        }
        SpaceType spaceType = spacePO.toVO().getSpaceType();
        spaceTypeCache.put(spaceId, spaceType);
        return tryLockSpace(spaceId, spaceType);
    }

    public static ILock tryLockSpace(String spaceId, SpaceType spaceType)
    {
        // A null id, a null type or any type other than COLLABORATION gives null without touching
        // the lock service.
        if (spaceId == null || spaceType == null || spaceType != SpaceType.COLLABORATION)
        {
            return null;
        }
        ILock lock = null;
        try
        {
            // For example, space id "s1" gives the key "collaboration.space.s1", so every caller
            // locking that space contends on the same key.
            lock = LockFactory.createLock(LOCK_KEY_PREFIX + spaceId);
            lock.lock();
        }
        catch (LockRequireException e)
        {
            LogUtil.warn("lock failed for space data operation.");
            return null;
        }
        catch (InterruptedException e)
        {
            LogUtil.warn("lock failed for space data operation.");
            return null;
        }
        return lock;
    }
}
