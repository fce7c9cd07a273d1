/*
 * Manages per-resource edit locks of two kinds: explicit locks stored as rows through the DAO, and
 * implicit locks held in the group resource lock from ResourceLockFactory. Acquiring checks for a
 * stored explicit row first and only then tries the group lock, inserting an explicit row on
 * success when one is requested. Releasing probes the group lock with lock() before deleting the
 * row and unlocking. Queries merge explicit rows with implicit holders of the remaining resources
 * and then fill in holder names and the current-user flag. The current user always comes from the
 * injected UserContext, and the DAO is created on first use and reused.
 */
package com.dornemex.abi.collaboration.domain;

import com.dornemex.abi.collaboration.dao.CollaborationLockDao;
import com.dornemex.abi.collaboration.exception.CollaborationSpaceException;
import com.dornemex.abi.collaboration.exception.ErrorCode;
import com.dornemex.abi.collaboration.model.CollaborationLock;
import com.dornemex.abi.collaboration.model.LockType;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.lock.IResourceLock;
import com.dornemex.abi.common.lock.ResourceLockFactory;
import com.dornemex.abi.common.lock.model.ResourceLockResult;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 描述： 协作空间锁领域模型
 */
public class CollaborationLockDomain {

    /**
     * Used only by the two-argument batch release, which deletes rows and unlocks in one
     * transaction.
     */
    private ITransactionManagement tx;
    private IDBExecutor dbExecutor;
    private UserContext userContext;
    private CollaborationLockDao collaborationLockDao;

    public CollaborationLockDomain(ITransactionManagement tx, IDBExecutor dbExecutor, UserContext userContext) {
        this.tx = tx;
        this.dbExecutor = dbExecutor;
        this.userContext = userContext;
    }

    /**
     * Created on the first call from the injected executor; later calls return the same instance.
     */
    private CollaborationLockDao getCollaborationLockDao() {
        if (collaborationLockDao == null) {
            collaborationLockDao = new CollaborationLockDao(dbExecutor);
        }

        return collaborationLockDao;
    }

    /**
     * 尝试获取锁信息，如果没有锁，默认进行加锁处理<br>
     * 方法会先检索显式锁，返回给用户；如果没有显式锁，则根据参数<tt>isExplicitLock</tt>来确定是加显式锁，还是隐式锁
     * 
     * @param resourceId 资源ID
     * @param isExplicitLock 是否加显式锁
     * @param groupId 锁分组：即业务功能标识
     * @return 锁的详细信息，包括当前用户是否持有该锁
     * @throws AbstractIntegratedException 加隐式锁发生异常，包括正在由其他用户正在编辑
     * @throws SQLException 查询锁信息或加锁人姓名抛出
     */
    public CollaborationLock acquireLock(String resourceId, boolean isExplicitLock, String groupId)
            throws AbstractIntegratedException, SQLException {
        String userId = userContext.getUserId();
        // A stored explicit row ends the lookup here, so the group lock is tried only when no row
        // exists.
        CollaborationLock lockInfo = getCollaborationLockDao().queryLock(resourceId, null);
        // 需进行加锁
        if (lockInfo == null) {
            IResourceLock resourceLock = ResourceLockFactory.createLock(groupId, groupId, true);
            ResourceLockResult lockResult = resourceLock.lock(resourceId);
            lockInfo = new CollaborationLock();
            // The attempt fails only when lock() reports no success and names a holder other than
            // the current user. If lock() fails but reports the current user as holder, the else
            // branch treats the user as holder.
            if (!lockResult.isSuccessed() && !userId.equals(lockResult.getUserId())) {
                lockInfo.setUserAcquiredLock(false);
                lockInfo.setResourceId(resourceId);
                lockInfo.setLockType(LockType.IMPLICIT_LOCK);
                lockInfo.setHolderId(lockResult.getUserId());
                lockInfo.setHolderName(lockResult.getUserName());
            }
            else {
                // Both the explicit and the implicit outcome mark the current user as holder; only
                // the explicit one stores a row.
                lockInfo.setResourceId(resourceId);
                lockInfo.setHolderId(userId);
                lockInfo.setHolderName(IntegratedHelper.getUserName(userId));
                lockInfo.setUserAcquiredLock(true);

                if (isExplicitLock) { // 加显式锁
                    try {
                        // The id is generated only for a row that will be stored; implicit lock
                        // objects are returned without an id.
                        lockInfo.setId(dbExecutor.genStringId("T_ABI_COLLABORATION_LOCK"));
                        lockInfo.setLockType(LockType.EXPLICIT_LOCK);
                        getCollaborationLockDao().insertLock(lockInfo);
                    }
                    catch (Exception e) {
                        // The flag is reset before rethrowing, so the object never claims a lock
                        // whose row was not stored.
                        lockInfo.setUserAcquiredLock(false);
                        throw e; // 显式锁需要抛出加锁异常
                    }
                }
                else { // 加隐式锁
                    // No row is written; the lock exists only in the group resource lock taken
                    // above.
                    lockInfo.setLockType(LockType.IMPLICIT_LOCK);
                }
            }

        }
        else if (lockInfo.getHolderId().equals(userId)) {
            // An explicit row of the current user is returned as the DAO built it, without looking
            // up the holder name again.
            lockInfo.setUserAcquiredLock(true);
        }
        else {
            lockInfo.setUserAcquiredLock(false);
            // The holder name is resolved only for another user's row.
            lockInfo.setHolderName(IntegratedHelper.getUserName(lockInfo.getHolderId()));
        }

        return lockInfo;
    }

