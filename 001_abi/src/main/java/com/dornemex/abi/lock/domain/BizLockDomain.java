/*
 * Locks business documents per user in two forms. An explicit lock is a database row. An implicit
 * lock is a distributed resource lock kept alive by a heartbeat key in the global session, which
 * expires after HEARTBEAT_TTL_SECONDS unless batchRenewLock extends it. acquireLock checks for an
 * explicit row first and only then tries the resource lock. A resource lock whose heartbeat has
 * expired counts as abandoned and is taken over. getLockInfos merges explicit rows with
 * resource-lock holders whose heartbeat is still alive. Release methods touch only locks held by
 * the current user, except forceReleaseLock, which clears all stores.
 */
package com.dornemex.abi.lock.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.lock.IResourceLock;
import com.dornemex.abi.common.lock.ResourceLockFactory;
import com.dornemex.abi.common.lock.model.ResourceLockResult;
import com.dornemex.abi.common.session.IGlobalSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.lock.dao.BizLockSqlContent;
import com.dornemex.abi.lock.dao.IBizLockDao;
import com.dornemex.abi.lock.dao.impl.BizLockDaoImpl;
import com.dornemex.abi.lock.model.BizLockPO;
import com.dornemex.abi.lock.model.BizLockVO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * @ClassName BizLockDomain
 * @Description 业务锁（胖单据）功能
 */
public class BizLockDomain {

    /**
     * The transaction manager is stored here, but no method in this class uses it.
     */
    private ITransactionManagement tx;
    private IDBExecutor dbExecutor;
    private UserContext userContext;
    /**
     * Created lazily by getBizLockDao; always read it through that method, never directly.
     */
    private IBizLockDao bizLockDao;

    /** Redis 心跳键前缀 */
    private static final String HEARTBEAT_KEY_PREFIX = "abi:lock:hb:";
    /** 心跳TTL：780秒（13分钟） */
    private static final int HEARTBEAT_TTL_SECONDS = 780;

