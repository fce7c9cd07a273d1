/*
 * Supplies the behaviour shared by publish source domains. It keeps the database executor, user
 * context and transaction manager passed to the constructor, and builds the publish DAO and the
 * collaboration space and lock domains from them on first use. Subclasses perform the actual
 * removal in deletePublishInfo and may override which lock keys guard a record. deletePublish
 * checks locks first, then calls deletePublishInfo, then releases the locks the current user held.
 * getPublishedRecordNameByInputText filters stored names by substring.
 */
package com.dornemex.abi.publish.domain;

import com.dornemex.abi.collaboration.domain.CollaborationLockDomain;
import com.dornemex.abi.collaboration.domain.CollaborationSpaceDomain;
import com.dornemex.abi.collaboration.model.CollaborationLock;
import com.dornemex.abi.collaboration.model.CollaborationSpacePO;
import com.dornemex.abi.collaboration.model.SpaceType;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.exception.PublishLockedByOthersException;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.util.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>描述:发布源领域实现的抽象父类</p>
 */
public abstract class AbstractPublishSourceDomain implements IPublishSourceDomain{

    /**数据库执行器*/
    protected IDBExecutor dbExecutor;

    /**用户上下文*/
    protected UserContext userContext;
    /**事务管理器*/
    protected ITransactionManagement tx;

    /**
     * Null until the first getPublishInfoDao call, which builds it from the executor held at that
     * moment; a later setDBExecutor does not rebuild it.
     */
    private PublishInfoDao publishDao;
    /**
     * Like the lock domain below, built on first use from tx, dbExecutor and userContext as they
     * stand then, and kept afterwards even if the setters change those fields.
     */
    private CollaborationSpaceDomain collaborationSpaceDomain;
    private CollaborationLockDomain collaborationLockDomain;

    /**
     * 发布源 抽象领域实现
     * @param userContext           用户上下文
     * @param dbExecutor            数据库执行器
     * @param tx                    事务管理器
     */
    public AbstractPublishSourceDomain(UserContext userContext, IDBExecutor dbExecutor,ITransactionManagement tx) {
        this.dbExecutor = dbExecutor;
        this.userContext = userContext;
        this.tx = tx;
    }

    public IDBExecutor getDBExecutor() {
        return dbExecutor;
    }

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public ITransactionManagement getTx() {
        return tx;
    }

    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    protected PublishInfoDao getPublishInfoDao(){
        if(null == publishDao){
            publishDao = new PublishInfoDao(dbExecutor);
        }
        return publishDao;
    }

    /**
     * 获取协作空间领域对象
     *
     * @return 协作空间领域对象
     */
    public CollaborationSpaceDomain getCollaborationSpaceDomain() {
        if (collaborationSpaceDomain == null) {
            this.collaborationSpaceDomain = new CollaborationSpaceDomain(this.tx, this.dbExecutor, this.userContext);
        }
        return collaborationSpaceDomain;
    }

    /**
     * 获取资源锁领域对象
     *
     * @return 资源锁领域对象
     */
    public CollaborationLockDomain getCollaborationLockDomain() {
        if (collaborationLockDomain == null) {
            this.collaborationLockDomain = new CollaborationLockDomain(this.tx, this.dbExecutor, this.userContext);
        }
        return collaborationLockDomain;
    }

    @Override
    public List<String> getPublishedRecordNameByInputText(String userId , String inputText , String
            publishSourceType, String publishTargetType) throws AbstractIntegratedException , SQLException {
        // Only dashboard lookups filter by source type; every other source type queries by user
        // and target type alone.
        boolean isDashboard = PublishSourceEnum.dashboard.toString().equals(publishSourceType);
        /**获得已发布的方案属性名称*/
        List<String> allPublishedRecordName = !isDashboard ?
                getPublishInfoDao().getTargetAllPublishedRecordName(userId , publishTargetType) :
                getPublishInfoDao().getAllPublishedRecordName(userId , publishSourceType, publishTargetType);
        if(allPublishedRecordName.size()>0){
            /**将符合条件的属性名称返回*/
            List<String> fuzzyPublishedName = new ArrayList<String>(allPublishedRecordName.size());
            for(int i= 0 ; i< allPublishedRecordName.size() ;i++){
                String publishedName = allPublishedRecordName.get(i);
                // Case-sensitive substring match, so an empty inputText keeps every name; for
                // example, "plan" keeps "sales plan" but not "Plan A".
                if(publishedName.indexOf(inputText) > -1){
                    fuzzyPublishedName.add(publishedName);
                }
            }
            // Returns null rather than an empty list when nothing matches or nothing is stored, so
            // callers must check for null.
            return fuzzyPublishedName.size() >0 ? fuzzyPublishedName : null ;
        }
        return null;
    }

    @Override
    public void deletePublish(PublishPO info) throws PublishException, AbstractIntegratedException {
        // Collects the resource ids whose locks the current user holds, so that they can be
        // released once the deletion succeeds.
        List<String> lockedByMe = new ArrayList<String>();
        String spaceId = info.getSpaceId();
        boolean deleted = false;
        try{
            CollaborationSpacePO spacePO = getCollaborationSpaceDomain().queryCollaborationSpace(spaceId);
            // Personal spaces skip the lock check and delete at once; the early return leaves
            // deleted false and lockedByMe empty, so the finally block releases nothing.
            if(spacePO != null && spacePO.getSpaceType() == SpaceType.PERSONAL.getValue()){
                deletePublishInfo(info);
                return;
            }
            // By default the only key is the publish id; subclasses can return more keys.
            List<String> schemaLockedKeys = getPublishInfoLockedKeys(info);
            List<CollaborationLock> lockInfo = getCollaborationLockDomain().getLockInfo(spaceId, schemaLockedKeys);
            for (CollaborationLock lock : lockInfo) {
                // A single lock held by another user aborts the whole delete before anything is
                // removed; locks already collected for the current user stay held because deleted
                // remains false.
                if(lock != null && !lock.isUserAcquiredLock()){
                    throw new PublishLockedByOthersException();
                }
                if(lock != null && lock.isUserAcquiredLock()){
                    lockedByMe.add(lock.getResourceId());
                }
            }
            deletePublishInfo(info);
            deleted = true;
        }catch(SQLException e){
            // A database failure while reading locks is reported to the caller as a lock held by
            // others, not as an SQL error.
            LogUtil.error("Failed to query publish info lock.", e);
            throw new PublishLockedByOthersException();
        }finally{
            // Locks are released only after a successful delete; if deletePublishInfo throws, the
            // current user keeps them.
            if(deleted && lockedByMe.size() > 0){
                try{
                    getCollaborationLockDomain().batchReleaseLock(spaceId, lockedByMe);
                }catch(Throwable e){
                    LogUtil.error("Failed to release publish info lock.",e);
                }
            }
        }
    }

    /**
     * 获取当前发布信息上的资源锁
     *
     * @param info 校验发布信息
     * @return 锁key
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    protected List<String> getPublishInfoLockedKeys(PublishPO info)throws AbstractIntegratedException,SQLException{
        // 默认是封面的ID
        return Collections.singletonList(info.getId());
    }

    /**
     * Called only after the lock check passes, or directly for personal spaces; lock release is
     * left to deletePublish.
     */
    protected abstract void deletePublishInfo(PublishPO info) throws PublishException, AbstractIntegratedException;
}