    /**
     * 释放锁信息<br>
     * 注：显式锁和隐式锁都只能释放自己的锁
     * 
     * @param resourceId 资源ID
     * @param groupId 锁分组：即业务功能标识
     * @param isExplicitLock 是否解显示锁
     * @throws AbstractIntegratedException 释放锁异常
     * @throws SQLException DAO 异常
     * @throws CollaborationSpaceException 当解显示锁时，如果释放的是别人的锁，抛出该异常
     */
    public void releaseLock(String groupId, String resourceId, boolean isExplicitLock)
            throws AbstractIntegratedException, SQLException, CollaborationSpaceException {
        String userId = userContext.getUserId();
        // The probe and the unlock below both go through this group lock, so groupId must match
        // the group used at acquire time.
        IResourceLock resourceLock = ResourceLockFactory.createLock(groupId, groupId, true);
        // lock() serves as the probe for the implicit lock. It succeeds when the lock is free or
        // already ours, and otherwise reports the other holder. An implicit lock the user held
        // before stays under the explicit one; only a lock the probe itself took is unlocked.
        boolean heldBefore = isExplicitLock
                && userId.equals(resourceLock.getLockUserIds(Collections.singleton(resourceId)).get(resourceId));
        ResourceLockResult lockResult = resourceLock.lock(resourceId);
        // The flag is true when the probe took the lock or found the user already holding it. For
        // example, if another user holds the implicit lock, lock() fails with that user's id and
        // the flag is false.
        boolean isUserAcquiredLock = lockResult.isSuccessed() || userId.equals(lockResult.getUserId());
        // Explicit release runs in this order: query the row, refuse if another user owns it,
        // delete this user's row, then refuse if another user holds the implicit lock. In that
        // last case the row is still deleted before the exception.
        if (isExplicitLock) {
            CollaborationLock lockInfo = getCollaborationLockDao().queryLock(resourceId, null);
            if (lockInfo != null && !lockInfo.getHolderId().equals(userId)) {
                // Undoes only what the probe itself took before refusing, so a lock the user held
                // before the call stays in place.
                if (isUserAcquiredLock && !heldBefore) {
                    resourceLock.unlock(resourceId);
                }
                throw new CollaborationSpaceException(ErrorCode.LOCK_NOT_ACQUIRED);
            }
            // 删除锁记录
            getCollaborationLockDao().deleteLock(resourceId, userId);

            // 注：前面查询锁信息，虽然没有自己加的锁信息，但是有可能会有隐式锁
            if (!isUserAcquiredLock) {
                // 这里需要抛出异常（有可能是隐式锁）
                throw new CollaborationSpaceException(ErrorCode.LOCK_NOT_ACQUIRED);
            }
            // When heldBefore is true, the user keeps the implicit lock after the explicit row is
            // gone.
            if (!heldBefore) {
                resourceLock.unlock(resourceId);
            }
        }
        else if (isUserAcquiredLock) {

            // In the non-explicit path the implicit lock is only unlocked when it is ours.
            resourceLock.unlock(resourceId);
        }
    }