    public BizLockDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
    }

    private IBizLockDao getBizLockDao() {
        if (this.bizLockDao == null) {
            this.bizLockDao = new BizLockDaoImpl(this.dbExecutor);
        }
        return this.bizLockDao;
    }

    private IGlobalSession getGlobalSession() {
        return SessionUtil.getGlobalSessionImpl();
    }

    /**
     * 获取心跳 Redis 键
     *
     * @param bizType 业务类型
     * @param bizId 单据ID
     * @return Redis 键名
     */
    private String getHeartbeatKey(String bizType, String bizId) {
        // For bizType PO and bizId 1001 the key is abi:lock:hb:PO:1001. Keys are separated per
        // type, so the same id under two types gets two heartbeats.
        return HEARTBEAT_KEY_PREFIX + bizType + ":" + bizId;
    }

    /**
     * 设置心跳 Redis 键
     *
     * @param bizType 业务类型
     * @param bizId 单据ID
     * @param userId 持有者用户ID
     */
    private void setHeartbeat(String bizType, String bizId, String userId) {
        // The stored value is the holder's user id. Release and renew compare it with the current
        // user before acting, so the holder check depends on it.
        getGlobalSession().set(getHeartbeatKey(bizType, bizId), userId, HEARTBEAT_TTL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * 删除心跳 Redis 键
     *
     * @param bizType 业务类型
     * @param bizId 单据ID
     */
    private void removeHeartbeat(String bizType, String bizId) {
        getGlobalSession().remove(getHeartbeatKey(bizType, bizId));
    }

    /**
     * 检查心跳键是否存活
     *
     * @param bizType 业务类型
     * @param bizId 单据ID
     * @return true 表示心跳存活（锁仍被持有），false 表示心跳已过期（锁已失效）
     */
    private boolean isHeartbeatAlive(String bizType, String bizId) {
        // Only presence is tested, not who holds the key. Callers that need the holder read the
        // value themselves.
        return getGlobalSession().get(getHeartbeatKey(bizType, bizId)) != null;
    }

    /**
     * 获取锁
     * 
     * @param bizId 业务单据ID
     * @param bizType 业务类型
     * @param isExplicitLock true 表示显式锁（写入 DB），false 表示隐式锁（写入 Redis 心跳）
     * @return 业务锁信息
     */
    public BizLockVO acquireLock(String bizId, String bizType, boolean isExplicitLock)
            throws AbstractIntegratedException, SQLException {
        // The user id is used with equals further down, so the context must supply a non-null id.
        String userId = userContext.getUserId();
        // An existing explicit row takes priority. In that case the resource lock is not consulted
        // at all.
        BizLockPO existingLock = getBizLockDao().queryLock(bizId);
        // 单据上的锁不存在
        if (null == existingLock) {
            IResourceLock resourceLock = ResourceLockFactory.createLock(bizType, bizType, true);
            ResourceLockResult lockResult = resourceLock.lock(bizId);
            BizLockPO lockPO = new BizLockPO();
            lockPO.setBizId(bizId);
            // 当前用户获取锁成功
            if (lockResult.isSuccessed() || userId.equals(lockResult.getUserId())) {
                lockPO.setHolderId(userId);
                if (isExplicitLock) {
                    // The explicit path takes the resource lock as well and then adds the row. The
                    // implicit path sets only the heartbeat.
                    lockPO.setId(dbExecutor.genStringId(BizLockSqlContent.T_ABI_LOCK));
                    getBizLockDao().insertLock(lockPO);
                } else {
                    setHeartbeat(bizType, bizId, userId);
                }
                return toVO(lockPO, IntegratedHelper.getUserName(userId), true);
                // 当前用户没有获取锁，且心跳已过期，则重新尝试使用当前用户获取锁
            } else if (!isHeartbeatAlive(bizType, bizId)) {
                // 清理权威锁，重新尝试获取
                resourceLock.unlock(bizId);
                // Between the unlock and this call another user may take the lock. The check below
                // then reports that user as the holder.
                lockResult = resourceLock.lock(bizId);
                if (lockResult.isSuccessed() || userId.equals(lockResult.getUserId())) {
                    lockPO.setHolderId(userId);
                    if (isExplicitLock) {
                        lockPO.setId(dbExecutor.genStringId(BizLockSqlContent.T_ABI_LOCK));
                        getBizLockDao().insertLock(lockPO);
                    } else {
                        setHeartbeat(bizType, bizId, userId);
                    }
                    return toVO(lockPO, IntegratedHelper.getUserName(userId), true);
                } else {
                    // 场景：当前用户没有获取锁，其他用户锁定了该单据
                    lockPO.setHolderId(lockResult.getUserId());
                    return toVO(lockPO, lockResult.getUserName(), false);
                }
                // 当前用户没有获取锁，其他用户锁定了该单据
            } else {
                // 场景：当前用户没有获取锁，其他用户锁定了该单据
                lockPO.setHolderId(lockResult.getUserId());
                // The heartbeat is still alive, so the other holder is treated as active and no
                // takeover is attempted.
                return toVO(lockPO, lockResult.getUserName(), false);
            }
            // 单据上的锁存在
        } else {
            // 当前用户在单据上已经持有锁
            if (existingLock.getHolderId().equals(userId)) {
                return toVO(existingLock, IntegratedHelper.getUserName(userId), true);
                // 其他用户在单据上持有锁
            } else {
                // The holder name is looked up from the row's holder id, and the second argument
                // to toVO is false.
                return toVO(existingLock, IntegratedHelper.getUserName(existingLock.getHolderId()), false);
            }
        }
    }

    /**
     * 释放当前用户锁定的单据
     * 
     * @param bizId 业务单据ID
     * @param isExplicitLock true 表示显式锁（从 DB 删除），false 表示隐式锁（释放分布式锁并删除 Redis 心跳）
     */
    public void releaseLock(String bizId, String bizType, boolean isExplicitLock) throws AbstractIntegratedException, SQLException {
        String userId = userContext.getUserId();
        if (isExplicitLock) {
            // Only the row of this document held by this user is deleted. Rows held by other users
            // stay.
            getBizLockDao().deleteLock(bizId, userId);
        } else {
            String heartbeatKey = getHeartbeatKey(bizType, bizId);
            String heartbeatHolderId = getGlobalSession().get(heartbeatKey);
            // When the heartbeat has already expired nothing is done here. acquireLock's
            // expired-heartbeat branch later unlocks that resource lock.
            if (heartbeatHolderId != null && heartbeatHolderId.equals(userId)) {
                try {
                    IResourceLock resourceLock = ResourceLockFactory.createLock(bizType, bizType, true);
                    resourceLock.unlock(bizId);
                } finally {
                    removeHeartbeat(bizType, bizId);
                }
            }
        }
    }

    /**
     * 批量释放当前用户持有的锁
     * 
     * @param bizIds 业务单据ID
     * @param bizType 业务类型
     * @param isExplicitLock true 表示显式锁（批量从 DB 删除），false 表示隐式锁（逐个释放分布式锁并删除 Redis 心跳）
     */
    public void batchReleaseLock(String bizType, List<String> bizIds, boolean isExplicitLock) throws AbstractIntegratedException, SQLException {
        if (CollectionUtils.isEmpty(bizIds)) {
            return;
        }

        String userId = userContext.getUserId();
        if (isExplicitLock) {
            // A single DELETE is issued, limited to rows of these documents held by the current
            // user.
            getBizLockDao().deleteLocksByBizIds(bizIds, userId);
        } else {
            IGlobalSession session = getGlobalSession();
            // One resource lock instance serves the whole loop because every id shares one
            // bizType.
            IResourceLock resourceLock = ResourceLockFactory.createLock(bizType, bizType, true);
            for (String bizId : bizIds) {
                String heartbeatKey = getHeartbeatKey(bizType, bizId);
                String heartbeatHolderId = session.get(heartbeatKey);
                // Ids whose heartbeat is missing or held by someone else are skipped silently.
                if (heartbeatHolderId != null && heartbeatHolderId.equals(userId)) {
                    try {
                        resourceLock.unlock(bizId);
                    } finally {
                        removeHeartbeat(bizType, bizId);
                    }
                }
            }
        }
    }

    /**
     * 批量续期：刷新当前用户持有的 Redis 心跳键 TTL
     *
     * @param bizType 业务类型
     * @param bizIds 业务单据ID列表
     */
    public void batchRenewLock(String bizType, List<String> bizIds) {
        if (CollectionUtils.isEmpty(bizIds)) {
            return;
        }

        String userId = userContext.getUserId();
        IGlobalSession session = getGlobalSession();
        // The created lock is not kept. Renewal only extends heartbeat TTLs and does not touch the
        // resource lock.
        ResourceLockFactory.createLock(bizType, bizType, true);

        for (String bizId : bizIds) {
            String key = getHeartbeatKey(bizType, bizId);
            String holderId = session.get(key);
            if (holderId != null && holderId.equals(userId)) {
                // The TTL is reset to the full 780 seconds, not added to what remains. A key that
                // has already expired cannot be revived here.
                session.expireAfter(key, HEARTBEAT_TTL_SECONDS, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * 强制移除单据上的所有业务锁
     * 
     * @param bizId
     * @throws AbstractIntegratedException
     */
    public void forceReleaseLock(String bizId, String bizType) throws AbstractIntegratedException, SQLException {
        IResourceLock resourceLock = ResourceLockFactory.createLock(bizType, bizType, true);
        // The resource lock, the database rows of any holder, and the heartbeat are all cleared,
        // whoever holds them.
        resourceLock.unlock(bizId);
        getBizLockDao().deleteLockByBizId(bizId);
        removeHeartbeat(bizType, bizId);
    }

    /**
     * 获取当前用户是否持有单据的锁
     * 
     * @param bizId
     * @return
     * @throws AbstractIntegratedException
     */
    public boolean isCurrentUserHoldsLock(String bizType, String bizId)
            throws AbstractIntegratedException, SQLException {
        BizLockVO lockInfo = this.getLockInfo(bizType, bizId);
        // Only the first entry is checked. If several explicit rows exist for the document,
        // another user's row may decide the answer.
        return lockInfo != null && lockInfo.isUserAcquiredLock();
    }

    /**
     * 获取业务单据上的业务锁
     * 
     * @param bizId
     * @return
     * @throws AbstractIntegratedException
     */
    public BizLockVO getLockInfo(String bizType, String bizId) throws AbstractIntegratedException, SQLException {
        List<String> bizIds = new ArrayList<String>(1);
        bizIds.add(bizId);
        List<BizLockVO> lockInfos = this.getLockInfos(bizType, bizIds);
        // Explicit rows come first in the merged list, so the first explicit row, when one exists,
        // is what gets returned.
        return CollectionUtils.isEmpty(lockInfos) ? null : lockInfos.get(0);
    }

    /**
     * 批量获取业务单据上的业务锁（显式锁 + 隐式心跳锁合并）
     * 
     * @param bizIds
     * @return
     * @throws AbstractIntegratedException
     */
    public List<BizLockVO> getLockInfos(String bizType, List<String> bizIds)
            throws AbstractIntegratedException, SQLException {
        // A copy is taken so the removals below do not change the caller's list.
        List<String> bizIdsCopy = new ArrayList<String>(bizIds);
        if (CollectionUtils.isEmpty(bizIdsCopy)) {
            return new ArrayList<BizLockVO>();
        }

        Set<String> holderIds = new HashSet<String>();
        List<BizLockVO> lockInfos = new ArrayList<BizLockVO>(bizIdsCopy.size());

        // 1. 查询显式锁
        List<BizLockPO> explicitLocks = getBizLockDao().queryLocks(bizIdsCopy);
        if (CollectionUtils.isNotEmpty(explicitLocks)) {
            Set<String> explicitBizIds = new HashSet<String>();
            for (BizLockPO po : explicitLocks) {
                BizLockVO vo = BizLockVO.fromPO(po);
                lockInfos.add(vo);
                holderIds.add(vo.getHolderId());
                // remove drops only the first occurrence. The removeAll after the loop drops every
                // duplicate, so ids already explicitly locked are not also looked up as implicit.
                bizIdsCopy.remove(vo.getBizId());
                explicitBizIds.add(vo.getBizId());
            }
            bizIdsCopy.removeAll(explicitBizIds);
        }

        // 2. 从分布式锁获取隐式锁，过滤掉心跳已过期的
        if (CollectionUtils.isNotEmpty(bizIdsCopy)) {
            IResourceLock resourceLock = ResourceLockFactory.createLock(bizType, bizType, true);
            // The implicit lookup covers only ids that have no explicit row.
            Map<String, String> lockUserIdMap = resourceLock.getLockUserIds(bizIdsCopy);
            for (Iterator<Map.Entry<String, String>> iterator = lockUserIdMap.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, String> entry = iterator.next();
                // A resource lock without a live heartbeat is treated as abandoned and left out,
                // matching acquireLock's takeover rule.
                if (!isHeartbeatAlive(bizType, entry.getKey())) {
                    continue;
                }
                BizLockVO vo = new BizLockVO();
                vo.setBizId(entry.getKey());
                vo.setHolderId(entry.getValue());
                holderIds.add(entry.getValue());
                lockInfos.add(vo);
            }
        }

        // 3. 设置 userAcquiredLock 和 holderName
        Map<String, String> userNames = IntegratedHelper.getUserNamesByUserIds(new ArrayList<String>(holderIds));
        String userId = userContext.getUserId();
        for (BizLockVO vo : lockInfos) {
            vo.setUserAcquiredLock(userId.equals(vo.getHolderId()));
            vo.setHolderName(userNames.get(vo.getHolderId()));
        }
        // The order is explicit locks first, then implicit ones, not the order of the input ids.
        // Ids with no lock have no entry.
        return lockInfos;
    }

    /**
     * 转换为业务锁VO
     * 
     * @param po
     * @param holderName
     * @param userAcquiredLock
     * @return
     */
    private BizLockVO toVO(BizLockPO po, String holderName, boolean userAcquiredLock) {
        // The holder name and ownership flag come from the caller and are not computed here.
        BizLockVO vo = BizLockVO.fromPO(po);
        vo.setHolderName(holderName);
        vo.setUserAcquiredLock(userAcquiredLock);
        return vo;
    }

}