    /**
     * 批量释放锁，会在事务中执行<br>
     * 
     * @param groupId 分组ID
     * @param resourceIds 资源ID列表
     * @return 释放失败的资源ID列表，这一部分资源没有执行释放操作
     * @throws AbstractIntegratedException 发生锁异常
     * @throws SQLException DAO操作抛出
     */
    public List<String> batchReleaseLock(String groupId, List<String> resourceIds)
            throws AbstractIntegratedException, SQLException {
        // A null or empty list returns at once, without opening a transaction.
        if (CollectionUtils.isEmpty(resourceIds)) {
            return Collections.emptyList();
        }
        
        // Every exit after this point passes through end() in finally; the catch path marks the
        // transaction for rollback first.
        tx.beginRequired();
        try {
            // Rows are deleted for every listed resource, whoever holds them. Unlock failures are
            // returned rather than thrown, so they don't roll back the deletion. For example, with
            // [r1, r2] where r2 fails to unlock, both rows are gone, [r2] is returned and the
            // failure is logged.
            getCollaborationLockDao().deleteLockByResourceIds(resourceIds);
    
            IResourceLock resourceLock = ResourceLockFactory.createLock(groupId, groupId, true);
            List<String> releaseFailedResourceIds = resourceLock.batchUnlock(resourceIds);
            
            if(CollectionUtils.isNotEmpty(releaseFailedResourceIds)) {
                LogUtil.error(String.format("release lock failed：groupId = %s; resourceIds = {%s}",
                        groupId, StringUtils.join(releaseFailedResourceIds, ',')));
            }
            return releaseFailedResourceIds;
        }
        catch (Exception e) {
            // Rolls back the row deletion when deletion, factory or batchUnlock throws; the
            // exception is rethrown unchanged.
            tx.markRollback();
            
            throw e;
        }
        finally {
            tx.end();
        }
    }

    /**
     * 批量释放锁<br>
     * 批量释放指定用户持有的锁 <br>
     * 注意该API不适合跨分组的锁，因为它只会使用一个分组的资源锁来实现功能
     * 
     * @param groupId 分组ID
     * @param resourceIds 准备释放锁的资源ID列表
     * @param userIds 持有锁的用户列表，只释放这些用户持有的锁
     * @return 释放失败的资源ID
     * @throws AbstractIntegratedException 获取锁异常就是抛出这个
     * @throws SQLException 数据库操作SQL异常抛出
     */
    public List<String> batchReleaseLock(String groupId, List<String> resourceIds, Set<String> userIds)
            throws AbstractIntegratedException, SQLException {
        // With no resources or no users there is nothing to match, so no lookup is made.
        if (CollectionUtils.isEmpty(resourceIds) || CollectionUtils.isEmpty(userIds)) {
            return Collections.emptyList();
        }

        // 获取锁信息
        List<CollaborationLock> lockInfos = getLockInfo(groupId, resourceIds);
        // Keeps resources whose explicit or implicit holder is among userIds. With r1 held by u1,
        // r2 held by u2 and userIds {u1}, only r1 is passed on.
        List<String> locekdResourceIds = new ArrayList<String>(10);
        final int size = lockInfos.size();
        for (int i = 0; i < size; i++) {
            CollaborationLock lockInfo = lockInfos.get(i);
            if (userIds.contains(lockInfo.getHolderId())) {
                locekdResourceIds.add(lockInfo.getResourceId());
            }
        }
        
        // The transaction and the failure list come from the two-argument overload; an empty
        // filtered list returns empty without a transaction.
        return batchReleaseLock(groupId, locekdResourceIds);
    }

    /**
     * 获取数据文件的锁信息（如果没加锁，返回<tt>null</tt>）
     * 
     * @param groupId 资源分组
     * @param resourceId 要查询锁的资源ID
     * @return 若已加锁，返回锁的详细信息；否则返回<tt>null</tt>
     * @throws AbstractIntegratedException 获取锁异常抛出这个
     * @throws SQLException 数据库操作SQL异常抛出
     */
    public CollaborationLock getLockInfo(String groupId, String resourceId)
            throws AbstractIntegratedException, SQLException {
        // Blank arguments are rejected before any DAO or lock lookup.
        if (StringUtils.isEmpty(groupId) || StringUtils.isEmpty(resourceId)) {
            throw new IllegalArgumentException("Parameters groupId and resourceId are required.");
        }

        List<String> resourceIds = new ArrayList<String>(1);
        resourceIds.add(resourceId);
        List<CollaborationLock> lockInfos = getLockInfo(groupId, resourceIds);

        // Returns null when the resource has neither an explicit row nor an implicit holder.
        return CollectionUtils.isEmpty(lockInfos) ? null : lockInfos.get(0);
    }

    /**
     * 批量获取锁信息<br>
     * return 待查资源的每一个锁信息，如果没有锁，则没有记录
     * 
     * @throws AbstractIntegratedException 获取锁异常就是抛出这个
     * @throws SQLException 数据库操作SQL异常抛出
     */
    public List<CollaborationLock> getLockInfo(String groupId, List<String> resourceIds)
            throws AbstractIntegratedException, SQLException {
        // 拷贝，后续对资源进行修改
        resourceIds = new ArrayList<String>(resourceIds);

        // The emptiness check runs before the group check, so an empty list returns without
        // validating groupId.
        if (CollectionUtils.isEmpty(resourceIds)) {
            return Collections.emptyList();
        }

        if (StringUtils.isEmpty(groupId)) {
            throw new IllegalArgumentException("Parameters groupId is required.");
        }

        // Distinct holder ids are collected so that all names are fetched in one call at the end.
        Set<String> holderIds = new HashSet<String>(10);
        List<CollaborationLock> lockInfos = new ArrayList<CollaborationLock>(resourceIds.size());

        // 先检索显式锁
        List<CollaborationLock> explicitLockInfos = getCollaborationLockDao().queryLock(resourceIds);
        if (CollectionUtils.isNotEmpty(explicitLockInfos)) {
            for (int i = 0; i < explicitLockInfos.size(); i++) {
                CollaborationLock lockInfo = explicitLockInfos.get(i);
                lockInfos.add(lockInfo);
                holderIds.add(lockInfo.getHolderId());
                // Removing each resource that has a row means an explicit lock hides any implicit
                // lock on it. With [r1, r2] where r1 has a row, only r2 is probed below.
                resourceIds.remove(lockInfo.getResourceId());
            }
        }

        // 检索没有显式锁的资源的隐式锁
        if (CollectionUtils.isNotEmpty(resourceIds)) {
            IResourceLock resourceLock = ResourceLockFactory.createLock(groupId, groupId, true);
            // Each returned entry, from resource id to holder id, becomes one IMPLICIT_LOCK
            // record.
            Map<String, String> lockUserIdMap = resourceLock.getLockUserIds(resourceIds);
            Iterator<Map.Entry<String, String>> iterator = lockUserIdMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                CollaborationLock lockInfo = new CollaborationLock();
                lockInfo.setLockType(LockType.IMPLICIT_LOCK);
                lockInfo.setResourceId(next.getKey());
                lockInfo.setHolderId(next.getValue());
                holderIds.add(next.getValue());

                lockInfos.add(lockInfo);
            }
        }

        // 设置持有锁用户名，以及是否是此用户持有
        Map<String, String> userNames = IntegratedHelper.getUserNamesByUserIds(new ArrayList<String>(holderIds));
        String userId = userContext.getUserId();
        for (int i = 0; i < lockInfos.size(); i++) {
            CollaborationLock lockInfo = lockInfos.get(i);
            // Applied to explicit and implicit records alike; the name is null if the lookup map
            // has no entry for the holder.
            lockInfo.setUserAcquiredLock(userId.equals(lockInfo.getHolderId()));
            lockInfo.setHolderName(userNames.get(lockInfo.getHolderId()));
        }

        return lockInfos;
    }
}
