/*
 * Creates, batch-creates, overwrites, updates and deletes publish records, together with their
 * viewer permissions, operation-permission masks, authorization messages and operation logs. Each
 * public entry point that opens a transaction calls tx.beginRequired, marks rollback when it fails
 * and calls tx.end in finally; the NotTx methods expect the caller's transaction. A save checks
 * names first, then lets an IPublishSourceDomain chosen by source type and an
 * AbstractPublishTargetDomain chosen by target type adjust the record, then writes the publish
 * row, its permissions and its messages. A publish can be built on other publishes, so each record
 * keeps a comma-separated chain of ancestor ids, capped at MAX_PUBLISH_LEVEL, which is also used
 * to inherit operation masks and to clean them up. Helper domains and DAOs are built on first use
 * and cached in fields of the instance.
 */
package com.dornemex.abi.publish.domain;

import com.dornemex.abi.behavior.accessrecord.domain.AccessRecordDomain;
import com.dornemex.abi.collaboration.dao.CollaborationSpaceDao;
import com.dornemex.abi.collaboration.domain.CollaborationLockDomain;
import com.dornemex.abi.collaboration.domain.CollaborationSpaceDomain;
import com.dornemex.abi.collaboration.exception.CollaborationSpaceException;
import com.dornemex.abi.collaboration.exception.ErrorCode;
import com.dornemex.abi.collaboration.handler.CollaborationSpaceLockFactory;
import com.dornemex.abi.collaboration.model.CollaborationLock;
import com.dornemex.abi.collaboration.model.SpaceType;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.publish.IPublishStrategy;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.message.domain.MessageDomain;
import com.dornemex.abi.message.exception.MessageParamErrorException;
import com.dornemex.abi.message.model.AppTypeEnum;
import com.dornemex.abi.message.model.BizTypeEnum;
import com.dornemex.abi.message.model.MessageLevelTypeEnum;
import com.dornemex.abi.message.model.MessageTypeEnum;
import com.dornemex.abi.message.model.vo.SaveMessageVo;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.publish.dao.PubLappSyncGroupDao;
import com.dornemex.abi.publish.dao.PubLappSyncRecordDao;
import com.dornemex.abi.publish.dao.PubPermissionLabelDao;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.dao.PublishOperPermissionsDao;
import com.dornemex.abi.publish.dao.PublishPermissionDao;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.exception.PublishLockedByOthersException;
import com.dornemex.abi.publish.exception.PublishNameDuplicateException;
import com.dornemex.abi.publish.exception.PublishNoOperAuthException;
import com.dornemex.abi.publish.exception.PublishNotFoundException;
import com.dornemex.abi.publish.exception.PublishOverMaxLevelException;
import com.dornemex.abi.publish.exception.PublishSameSourceNameDuplicateException;
import com.dornemex.abi.publish.exception.PublishSourcePublishNotExistException;
import com.dornemex.abi.publish.model.AbstarctPublishVO;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.OperCodeEnum;
import com.dornemex.abi.publish.model.PermTargetType;
import com.dornemex.abi.publish.model.PermissionInfo;
import com.dornemex.abi.publish.model.PermissionLabelTarget;
import com.dornemex.abi.publish.model.PermissionLabelVO;
import com.dornemex.abi.publish.model.PubLappSyncGroupPO;
import com.dornemex.abi.publish.model.PubLappSyncRecordPO;
import com.dornemex.abi.publish.model.PublishOperModelVO;
import com.dornemex.abi.publish.model.PublishOperPermissionsPO;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PublishVO;
import com.dornemex.abi.publish.model.SceneType;
import com.dornemex.abi.publish.model.ValueTextPair;
import com.dornemex.abi.publish.model.VerifyVo;
import com.dornemex.abi.publish.target.AbstractPublishTargetDomain;
import com.dornemex.abi.publish.target.PublishTargetDomainFactory;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Builds on CommonPublishDomain, whose userContext, tx, dbExecutor and DAO getters such as
 * getPublishInfoDao and getPublishPermissionDao are used throughout.
 */
public abstract class AbstractPublishManageDomain extends CommonPublishDomain {
    /**
     * Passed to PublishTargetDomainFactory each time a target domain is created for a save,
     * overwrite, update or delete.
     */
    protected IScheduleEngine scheduleEngine;

    /**
     * Stays null until getMessageDomain is first called, and is then reused for every message
     * query and save of this instance.
     */
    private MessageDomain messageDomain;

    private PubPermissionLabelDao permissionLabelDao;
    
    private PubLappSyncGroupDao pubLappSyncGroupDao;

    private PubLappSyncRecordDao pubLappSyncRecordDao;

    /**
     * Built lazily by getCollaborationLockDomain and used only to read the collaboration lock on a
     * publish source before a save.
     */
    private CollaborationLockDomain collaborationLockDomain;

    private CollaborationSpaceDao collaborationSpaceDao;

    private CollaborationSpaceDomain collaborationSpaceDomain;

    /**
     * Maximum number of comma-separated ids a parent id chain may hold. A chain of five ids is
     * accepted and one of six is rejected with PublishOverMaxLevelException.
     */
    public static final int MAX_PUBLISH_LEVEL = 5;

    /**
     * Only scheduleEngine is stored here. The other arguments go to the superclass, and each
     * helper domain and DAO below is later built from them.
     */
    public AbstractPublishManageDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {
        super(userContext, tx, dbExecutor);
        this.scheduleEngine = scheduleEngine;
    }
    /**
     * 获取MessageDomain
     * @return 返回MessageDomain
     */
    private MessageDomain getMessageDomain() {
        // Built on the first call and kept, so every message read and write of this instance goes
        // through one MessageDomain that shares this instance's userContext, tx and dbExecutor.
        if (messageDomain == null) {
            messageDomain = new MessageDomain(userContext, tx, dbExecutor);
        }

        return messageDomain;
    }

    /**
     * 获取权限标签Dao
     * @return 返回权限标签Dao
     */
    @Override
    protected PubPermissionLabelDao getPermissionLabelDao() {
        // Overrides the inherited getter with a cached instance. saveOrUpdateMessage calls it up
        // to twice for each label permission, so it is built only once.
        if (permissionLabelDao == null) {
            permissionLabelDao = new PubPermissionLabelDao(dbExecutor);
        }

        return permissionLabelDao;
    }

    /**
     * 获取轻应用同步组Dao
     * @return 返回轻应用同步组Dao
     */
    private PubLappSyncGroupDao getPubLappSyncGroupDao() {
        // Cached after the first call and used only by saveMessage to replace sync-group rows.
        if (pubLappSyncGroupDao == null) {
            pubLappSyncGroupDao = new PubLappSyncGroupDao(dbExecutor);
        }

        return pubLappSyncGroupDao;
    }

    /**
     * 获取轻应用同步记录Dao
     * @return 返回轻应用同步记录Dao
     */
    private PubLappSyncRecordDao getPubLappSyncRecordDao() {
        // Cached after the first call and used only by saveMessage to replace sync-record rows.
        if (pubLappSyncRecordDao == null) {
            pubLappSyncRecordDao = new PubLappSyncRecordDao(dbExecutor);
        }

        return pubLappSyncRecordDao;
    }

    /**
     * 协同锁定Domain
     * @return CollaborationLockDomain
     */
    protected CollaborationLockDomain getCollaborationLockDomain() {
        if (collaborationLockDomain == null) {
            // The constructor takes tx, dbExecutor, userContext in that order, unlike
            // MessageDomain, which takes userContext first.
            collaborationLockDomain = new CollaborationLockDomain(tx, dbExecutor, userContext);
        }

        return collaborationLockDomain;
    }

    /**
     * 获取协同空间Dao
     *
     * @return CollaborationSpaceDao
     */
    protected CollaborationSpaceDao getCollaborationSpaceDao() {
        // Used by the private savePublishInfo to tell a collaboration space from other spaces when
        // it fills an empty owner id.
        if (collaborationSpaceDao == null) {
            collaborationSpaceDao = new CollaborationSpaceDao(dbExecutor);
        }

        return collaborationSpaceDao;
    }

    /**
     * 获取CollaborationSpaceDomain
     * @return CollaborationSpaceDomain
     */
    protected CollaborationSpaceDomain getCollaborationSpaceDomain() {
        if (collaborationSpaceDomain == null) {
            collaborationSpaceDomain = new CollaborationSpaceDomain(tx, dbExecutor, userContext);
        }

        return collaborationSpaceDomain;
    }
    /**
     * 根据修改类型更新发布信息
     *         包括发布信息，授权用户id，授权用户组id，可见标签id，操作权限
     * @param updateType 更新类型
     * @param publishInfoNew 更新的发布信息
     * @param permInfos 授权列表
     * @param modelJsonString 主题模型json
     * @param name 原来的名字
     */
    public final void updatePublishInfo(int updateType, PublishPO publishInfoNew, List<PermissionInfo> permInfos,
                                        String modelJsonString, String name) throws PublishException, AbstractIntegratedException {
        // The name check runs before the lock and the transaction are taken. It checks against the
        // original source id, so a same-source name clash fails before anything is written. An
        // SQLException here is wrapped in PublishException.
        try {
            String bizTag = getOriginalSourceId(publishInfoNew.getTagId());
            verifyPublishInfoWhenUpdate(publishInfoNew, bizTag);
        } catch (SQLException e) {
            throw new PublishException(e);
        }
        // The lock key is the space id, or the user id when the publish has no space. For example,
        // two updates in space S both lock "update.publish.S" and run one after the other.
        String lockName = publishInfoNew.getSpaceId();
        if (StringUtils.isEmpty(lockName)) {
            lockName = userContext.getUserId();
        }
        ILock updatePublishLock = LockFactory.createLock("update.publish." + lockName);
        PublishPO oldPublishPO;
        PublishVO publishVO;
        try {
            // The lock is taken before the transaction begins and released in finally after
            // tx.end. A second updater in the same space therefore waits until this transaction
            // has ended.
            updatePublishLock.lock();
            tx.beginRequired();
            String publishId = publishInfoNew.getId();
            // The stored row is read inside the lock. A missing publish aborts with
            // PublishNotFoundException, and the new PO inherits the stored schema id.
            oldPublishPO = loadPublishInfo(publishId);
            if (oldPublishPO == null) {
                throw new PublishNotFoundException();
            }
            publishInfoNew.setSchemaId(oldPublishPO.getSchemaId());
            // Read before any change so the log below can show the old path text. When it is null,
            // the move logs carry only the names.
            publishVO = getPublishVO(oldPublishPO.getId());

            // 获取发布信息的发布源类型
            PublishSourceEnum sourceType = PublishSourceDomainFactory.confirmSourceTypeByPublishInfo(userContext, tx, dbExecutor, oldPublishPO);
            // 创建发布源处理类
            IPublishSourceDomain publishSourceDomain =
                    PublishSourceDomainFactory.createPublishSourceDomain(userContext, dbExecutor, tx, sourceType);

            AbstractPublishSourceModel abstractPublishSourceModel = null;
            // The JSON is decoded as a list, and each element is re-encoded and parsed on its own.
            // For example, a two-element array yields two models, which are passed together to the
            // source domain's updatePublish. With no JSON, the source domain is not called.
            if (modelJsonString != null && !modelJsonString.isEmpty()) {
                List<String> schemaModelStrList = JsonUtil.decodeFromString(modelJsonString, List.class);

                List<AbstractPublishSourceModel> abstractPublishSourceModelList = new ArrayList<AbstractPublishSourceModel>(schemaModelStrList.size());
                for (int i = 0; i < schemaModelStrList.size(); i++) {
                    abstractPublishSourceModel = publishSourceDomain.parsePublishSourceModel(JsonUtil.encodeToString(schemaModelStrList.get(i)));
                    abstractPublishSourceModelList.add(abstractPublishSourceModel);
                }
                publishSourceDomain.updatePublish(updateType, publishInfoNew, oldPublishPO, abstractPublishSourceModelList);
            } else {
                publishInfoNew.setSchemaId(oldPublishPO.getSchemaId());
            }
            // The target domain is chosen by the stored target type. When the factory returns
            // null, the target step is skipped.
            AbstractPublishTargetDomain publishTargetDomain =
                    PublishTargetDomainFactory.createPublishTargetDomain(userContext, tx, dbExecutor, scheduleEngine, oldPublishPO.getPublishTargetType());
            if (publishTargetDomain != null) {
                publishTargetDomain.updatePublish(updateType, publishInfoNew);
            }

            // Update types 0, 1 and 5 rewrite only the publish row. Types 2, 3, 9, 11 and 12
            // replace only the permission rows. Types 6 and 7 do both. Any other type changes
            // neither, but the steps below still run.
            switch (updateType) {
                case 0:
                case 1:
                case 5:
                    getPublishInfoDao().updatePublishInfo(updateType, publishInfoNew);
                    break;
                case 2:
                case 3:
                case 9:
                case 11:
                case 12:
                    // 更新授权人员
                    getPublishPermissionDao().updatePermissionInfo(publishId, permInfos);
                    break;
                case 6:
                case 7:
                    getPublishInfoDao().updatePublishInfo(updateType, publishInfoNew);
                    getPublishPermissionDao().updatePermissionInfo(publishId, permInfos);
                    break;
                default:
                    break;
            }
            // Runs for every update type: the operation-permission rows of this publish are
            // deleted and rebuilt from publishInfoNew's no-operation map, merged with the mask of
            // its last ancestor.
            updatePublishOperPers(publishId, publishInfoNew, oldPublishPO);
            // Records the current user as the last modifier, even when the switch wrote nothing.
            getPublishInfoDao().updatePublishModifier(publishInfoNew.getId(), userContext.getUserId());
            // The title names the current user and the publish. It uses the name argument when one
            // is given, otherwise the new name.
            String messageTitle = Messages.getMLS(userContext, "messageTitlePublishAuth", "“$param1”发布了“$param2”并授权给您", Messages.ProjectName.MSERVICE_ABI)
                    .replace("$param1", IntegratedHelper.getUserName(userContext.getUserId()))
                    .replace("$param2", name == null ? publishInfoNew.getName() : name);
            // 添加或更新用户消息

            saveOrUpdateMessage(permInfos, messageTitle, publishId, true, publishInfoNew.getFailedUserIds(), publishInfoNew.getPublishSourceType());

        } catch (AbstractIntegratedException e) {
            // Every failure marks the transaction for rollback. Domain and publish exceptions are
            // rethrown unchanged, while SQL and any other exceptions are wrapped in
            // PublishException.
            tx.markRollback();
            throw e;
        } catch (PublishException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw new PublishException(e);
        } catch (Exception e) {
            tx.markRollback();
            throw new PublishException(e);
        } finally {
            // tx.end runs before the lock is released, so the transaction is closed before the
            // next updater of the same space can start.
            tx.end();
            updatePublishLock.unlock();
        }

        // Reached only on success, after the transaction has ended, so logging never affects the
        // saved data. oldPublishPO is non-null here because a missing row threw earlier.
        String oldName = oldPublishPO.getName();
        String newName = publishInfoNew.getName();
        String oldPath = oldPublishPO.getPath();
        String newPath = publishInfoNew.getPath();
        String pathText = publishInfoNew.getPathText();
        // Drops a single trailing slash, for example "Sales/Q1/" becomes "Sales/Q1". Because
        // lastIndexOf finds the final character, only one slash is removed.
        if (pathText != null && pathText.endsWith("/")) {
            pathText = pathText.substring(0, pathText.lastIndexOf('/'));
        }

        try {
            // 仅名称变化时记录编辑日志，其余情况记录带路径参数的操作日志
            List<String> params = new ArrayList<String>(4);
            // A rename without a move logs old name, new name and path. A move without a rename
            // logs PUBLISH_MOVE_PARAM. A move with a rename logs PUBLISH_MOVE_RENAME_PARAM. No
            // change to either logs SINGLE_PARAM with only the name.
            if (!oldName.equals(newName) && oldPath.equals(newPath)) {
                params.add(oldName);// EDIT:old Name
                params.add(newName);// EDIT:new Name
                params.add(pathText);// EDIT:new Path
                addPublishOpLog(OpLogActionType.EDIT, params);
            } else {
                String opLogParam;
                // Same name, different path: the name, then the old and new path text, when the
                // old view could be loaded.
                if (oldName.equals(newName) && !oldPath.equals(newPath)) {
                    opLogParam = "PUBLISH_MOVE_PARAM";
                    params.add(oldName);// EDIT:Name
                    if (publishVO != null) {
                        params.add(publishVO.getPathText());// EDIT:oldPath
                        params.add(pathText);// EDIT:newPath
                    }
                } else if (!oldName.equals(newName)) {
                    opLogParam = "PUBLISH_MOVE_RENAME_PARAM";
                    params.add(oldName);// EDIT:old Name
                    params.add(newName);// EDIT:new name
                    if (publishVO != null) {
                        params.add(publishVO.getPathText());// EDIT:oldPath
                        params.add(pathText);// EDIT:newPath
                    }
                } else {
                    opLogParam = "SINGLE_PARAM";
                    params.add(oldName);// EDIT:Name
                }
                addPublishOpLogWithPath(OpLogActionType.EDIT, params, opLogParam);
            }
        } catch (Exception e) {
            // 忽略操作日志异常
        }
    }

    /**
     * 批量更新发布信息的权限标签
     *
     * @param publishVOS 发布列表
     */
    public final void updatePublishPermLabel(List<AbstarctPublishVO> publishVOS, Map<String, List<PermissionInfo>> permissionInfoMap) throws PublishException, AbstractIntegratedException {
        // A null or empty list returns at once, and no transaction is opened.
        if (CollectionUtils.isEmpty(publishVOS)) {
            return;
        }
        try {
            tx.beginRequired();
            // One transaction covers the whole list, so a failure on any publish rolls back the
            // permission changes of every publish in it.
            List<String> publishIds = new ArrayList<>(publishVOS.size());
            for (int i = 0; i < publishVOS.size(); i++) {
                AbstarctPublishVO publishVO = publishVOS.get(i);
                publishIds.add(publishVO.getId());
                // 删除发布授权
                getPublishPermissionDao().deletePermissionLabel(publishVO.getId());

                List<PermissionInfo> permissionInfos = permissionInfoMap.get(publishVO.getId());
                if (!CollectionUtils.isEmpty(permissionInfos)) {
                    getPublishPermissionDao().insertPermissoinInfo(permissionInfos);
                    String messageTitle = Messages.getMLS(userContext, "messageTitlePublishAuth", "“$param1”发布了“$param2”并授权给您", Messages.ProjectName.MSERVICE_ABI)
                            .replace("$param1", IntegratedHelper.getUserName(userContext.getUserId()))
                            .replace("$param2", publishVO.getName());

                    // The stored source type name is turned back into the enum. A name that is not
                    // a constant throws IllegalArgumentException, which the generic catch wraps in
                    // PublishException.
                    saveOrUpdateMessage(permissionInfos, messageTitle, publishVO.getId(), true, null, PublishSourceEnum.valueOf(publishVO.getPublishSourceType()));
                }

            }

            // Modifier ids for all listed publishes are set in one call after the loop, including
            // those that received no new permissions.
            getPublishInfoDao().updatePublishModifier(publishIds, userContext.getUserId());
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (Exception e) {
            tx.markRollback();
            throw new PublishException(e);
        } finally {
            tx.end();
        }
    }

    /**
     * 保存发布主题
     * 保存发布图片或附件，保存各类授权人员，保存发布主题
     * @param tag 发布源类型
     * @param publishInfo 发布信息
     * @param permInfos 权限信息
     * @param modelJsonString 主题模型json
     * @param oldPublishId 原发布Id
     */
    public final void savePublishInfo(String tag, PublishPO publishInfo, List<PermissionInfo> permInfos,
                                      String modelJsonString, String oldPublishId, String dsbPublishId, String scene) throws PublishException, AbstractIntegratedException, CollaborationSpaceException {
        // Files written by the source domain during the save are collected here, so the failure
        // paths can delete them with FileFactory.clearFile.
        List<IFile> savedQingFiles = new ArrayList<>();
        ILock spaceLock = null;
        try {
            // The space lock is taken before the transaction begins. If tryLockSpace throws,
            // spaceLock stays null and finally skips the unlock.
            spaceLock = CollaborationSpaceLockFactory.tryLockSpace(userContext, tx, dbExecutor, publishInfo.getSpaceId());
            tx.beginRequired();
            // The model JSON is decoded as a list of elements. Each element is re-encoded and then
            // parsed by the source domain.
            List<String> schemaModelStrList = JsonUtil.decodeFromString(modelJsonString, List.class);

            PublishSourceEnum publishSourceType = publishInfo.getPublishSourceType();
            AbstractPublishSourceModel abstractPublishSourceModel = null;
            IPublishSourceDomain publishSourceDomain =
                    PublishSourceDomainFactory.createPublishSourceDomain(userContext, dbExecutor, tx, publishSourceType);
            List<AbstractPublishSourceModel> abstractPublishSourceModelList = new ArrayList<AbstractPublishSourceModel>(schemaModelStrList.size());
            // When the factory returns no source domain, the existence check and the parsing are
            // skipped, and an empty model list goes on to the save.
            if (publishSourceDomain != null) {
                publishSourceDomain.checkPublishSourceExist(publishInfo);
                for (int i = 0; i < schemaModelStrList.size(); i++) {
                    abstractPublishSourceModel = publishSourceDomain.parsePublishSourceModel(JsonUtil.encodeToString(schemaModelStrList.get(i)));
                    abstractPublishSourceModelList.add(abstractPublishSourceModel);
                }
            }
            // When the source is itself a publish, the user needs an operation right on it:
            // analysis_publish in the Longer scene, card_publish in the Square scene, and no check
            // in any other scene.
            if (publishInfo.getPublishSourceFId() != null && PublishUtil.isPublish(publishInfo.getPublishSourceFId())) {
                if (SceneType.Longer.name().equals(scene)) {
                    judgePublishOperAuth(publishInfo.getPublishSourceFId(), dsbPublishId, OperCodeEnum.analysis_publish);
                }
                if (SceneType.Square.name().equals(scene)) {
                    judgePublishOperAuth(publishInfo.getPublishSourceFId(), dsbPublishId, OperCodeEnum.card_publish);
                }
            }
            // Does the lock-holder check, builds the ancestor chain, checks names, and then either
            // saves or overwrites inside the transaction opened above.
            savePublishInfoNotTx(tag, publishInfo, permInfos, abstractPublishSourceModelList, savedQingFiles, oldPublishId, dsbPublishId);
        } catch (AbstractIntegratedException e) {
            FileFactory.clearFile(savedQingFiles);
            tx.markRollback();
            throw e;
        } catch (PublishException e) {
            FileFactory.clearFile(savedQingFiles);
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            FileFactory.clearFile(savedQingFiles);
            tx.markRollback();
            throw new PublishException(e);
        } finally {
            tx.end();
            if (null != spaceLock) {
                spaceLock.unlock();
            }
        }

        // Reached only when nothing was thrown, after the transaction has ended and the space lock
        // has been released.
        addPublishOpLog(publishInfo);

    }

    /**
     * 批量保存发布主题
     *
     * @param tag 发布源类型
     * @param publishVOS  发布信息
     * @param schemeModelJsons 主题模型json列表
     * @param oldPublishIds 原发布id列表
     * @param dsbPublishIds 大屏的publishId列表
     */
    @SuppressWarnings("unchecked")
    public final List<VerifyVo> batchSavePublishInfo(String tag, String scene, List<AbstarctPublishVO> publishVOS, List<String> schemeModelJsons, List<String> oldPublishIds, List<String> dsbPublishIds) throws AbstractIntegratedException, PublishException, CollaborationSpaceException {
        // A null or empty batch returns an immutable empty list without taking the lock or opening
        // a transaction.
        if (CollectionUtils.isEmpty(publishVOS)) {
            return Collections.emptyList();
        }
        // Holds one result per input publish, in input order, including those skipped because of a
        // name clash or a foreign lock.
        List<VerifyVo> verifyVos = new ArrayList<>(10);
        ILock spaceLock = null;
        try {
            List<PublishPO> publishInfos = new ArrayList<>(publishVOS.size());
            List<List<AbstractPublishSourceModel>> publishSourceModels = new ArrayList<>(publishVOS.size());
            List<List<PermissionInfo>> publishPermInfos = new ArrayList<>(publishVOS.size());

            // 先执行全部校验，加锁后再在一个事务中保存
            String userId = userContext.getUserId();
            // The first entry's source type and space id are used for the whole batch: one source
            // domain parses every model, and one space lock covers all saves.
            String publishSourceType = publishVOS.get(0).getPublishSourceType();
            String spaceId = publishVOS.get(0).getSpaceId();
            IPublishSourceDomain publishSourceDomain =
                    PublishSourceDomainFactory.createPublishSourceDomain(userContext, dbExecutor, tx, PublishSourceEnum.valueOf(publishSourceType));
            // One timestamp is shared by every record of the batch as its update time and, for new
            // records, its create time.
            Date now = new Date();
            for (int i = 0; i < publishVOS.size(); i++) {
                AbstarctPublishVO publishVO = publishVOS.get(i);
                // The same Longer and Square operation check as in a single save, using the
                // dashboard publish id at the same index as this publish.
                if (publishVO.getPublishSourceFId() != null && PublishUtil.isPublish(publishVO.getPublishSourceFId())) {
                    if (SceneType.Longer.name().equals(scene)) {
                        judgePublishOperAuth(publishVO.getPublishSourceFId(), dsbPublishIds.get(i), OperCodeEnum.analysis_publish);
                    }
                    if (SceneType.Square.name().equals(scene)) {
                        judgePublishOperAuth(publishVO.getPublishSourceFId(), dsbPublishIds.get(i), OperCodeEnum.card_publish);
                    }
                }

                // 新建时生成发布id
                if (publishVO.getId() == null || "".equals(publishVO.getId())) {
                    publishVO.setId(PublishUtil.getPublishId(UUID.randomUUID().toString()));
                    publishVO.setCreatorId(userId);
                    publishVO.setCreateTime(now.getTime());
                }

                // The PO is built after the id has been assigned so it carries that id. Modifier
                // and update time are set for new and existing records alike.
                PublishPO publishInfo = publishVO.toPO(userId);
                publishInfo.setModifierId(userId);
                publishInfo.setUpdateTime(now);
                //保存授权人员信息
                List<PermissionInfo> onePublishPermInfos = buildPermissionInfo(publishVO);
                List<AbstractPublishSourceModel> onePublishSourceModels = new ArrayList<>(10);
                // Models are parsed only when model JSONs are given and a source domain exists.
                // schemeModelJsons must then hold an entry at every index of publishVOS.
                if (CollectionUtils.isNotEmpty(schemeModelJsons) && publishSourceDomain != null) {
                    List<String> schemaModelStrList = JsonUtil.decodeFromString(schemeModelJsons.get(i), List.class);
                    publishSourceDomain.checkPublishSourceExist(publishInfo);
                    for (int j = 0; j < schemaModelStrList.size(); j++) {
                        AbstractPublishSourceModel publishSourceModel = publishSourceDomain.parsePublishSourceModel(JsonUtil.encodeToString(schemaModelStrList.get(j)));
                        onePublishSourceModels.add(publishSourceModel);
                    }
                }
                publishInfos.add(publishInfo);
                publishPermInfos.add(onePublishPermInfos);
                publishSourceModels.add(onePublishSourceModels);
            }

            // 加锁
            spaceLock = CollaborationSpaceLockFactory.tryLockSpace(userContext, tx, dbExecutor, spaceId);

            // All saves share this one transaction. A record skipped with a flag does not undo the
            // records saved before it, while an exception that is thrown on ends the whole batch.
            tx.beginRequired();
            // 保存数据
            for (int i = 0; i < publishInfos.size(); i++) {
                // Each record has its own file list, so a failing record deletes only the files it
                // wrote.
                List<IFile> savedQingFiles = new ArrayList<>();

                // An empty or null id list gives null for every record. Otherwise the id at the
                // same index is used, so the list must be as long as publishVOS.
                String oldPublishId = (CollectionUtils.isEmpty(oldPublishIds)) ? null : oldPublishIds.get(i);
                String dsbPublishId = (CollectionUtils.isEmpty(dsbPublishIds)) ? null : dsbPublishIds.get(i);

                // The result entry starts as ok and is added before the save, so a record that
                // fails with a flag is still reported with its names.
                VerifyVo verifyVo = new VerifyVo();
                verifyVo.setPublishSourceName(publishVOS.get(i).getPublishSourceName());
                verifyVo.setPublishName(publishVOS.get(i).getName());
                verifyVo.setOk(true);
                verifyVos.add(verifyVo);

                try {
                    PublishPO publishInfo = publishInfos.get(i);
                    savePublishInfoNotTx(tag, publishInfo, publishPermInfos.get(i), publishSourceModels.get(i), savedQingFiles, oldPublishId, dsbPublishId);
                    // Unlike the single save, the NEW operation log is written here inside the
                    // transaction, once for each record saved.
                    addPublishOpLog(publishInfo);
                } catch (PublishNameDuplicateException e) {
                    FileFactory.clearFile(savedQingFiles);
                    // A clash with a name from another source is reported through nameExist, and
                    // the loop goes on with the next record.
                    verifyVo.setNameExist(true);
                    verifyVo.setOk(false);
                } catch (PublishSameSourceNameDuplicateException e) {
                    FileFactory.clearFile(savedQingFiles);
                    // A same-source name that exists without the overwrite flag is reported
                    // through sameSourceNameExist instead of aborting the batch.
                    verifyVo.setSameSourceNameExist(true);
                    verifyVo.setOk(false);
                } catch (CollaborationSpaceException e) {
                    // 被他人锁定时不回滚，跳过该条数据继续执行
                    if (e.getErrorCode() != ErrorCode.LOCK_NOT_ACQUIRED) {
                        FileFactory.clearFile(savedQingFiles);
                        throw e;
                    }
                    FileFactory.clearFile(savedQingFiles);
                    verifyVo.setLockedByOther(true);
                    verifyVo.setOk(false);
                } catch (Exception e) {
                    // Any other exception clears this record's files and is rethrown unchanged.
                    FileFactory.clearFile(savedQingFiles);
                    throw e;
                }

                // The publish id is reported only for successful records. It is taken from the VO,
                // so a new record shows the id generated above.
                if (verifyVo.isOk()) {
                    verifyVo.setPublishId(publishVOS.get(i).getId());
                }
            }

        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (PublishException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw new PublishException(e);
        } finally {
            tx.end();
            if (null != spaceLock) {
                spaceLock.unlock();
            }
        }

        return verifyVos;

    }

    /**
     * Writes a NEW log with the name and the path text, and skips logging when either is null. One
     * trailing slash is trimmed, for example "Reports/" becomes "Reports".
     */
    private void addPublishOpLog(PublishPO publishInfo) {
        String name = publishInfo.getName();
        String pathText = publishInfo.getPathText();
        if (name != null && pathText != null) {
            List<String> params = new ArrayList<String>(2);
            params.add(name);// NEW:Name
            if (pathText.endsWith("/")) {
                pathText = pathText.substring(0, pathText.lastIndexOf('/'));
            }
            params.add(pathText);// NEW:path
            addPublishOpLog(OpLogActionType.NEW, params);
        }
    }

    /**
     * 生成 PermissionInfo
     *
     * @param publishVO 发布vo
     * @return List<PermissionInfo>
     */
    public List<PermissionInfo> buildPermissionInfo(AbstarctPublishVO publishVO) {
        // Collects rows in a fixed order (users as type 0, roles as type 1, permission labels as
        // type 4), all pointing at the VO's current id. A VO without an id yields rows with a null
        // publish id.
        List<PermissionInfo> permInfos = new ArrayList<>();
        String publishId = publishVO.getId();
        List<ValueTextPair> userPair = publishVO.getUsers();
        buildPermInfos(publishId, userPair, 0, permInfos);
        List<ValueTextPair> rolePair = publishVO.getRoles();
        buildPermInfos(publishId, rolePair, 1, permInfos);
        List<PermissionLabelVO> permLabels = publishVO.getPermLabels();
        buildPermInfos(publishId, permLabels, 4, permInfos);
        return permInfos;
    }

    /**
     * Builds only the kinds of rows that the given update type replaces, matching the cases that
     * call updatePermissionInfo in updatePublishInfo.
     */
    public List<PermissionInfo> buildUpdatePermissionInfo(AbstarctPublishVO publishVO, int updateType) {
        List<PermissionInfo> permInfos = new ArrayList<>();
        String publishId = publishVO.getId();

        // Users are included for types 2, 6, 7, 9 and 12.
        if (updateType == 9 ||
                updateType == 2 ||
                updateType == 6 ||
                updateType == 7 || updateType == 12) {
            List<ValueTextPair> userPair = publishVO.getUsers();
            buildPermInfos(publishId, userPair, 0, permInfos);
        }
        // Roles are included for types 3, 6, 7, 9 and 12.
        if (updateType == 9 || 3 == updateType ||
                updateType == 6 ||
                updateType == 7 || updateType == 12) {
            List<ValueTextPair> rolePair = publishVO.getRoles();
            buildPermInfos(publishId, rolePair, 1, permInfos);
        }
        // Permission labels are included for types 6, 7, 11 and 12. Any other type, such as 0 or
        // 5, returns an empty list.
        if (updateType == 11 || updateType == 6
                || updateType == 7 || updateType == 12) {
            List<PermissionLabelVO> permLabels = publishVO.getPermLabels();
            buildPermInfos(publishId, permLabels, 4, permInfos);
        }
        return permInfos;
    }

    /**
     * A null or empty list adds nothing. Each element becomes one row with a new random UUID, and
     * all rows of one call share a single create time. With type 4 the elements must be
     * PermissionLabelVO, otherwise ValueTextPair, and any other element type fails the cast.
     */
    private void buildPermInfos(String publishId, List<?> pairs, int type, List<PermissionInfo> permInfos) {
        String viewerId;
        PermissionInfo permInfo = null;
        if (pairs != null && !pairs.isEmpty()) {
            Date date = new Date();
            for (Object next : pairs) {
                // 类型4为权限标签，其余为用户或角色
                if (type == 4) {
                    PermissionLabelVO permissionLabelVO = (PermissionLabelVO)next;
                    viewerId = permissionLabelVO.getLabelId();
                } else {
                    ValueTextPair pair = (ValueTextPair) next;
                    viewerId = pair.getValue();
                }

                permInfo = new PermissionInfo();
                permInfo.setId(UUID.randomUUID().toString());
                permInfo.setPublishId(publishId);
                permInfo.setViewerId(viewerId);
                permInfo.setType(type);
                permInfo.setCreateTime(date);
                permInfos.add(permInfo);
            }
        }

    }

    /**
     * 保存发布信息扩展
     *
     * @param publishInfo                     发布信息
     * @param permInfos                       授权信息
     * @param abstractPublishSourceModelList  主题模型
     * @param savedQingFiles                  保存的发布文件列表
     * @param needOverwritePublishId          待覆盖的publishId
     * @param dsbPublishId                    大屏的publishId
     * @return 发布id
     */
    public final String savePublishInfoNotTx(String tag, PublishPO publishInfo, List<PermissionInfo> permInfos,
                                             List<AbstractPublishSourceModel> abstractPublishSourceModelList,
                                             List<IFile> savedQingFiles, String needOverwritePublishId, String dsbPublishId)
            throws PublishException, AbstractIntegratedException, SQLException, CollaborationSpaceException {
        // If another user holds the collaboration lock on this source in this space, the save is
        // refused with LOCK_NOT_ACQUIRED. batchSavePublishInfo turns that error into a
        // lockedByOther flag.
        CollaborationLock lockInfo = getCollaborationLockDomain().getLockInfo(publishInfo.getSpaceId(), publishInfo.getTagId());
        if (lockInfo != null && !lockInfo.getHolderId().equals(userContext.getUserId())) {
            throw new CollaborationSpaceException(ErrorCode.LOCK_NOT_ACQUIRED);
        }

        // This id is returned unchanged when neither a save nor an overwrite happens below.
        String publishId = publishInfo.getId();

        // When the source is a publish, its own chain is extended. For example, a parent chain
        // "a,b" with source c and dashboard d gives "a,b,c,d", and a parent with no chain and no
        // dashboard gives just "c".
        if (publishInfo.getPublishSourceFId() != null && PublishUtil.isPublish(publishInfo.getPublishSourceFId())) {
            PublishPO parentPublishPo = getPublishInfoDao().getPublishInfoByInfoId(publishInfo.getPublishSourceFId());
            StringBuilder parentFullPath = new StringBuilder();
            // 设置为被引用的publishId
            if (StringUtils.isNotEmpty(parentPublishPo.getParentPublishIdFullPath())) {
                parentFullPath.append(parentPublishPo.getParentPublishIdFullPath())
                        .append(',');
            }
            parentFullPath.append(publishInfo.getPublishSourceFId());
            if (StringUtils.isNotEmpty(dsbPublishId)) {
                parentFullPath.append(',').append(dsbPublishId);
            }
            publishInfo.setParentPublishIdFullPath(parentFullPath.toString());

            // The chain length counts ids, including the source and the dashboard. A parent chain
            // "a,b,c,d" with source e gives five ids and passes; adding a dashboard id makes six
            // and throws.
            if (publishInfo.getParentPublishIdFullPath().split(",").length > MAX_PUBLISH_LEVEL) {
                throw new PublishOverMaxLevelException(String.valueOf(MAX_PUBLISH_LEVEL));
            }
        } else if (StringUtils.isNotEmpty(dsbPublishId)) {
            // 在大屏中且源不是文件夹设大屏的id
            publishInfo.setParentPublishIdFullPath(dsbPublishId);
        }

        // The source tag is resolved to its original source id before the name check, so clashes
        // are checked against the root source.
        String bizTag = getOriginalSourceId(publishInfo.getTagId());
        VerifyVo verifyVo = new VerifyVo();
        // Throws on a name clash with another source, or on a same-source clash without the
        // overwrite flag. Otherwise it records both flags in verifyVo.
        verifyPublishInfoWhenSave(bizTag, verifyVo, publishInfo);
        // With an explicit id to overwrite, something is written only when the overwrite flag is
        // set and the target type is 2. Otherwise nothing is saved and the incoming id is
        // returned.
        if (needOverwritePublishId != null) {
            // 更新已存在的发布信息
            if (publishInfo.isOverwrite() && publishInfo.getPublishTargetType() == 2) {
                PublishPO oldPublishPO = getPublishInfoDao().getPublishInfoByInfoId(needOverwritePublishId);
                // An id that no longer exists is saved as a new publish instead of an overwrite.
                if (oldPublishPO != null) {
                    publishId = overwritePublishInfo(needOverwritePublishId, tag, bizTag, publishInfo, permInfos, abstractPublishSourceModelList, savedQingFiles, null);
                } else {
                    publishId = savePublishInfo(tag, bizTag, publishInfo, permInfos, abstractPublishSourceModelList, savedQingFiles, null);
                }
            }
        } else {
            // Without an explicit id, a same-source name that is present can only get this far
            // with the overwrite flag set. The existing record is then found by target type, name,
            // path, space and source, and overwritten.
            if (verifyVo.isSameSourceNameExist()) {
                publishId = overwritePublishInfo(needOverwritePublishId, tag, bizTag, publishInfo, permInfos, abstractPublishSourceModelList, savedQingFiles,null);
            } else {
                publishId = savePublishInfo(tag, bizTag, publishInfo, permInfos, abstractPublishSourceModelList, savedQingFiles, null);
            }
        }
        return publishId;
    }

    /**
     * 保存页面报表发布
     */
    public final String saveBillPublishInfo(String tag, PublishPO publishInfo, List<PermissionInfo> permInfos,
                                            List<AbstractPublishSourceModel> abstractPublishSourceModelList,
                                            List<IFile> savedQingFiles, String ctrlKey, byte[] filterContent)
            throws PublishException, AbstractIntegratedException, SQLException {
        // Same name verification as an ordinary save. The page-report parameters travel in a map
        // so the bill source domain can read ctrlKey and the raw filter bytes.
        String bizTag = getOriginalSourceId(publishInfo.getTagId());
        VerifyVo verifyVo = new VerifyVo();
        verifyPublishInfoWhenSave(bizTag, verifyVo, publishInfo);
        String publishId;
        // Both branches build the same two-entry map. Only the choice between overwriting the
        // same-source record and saving a new one differs.
        if (verifyVo.isSameSourceNameExist()) {
            Map<String, Object> billContent = new HashMap<>(2);
            billContent.put("ctrlKey", ctrlKey);
            billContent.put("filterContent", filterContent);
            publishId = overwritePublishInfo(null, tag, bizTag, publishInfo, permInfos, abstractPublishSourceModelList, savedQingFiles, billContent);
        } else {
            Map<String, Object> billContent = new HashMap<>(2);
            billContent.put("ctrlKey", ctrlKey);
            billContent.put("filterContent", filterContent);
            publishId = savePublishInfo(tag, bizTag, publishInfo, permInfos, abstractPublishSourceModelList, savedQingFiles,billContent);
        }
        return publishId;
    }

    public void savePublishByModel(String tag, PublishPO publishInfo, List<PermissionInfo> permInfos, List<AbstractPublishSourceModel> abstractPublishSourceModelList,
                                   List<IFile> savedQingFiles) throws AbstractIntegratedException, SQLException, PublishException {
        // Does no name check, ancestor chain, lock check or transaction of its own. It only
        // resolves the original source id and saves a new record.
        String newBizTag = getOriginalSourceId(publishInfo.getTagId());
        savePublishInfo(tag, newBizTag, publishInfo, permInfos, abstractPublishSourceModelList, savedQingFiles, null);
    }

    /**
     * 保存发布信息
     *
     * @param publishInfo                     发布信息
     * @param permInfos                       授权信息
     * @param abstractPublishSourceModelList  主题模型
     * @param savedQingFiles                  保存的发布文件列表
     * @param billContent                     与页报报表相关参数
     */
    private String savePublishInfo(String tag, String bizTag, PublishPO publishInfo, List<PermissionInfo> permInfos,
                                   List<AbstractPublishSourceModel> abstractPublishSourceModelList, List<IFile> savedQingFiles, Map<String, Object> billContent)
            throws AbstractIntegratedException, PublishException, SQLException {
        // The name is read before the source and target domains may replace publishInfo, so the
        // message title uses the name the caller gave.
        String name = publishInfo.getName();
        PublishSourceEnum publishSourceType = publishInfo.getPublishSourceType();
        IPublishSourceDomain publishSourceDomain =
                PublishSourceDomainFactory.createPublishSourceDomain(userContext, dbExecutor, tx, publishSourceType);
        if (publishSourceDomain != null) {
            // The bill-specific save with ctrlKey is used only when the source domain implements
            // IBillPublishSourceDomain and page-report content was supplied.
            if (publishSourceDomain instanceof IBillPublishSourceDomain && billContent != null) {
                publishInfo = ((IBillPublishSourceDomain) publishSourceDomain)
                        .savePublishWithCtrlKey(publishInfo, abstractPublishSourceModelList, billContent);
            } else {
                publishInfo = publishSourceDomain.savePublish(tag, bizTag, publishInfo, abstractPublishSourceModelList, savedQingFiles);
            }
        }
        AbstractPublishTargetDomain publishTargetDomain =
                PublishTargetDomainFactory.createPublishTargetDomain(userContext, tx, dbExecutor, scheduleEngine, publishInfo.getPublishTargetType());
        if (publishTargetDomain != null) {
            // The target domain may return a replaced PO, and every later step works on that
            // returned object.
            publishInfo = publishTargetDomain.savePublish(tag, publishSourceType, publishInfo, abstractPublishSourceModelList);
        }

        if (permInfos != null && !permInfos.isEmpty()) {
            // Permission rows are inserted before the publish row itself, inside the caller's
            // transaction.
            getPublishPermissionDao().insertPermissoinInfo(permInfos);
        }
        // The modifier is filled with the current user only when no earlier step set it.
        if (StringUtils.isEmpty(publishInfo.getModifierId())) {
            publishInfo.setModifierId(userContext.getUserId());
        }
        // 兼容旧数据 ownerId字段空
        if (StringUtils.isEmpty(publishInfo.getOwnerId())) {
            // Outside a collaboration space the owner becomes the space id. In a collaboration
            // space it becomes a single space character, so the owner id is never left empty.
            String spaceId = publishInfo.getSpaceId();
            SpaceType spaceType = getCollaborationSpaceDao().loadCollaborationType(spaceId);
            if (SpaceType.COLLABORATION != spaceType) {
                publishInfo.setOwnerId(spaceId);
            } else {
                publishInfo.setOwnerId(" ");
            }
        }
        // The stored tag is the source id resolved by getOriginalSourceId, so a publish built on
        // another publish points at that publish's source.
        publishInfo.setTagId(bizTag);
        publishInfo.setSchemaModifierId(userContext.getUserId());
        getPublishInfoDao().savePublishInfo(publishInfo);
        // Operation masks are saved after the row, merged with the mask of the last ancestor in
        // the chain set earlier.
        savePublishOperPers(publishInfo);
        //发布主题的消息
        String messageTitle = Messages.getMLS(userContext, "messageTitlePublishAuth", "“$param1”发布了“$param2”并授权给您", Messages.ProjectName.MSERVICE_ABI)
                .replace("$param1", IntegratedHelper.getUserName(userContext.getUserId())).replace("$param2", name);

        // isUpdate is false, so every resolved receiver is notified, apart from the users in
        // failedUserIds.
        saveOrUpdateMessage(permInfos, messageTitle, publishInfo.getId(), false, publishInfo.getFailedUserIds(), publishInfo.getPublishSourceType());

        return publishInfo.getId();
    }

    private void savePublishOperPers(PublishPO publishInfo) throws AbstractIntegratedException, SQLException, PublishException {
        // A null or empty no-operation map writes nothing, and the parent's mask is then not
        // inherited either.
        if (publishInfo.getNoOperValueMap() != null && !publishInfo.getNoOperValueMap().isEmpty()) {
            List<PublishOperPermissionsPO> operPermissionsPOList = new ArrayList<>(16);
            // 父级的发布id
            String parentPublishId = null;
            if (StringUtils.isNotEmpty(publishInfo.getParentPublishIdFullPath())) {
                String[] parentPublishIds = publishInfo.getParentPublishIdFullPath().split(",");
                // The direct parent is the last id of the chain. For example, "p1,p2,d9" gives d9.
                parentPublishId = parentPublishIds[parentPublishIds.length - 1];
            }
            // Stays an empty map when there is no parent, so each type keeps its own value.
            Map<String, Integer> parentNoOperValueMap = new HashMap<>(4);
            if (parentPublishId != null) {
                parentNoOperValueMap = loadPublishOperList(parentPublishId, null, true, false);
            }
            for (String type : publishInfo.getNoOperValueMap().keySet()) {
                PublishOperPermissionsPO publishOperPermissionsPO = new PublishOperPermissionsPO();
                publishOperPermissionsPO.setType(type);
                if (parentNoOperValueMap.get(type) != null) {
                    // The child's mask is ORed with the parent's for the same type, so a right
                    // blocked on the parent stays blocked. For example, a child value of 5 with a
                    // parent value of 2 stores 7.
                    publishOperPermissionsPO.setNoOperAuthValue(publishInfo.getNoOperValueMap().get(type) | parentNoOperValueMap.get(type));
                } else {
                    publishOperPermissionsPO.setNoOperAuthValue(publishInfo.getNoOperValueMap().get(type));
                }
                publishOperPermissionsPO.setPublishId(publishInfo.getId());
                operPermissionsPOList.add(publishOperPermissionsPO);
            }
            // Inserts one row per type key in the map, all for this publish id.
            getPublishOperPermissionsDao().insertList(operPermissionsPOList);
        }
    }

    /**
     * 更新发布信息
     *
     * @param publishInfoNew 覆盖的发布信息
     * @param permInfos      授权列表
     * @return 发布id
     */
    private final String overwritePublishInfo(String oldPublishId, String tag, String bizTag, PublishPO publishInfoNew, List<PermissionInfo> permInfos,
                                              List<AbstractPublishSourceModel> abstractPublishSourceModelList, List<IFile> savedQingFiles, Map<String, Object> billContent)
            throws PublishException, AbstractIntegratedException, SQLException {
        int publishTargetType = publishInfoNew.getPublishTargetType();
        String name = publishInfoNew.getName();
        String path = publishInfoNew.getPath();
        String spaceId = publishInfoNew.getSpaceId();
        // Without a space id, the creator id is used for the lookup by name.
        if (StringUtils.isEmpty(spaceId)) {
            spaceId = publishInfoNew.getCreatorId();
        }
        PublishPO oldPublishPO = null;
        // Without an explicit id, the record to overwrite is found by target type, name, path,
        // space and source. If none matches, PublishNotFoundException is thrown.
        if (oldPublishId == null) {
          oldPublishPO = getPublishInfoDao().loadPublishInfo(publishTargetType, name, path, spaceId, bizTag);
            if (oldPublishPO == null) {
                throw new PublishNotFoundException();
            }
            oldPublishId = oldPublishPO.getId();
        } else {
            oldPublishPO = getPublishInfoDao().getPublishInfoByInfoId(oldPublishId);
        }
        // The new PO takes the existing id, and every permission row is re-pointed to it, so the
        // overwrite keeps the record's identity.
        publishInfoNew.setId(oldPublishId);
        for (PermissionInfo permissionInfo : permInfos) {
            permissionInfo.setPublishId(oldPublishId);
        }

        // A registered publish strategy may ask that the old permissions be kept. Without a
        // strategy the flag stays false.
        boolean isOnlyKeepOldPubPerm = false;
        IPublishStrategy publishStrategy = CustomStrategyRegistrar.getStrategy(IPublishStrategy.class);
        if (publishStrategy != null) {
            isOnlyKeepOldPubPerm = publishStrategy.isOnlyKeepOldPubPerm();
        }

        //是预置场景
        boolean isPresetScene = false;
        String presetUserID = IntegratedHelper.getPresetUserId();
        if (presetUserID != null && presetUserID.equals(userContext.getUserId())){
            isPresetScene = true;
        }

        String tagId = publishInfoNew.getTagId();
        boolean isEncryptedTheme = getPublishPermissionDao().isEncryptedTheme(tagId);
        // 仅保留旧授权、预置场景且为加密主题时，不更新授权
        if (!isOnlyKeepOldPubPerm || !isPresetScene || !isEncryptedTheme) {
            // The existing rows are changed unless all three flags are true. addOldPermission
            // appends the new rows; otherwise the stored rows are replaced by the new set.
            if (publishInfoNew.isAddOldPermission()) {
                // 新增授权人员
                getPublishPermissionDao().addPermissoinInfo(oldPublishId, permInfos);
            } else {
                // 更新授权人员, 包括删除已存在的全部授权数据
                getPublishPermissionDao().updatePermissionInfo(oldPublishId, permInfos);
            }
        }

        // 获取发布信息的发布源类型
        PublishSourceEnum sourceType = PublishSourceDomainFactory.confirmSourceTypeByPublishInfo(userContext, tx, dbExecutor, oldPublishPO);
        // 创建发布源处理类
        IPublishSourceDomain publishSourceDomain =
                PublishSourceDomainFactory.createPublishSourceDomain(userContext, dbExecutor, tx, sourceType);
        if (publishSourceDomain != null) {
            if (publishSourceDomain instanceof IBillPublishSourceDomain && billContent != null) {
                ((IBillPublishSourceDomain) publishSourceDomain)
                        .overwritePublishWithCtrlKey(publishInfoNew, oldPublishPO, abstractPublishSourceModelList, billContent);
            } else {
                publishSourceDomain.overwritePublish(tag, publishInfoNew, oldPublishPO, abstractPublishSourceModelList, savedQingFiles);
            }
        }

        AbstractPublishTargetDomain publishTargetDomain =
                PublishTargetDomainFactory.createPublishTargetDomain(userContext, tx, dbExecutor, scheduleEngine, oldPublishPO.getPublishTargetType());
        if (publishTargetDomain != null) {
            // The target domain always receives update type 6 for an overwrite.
            publishTargetDomain.overwritePublish(tag, 6,
                    publishInfoNew, abstractPublishSourceModelList);
        }
        // Records whose chain names the overwritten id have that id removed. For example, "a,X,b"
        // becomes "a,b", and a chain of only "X" becomes null.
        List<PublishPO> childrenPublishPoList = getPublishInfoDao().queryParentFullPathByPublishId(oldPublishId);
        if (CollectionUtils.isNotEmpty(childrenPublishPoList)) {
            for (PublishPO childrenPublishPo : childrenPublishPoList) {
                String parentPubIdFullPath = childrenPublishPo.getParentPublishIdFullPath();
                String[] parentPublishIds = parentPubIdFullPath.split(",");
                StringBuilder newParentPubIdFullPath = new StringBuilder();
                for (String parentPublishId : parentPublishIds) {
                    if (!parentPublishId.equals(oldPublishId)) {
                        newParentPubIdFullPath.append(parentPublishId).append(",");
                    }
                }
                if (newParentPubIdFullPath.length() != 0) {
                    childrenPublishPo.setParentPublishIdFullPath(newParentPubIdFullPath.substring(0, newParentPubIdFullPath.length() - 1));
                } else {
                    childrenPublishPo.setParentPublishIdFullPath(null);
                }
            }
            getPublishInfoDao().updateParentFullPath(childrenPublishPoList);
        }
        // The publish row is rewritten with update type 8. The operation masks are then rebuilt
        // from the new PO.
        getPublishInfoDao().updatePublishInfo(8, publishInfoNew);
        updatePublishOperPers(oldPublishId, publishInfoNew, oldPublishPO);

        //发布主题的消息
        String messageTitle = Messages.getMLS(userContext, "messageTitlePublishAuth", "“$param1”发布了“$param2”并授权给您", Messages.ProjectName.MSERVICE_ABI)
                .replace("$param1", IntegratedHelper.getUserName(userContext.getUserId()))
                .replace("$param2", name);

        // isUpdate is true, so only receivers who have no message for this publish yet are
        // notified.
        saveOrUpdateMessage(permInfos, messageTitle, publishInfoNew.getId(), true, publishInfoNew.getFailedUserIds(), publishInfoNew.getPublishSourceType());

        return publishInfoNew.getId();
    }

    /**
     * 更新权限信息
     *
     * @param oldPublishId 需要覆盖的publishId
     * @param publishInfoNew 新的publishpo
     * @param oldPublishPO 旧的publishpo
     * @throws AbstractIntegratedException
     * @throws SQLException
     * @throws PublishException
     */
    private void updatePublishOperPers(String oldPublishId, PublishPO publishInfoNew, PublishPO oldPublishPO)
            throws AbstractIntegratedException, SQLException, PublishException {
        // The existing rows are deleted before the new ones are inserted, so a new no-operation
        // map that is empty leaves the publish with no rows.
        getPublishOperPermissionsDao().deleteByPublishId(oldPublishId);
        savePublishOperPers(publishInfoNew);
    }

    /**
     * 批量删除实现
     *
     * @param userContext    用户上下文
     * @param dbExecutor     dbexecutor
     * @param tx             tx
     * @param scheduleEngine scheduleEngine
     * @param publishInfo    发布信息
     * @param sourceType     发布源类型
     */
    public static void doDeletePublishInfo(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx,
                                           IScheduleEngine scheduleEngine,
                                           PublishPO publishInfo, PublishSourceEnum sourceType,
                                           PublishInfoDao getPublishInfoDao, PublishPermissionDao publishPermissionDao,
                                           PublishOperPermissionsDao publishOperPermissionsDao
    ) throws AbstractIntegratedException, SQLException, PublishException {
        // Needs no instance state: every DAO and context is passed in. The order is source
        // clean-up, target clean-up, publish row, permission rows, operation masks, then access
        // records.
        String infoId = publishInfo.getId();
        IPublishSourceDomain publishSourceDomain =
                PublishSourceDomainFactory.createPublishSourceDomain(userContext, dbExecutor, tx, sourceType);
        publishSourceDomain.deletePublish(publishInfo);
        AbstractPublishTargetDomain publishTargetDomain =
                PublishTargetDomainFactory.createPublishTargetDomain(userContext, tx, dbExecutor, scheduleEngine, publishInfo.getPublishTargetType());
        if (publishTargetDomain != null) {
            publishTargetDomain.deletePublish(publishInfo);
        }
        getPublishInfoDao.deletePublishInfo(infoId);
        publishPermissionDao.deletePublishPermission(infoId);

        // 自身或父级发布不再被引用时，删除操作权限
        List<String> parentPublishIdList = new ArrayList<>(16);
        parentPublishIdList.add(infoId);
        if (StringUtils.isNotEmpty(publishInfo.getParentPublishIdFullPath())) {
            String[] parentIds = publishInfo.getParentPublishIdFullPath().split(",");
            parentPublishIdList.addAll(Arrays.asList(parentIds));
        }
        for (String publishId : parentPublishIdList) {
            List<PublishPO> parentPublishList = getPublishInfoDao.queryParentFullPathByPublishId(publishId);
            if (CollectionUtils.isEmpty(parentPublishList)) {
                publishOperPermissionsDao.deleteByPublishId(infoId);
            }
        }
        // 删除最近访问记录
        AccessRecordDomain accessRecordDomain = new AccessRecordDomain(tx, dbExecutor, userContext);
        // Removes the deleted publish's entries from the recent-access records.
        accessRecordDomain.deleteAccessRecord(infoId, String.valueOf(0), String.valueOf(0));

    }

    /**
     * 删除发布信息
     * 删除发布信息，授权用户id，授权允许用户组id，可见标签id，操作权限
     * 级联删除生成的数据源
     * 更新最近访问
     *
     * @param infoId 待删除的发布源信息id
     */
    public final void deletePublishInfo(String infoId) throws PublishException, AbstractIntegratedException, SQLException {
        PublishVO publishVO;
        try {
            // The view is loaded before the delete, so the DELETE log can still show the name and
            // path text.
            tx.beginRequired();
            publishVO = getPublishVO(infoId);
            deletePublishInfoNoTx(infoId);

        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (PublishException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException throwables) {
            tx.markRollback();
            // Unlike the other catches, an SQLException is rethrown unwrapped, which matches this
            // method's throws clause.
            throw throwables;
        } finally {
            tx.end();
        }

        // The DELETE log is written only after success and after the transaction has ended.
        addDelLog(publishVO);
    }

    private void addDelLog(PublishVO publishVO) {
        // A null view, such as one for an id that was not found, writes no log.
        if (publishVO != null) {
            List<String> params = new ArrayList<String>(2);
            params.add(publishVO.getName());// DEL:Name
            params.add(publishVO.getPathText());// DEL:path
            addPublishOpLog(OpLogActionType.DELETE, params);
        }
    }

    /**
     * 获取发布源对象
     *
     * @param fid 发布源id
     * @throws AbstractIntegratedException ;
     * @throws SQLException                ;
     */
    public PublishVO getPublishVO(String fid) throws AbstractIntegratedException, SQLException {
        // Returns null here. Every caller in this class checks for null: logs are then skipped or
        // written without the old path.
        return null;
    }

    public void addPublishOpLog(OpLogActionType opLogActionType, List<String> params) {

    }

    public void addPublishOpLogWithPath(OpLogActionType opLogActionType, List<String> params, String opLogParam) {

    }

    /**
     * 删除发布信息扩展
     *
     * @param infoId 待删除的发布源信息id
     */
    public final void deletePublishInfoNoTx(String infoId) throws PublishException, AbstractIntegratedException {
        // Needs a transaction that the caller has already opened. A missing id returns quietly, so
        // deleting the same id twice is harmless.
        PublishPO publishInfo = null;
        try {
            publishInfo = getPublishInfoDao().getPublishInfoByInfoId(infoId);
            if (publishInfo == null) {
                return;
            }
        } catch (SQLException e) {
            throw new PublishException(e);
        }

        try {
            // 获取发布信息的发布源类型
            PublishSourceEnum sourceType = PublishSourceDomainFactory.confirmSourceTypeByPublishInfo(userContext, tx, dbExecutor, publishInfo);
            doDeletePublishInfo(userContext, dbExecutor, tx, scheduleEngine, publishInfo, sourceType, getPublishInfoDao(), getPublishPermissionDao(), getPublishOperPermissionsDao());
        } catch (AbstractIntegratedException e) {
            throw e;
        } catch (PublishException e) {
            throw e;
        } catch (SQLException e) {
            throw new PublishException(e);
        }
    }

    /**
     * 获取原始发布源id。如果发布源为发布，则获取原始发布源。否则直接返回
     *
     * @param bizTag 发布源id
     * @throws AbstractIntegratedException ;
     * @throws SQLException                ;
     */
    private String getOriginalSourceId(String bizTag) throws AbstractIntegratedException, SQLException, PublishSourcePublishNotExistException {
        // Resolves one level: a tag that is a publish id is replaced by that publish's own tag,
        // and a null tag or a non-publish tag is returned as it is. For example, publish P whose
        // tag is S gives S. A missing publish throws PublishSourcePublishNotExistException.
        if (bizTag != null && PublishUtil.isPublish(bizTag)) {
            PublishPO oldInfo = getPublishInfoDao().getPublishInfoByInfoId(bizTag);
            if (oldInfo == null) {
                throw new PublishSourcePublishNotExistException();
            }
            // 获取源infoId
            bizTag = oldInfo.getTagId();

        }
        return bizTag;
    }

    /**
     * 批量删除发布信息
     *
     * @param infoIds 待删除的发布源信息id列表
     * @return 已删除的发布id列表
     */
    public List<String> deletePublishInfos(List<String> infoIds, String spaceId) throws PublishException, AbstractIntegratedException {
        // Records are loaded before the lock and the transaction, and any failure there is wrapped
        // in PublishException.
        List<PublishPO> publishInfos = null;
        try {
            publishInfos = getPublishInfoDao().getPublishInfoByInfoIds(infoIds);
        } catch (Exception e) {
            throw new PublishException(e);
        }
        // Ids that match no record give an empty mutable list, and no lock is taken.
        if (CollectionUtils.isEmpty(publishInfos)) {
            return new ArrayList<>(0);
        }
        ILock spaceLock = null;
        try {
            // One space lock and one transaction cover every deletion in the list.
            spaceLock = CollaborationSpaceLockFactory.tryLockSpace(userContext, tx, dbExecutor, spaceId);
            tx.beginRequired();
            List<String> deletedPublishIds = new ArrayList<>(10);
            for (PublishPO publishInfo : publishInfos) {
                PublishVO publishVO = getPublishVO(publishInfo.getId());
                PublishSourceEnum sourceType = PublishSourceDomainFactory.confirmSourceTypeByPublishInfo(userContext, tx, dbExecutor, publishInfo);

                try {
                    doDeletePublishInfo(userContext, dbExecutor, tx, scheduleEngine, publishInfo, sourceType, getPublishInfoDao(), getPublishPermissionDao(), getPublishOperPermissionsDao());
                    deletedPublishIds.add(publishInfo.getId());
                    addDelLog(publishVO);
                } catch (PublishLockedByOthersException e) {
                    // A record locked by another user is logged and skipped. It is left out of the
                    // result, and the remaining records are still deleted.
                    LogUtil.warn(String.format("Can't delete publishInfo %s, locked by others.", publishInfo.getId()));
                }
            }
            return deletedPublishIds;

        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (PublishException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw new PublishException(e);
        } finally {
            tx.end();
            if (null != spaceLock) {
                spaceLock.unlock();
            }
        }
    }

    /**
     * 保存或更新消息
     *
     * @param permInfos             权限数据
     * @param messageTitle          消息标题
     * @param bizId                 消息的业务id
     * @param isUpdate              是否是更新
     * @param failedUserIds         发送消息失败的用户id
     * @param publishSourceEnum     发布源类型
     */
    private void saveOrUpdateMessage(
            List<PermissionInfo> permInfos,
            String messageTitle,
            String bizId,
            boolean isUpdate, List<String> failedUserIds,
            PublishSourceEnum publishSourceEnum) throws AbstractIntegratedException, SQLException {

        // Without permission rows there is nobody to notify, so nothing is queried.
        if (CollectionUtils.isEmpty(permInfos)) {
            return;
        }

        // The publish's scene type decides whether a permission label is usable for notification.
        SceneType sceneType = getPublishInfoDao().loadPublishSceneType(bizId);
        Set<String> messageReceiverIdSet = new HashSet<>();

        // 授权类型：0 用户，1 角色，4 权限标签
        for (PermissionInfo permissionInfo : permInfos) {
            // Type 0 adds the viewer as a user id, type 1 adds every user of the role, and type 4
            // expands a permission label. Any other type is ignored. The set removes duplicate
            // users.
            if (0 == permissionInfo.getType()) {
                messageReceiverIdSet.add(permissionInfo.getViewerId());
            } else if (1 == permissionInfo.getType()) {
                messageReceiverIdSet.addAll(IntegratedHelper.getUserIdsByRoleId(permissionInfo.getViewerId()));
            } else if (4 == permissionInfo.getType()) {
                // 权限标签不可用时跳过，不进行消息推送
                boolean isAvailable = getPermissionLabelDao().checkPermissionAvailable(sceneType, permissionInfo.getViewerId());
                if (!isAvailable) {
                    continue;
                }
                List<PermissionLabelTarget> labelTargets = getPermissionLabelDao().loadTargetsByLabelId(permissionInfo.getViewerId());
                if (CollectionUtils.isNotEmpty(labelTargets)) {
                    for (int i = 0; i < labelTargets.size(); i++) {
                        PermissionLabelTarget labelTarget = labelTargets.get(i);
                        int targetType = labelTarget.getTargetType();
                        if (targetType == PermTargetType.USER.getValue()) {
                            messageReceiverIdSet.add(labelTarget.getTargetId());
                        } else if (targetType == PermTargetType.ROLE.getValue()) {
                            messageReceiverIdSet.addAll(IntegratedHelper.getUserIdsByRoleId(labelTarget.getTargetId()));
                        }
                    }
                }
            }
        }

        if (isUpdate) {
            // 获取已经收到消息的用户id
            List<String> hadSendedReceiveridList = getMessageDomain().queryReceiverIdsByBizid(bizId);
            // For updates, users who already have a message for this publish are removed, so an
            // edit does not notify them again.
            messageReceiverIdSet.removeAll(hadSendedReceiveridList);

            if (CollectionUtils.isNotEmpty(messageReceiverIdSet)) {
                // 获取已经存在messageReceiverIdSet中用户的消息，防止生成每个用户一条多个相同发布的名字的消息
                Map<String, List<String>> existsUserPublishIdsMap = getMessageDomain().queryBizIdsByUserId(messageReceiverIdSet);

                for (Map.Entry<String, List<String>> entry : existsUserPublishIdsMap.entrySet()) {
                    String userId = entry.getKey();
                    List<String> hadSendPublishIds = existsUserPublishIdsMap.get(userId);
                    // Users whose existing messages already list this publish are removed as well,
                    // so no user gets two messages for one publish.
                    if (hadSendPublishIds.contains(bizId)) {
                        messageReceiverIdSet.remove(userId);
                    }
                }
            }
        }

        // Users listed in failedUserIds are dropped for new saves and updates alike.
        if (CollectionUtils.isNotEmpty(failedUserIds)) {
            // 去除非法用户ID
            messageReceiverIdSet.removeAll(failedUserIds);
        }

        // Nothing is saved when no receiver is left after filtering.
        if (CollectionUtils.isEmpty(messageReceiverIdSet)) {
            return;
        }
        List<String> messageReceiverIdList = new ArrayList<>();
        messageReceiverIdList.addAll(messageReceiverIdSet);

        // One normal-level authorization message is saved for all receivers, with the publish id
        // as its business id.
        SaveMessageVo saveMessageVo = new SaveMessageVo();
        saveMessageVo.setMessageLevel(MessageLevelTypeEnum.NORMAL_LEVEL);
        saveMessageVo.setMessageType(MessageTypeEnum.BIZ_NEWS);
        saveMessageVo.setAppType(AppTypeEnum.qing);
        saveMessageVo.setMessageTitle(messageTitle);
        saveMessageVo.setBizId(bizId);
        saveMessageVo.setBizType(BizTypeEnum.AUTHORIZED_NEWS);
        saveMessageVo.setReceiverIdList(messageReceiverIdList);
        try {
            // A MessageParamErrorException is ignored, so a bad message does not abort the
            // publish.
            getMessageDomain().saveMessageNoTx(saveMessageVo);
        } catch (MessageParamErrorException e) {
            // do nothing
        }
    }

    public void saveMessage(Map<String, List<String>> publishIdUserMap) throws AbstractIntegratedException, SQLException {
        // The input maps each publish id to the users it was shared with. A null or empty map does
        // nothing.
        if (publishIdUserMap == null || publishIdUserMap.isEmpty()) {
            return;
        }
        String loginUserId = userContext.getUserId();
        String userName = IntegratedHelper.getUserName(loginUserId);
        Iterator<Map.Entry<String, List<String>>> iterator = publishIdUserMap.entrySet().iterator();

        // Inverts the map to user → publishes. For example, {P1:[u1,u2], P2:[u1]} becomes
        // {u1:[P1,P2], u2:[P1]}.
        Map<String, List<String>> userPublishIdsMap = new HashMap<>();
        Set<String> userIdSet = new HashSet<>();
        while (iterator.hasNext()) {
            Map.Entry<String, List<String>> entry = iterator.next();
            String publisId = entry.getKey();
            List<String> userIds = entry.getValue();
            userIdSet.addAll(userIds);
            for (String userId : userIds) {
                if (userPublishIdsMap.get(userId) == null) {
                    userPublishIdsMap.put(userId, new ArrayList<>());
                }
                userPublishIdsMap.get(userId).add(publisId);
            }
        }
        // A map whose user lists are all empty returns before any query.
        if (CollectionUtils.isEmpty(userIdSet)) {
            return;
        }

        // 获取用户对应的已经存在的消息
        Map<String, List<String>> existsUserPublishIdsMap = getMessageDomain().queryBizIdsByUserId(userIdSet);

        List<PubLappSyncRecordPO> lappSyncRecordPOList = new ArrayList<>();
        List<SaveMessageVo> saveMessageVoList = new ArrayList<>(10);
        List<PubLappSyncGroupPO> lappSyncGroupPOList = new ArrayList<>(10);

        for (Map.Entry<String, List<String>> entry : userPublishIdsMap.entrySet()) {
            String userId = entry.getKey();
            List<String> publisIdList = userPublishIdsMap.get(userId);
            List<String> existsPublishIdList = existsUserPublishIdsMap.get(userId);
            // Removes the publishes the user already has messages for. A user with nothing left
            // gets no new message.
            publisIdList.removeAll(existsPublishIdList);
            if (CollectionUtils.isEmpty(publisIdList)) {
                continue;
            }
            // Each remaining user gets one message and one sync group. The message's business id
            // is the group id, which links it to the group's records.
            String messageId = dbExecutor.genStringId("T_ABI_MESSAGE");
            SaveMessageVo saveMessageVo = new SaveMessageVo();
            saveMessageVo.setMessageId(messageId);
            saveMessageVo.setMessageLevel(MessageLevelTypeEnum.NORMAL_LEVEL);
            saveMessageVo.setMessageType(MessageTypeEnum.BIZ_NEWS);
            saveMessageVo.setBizType(BizTypeEnum.LAPP_SYNC_ROLE);
            saveMessageVo.setAppType(AppTypeEnum.qing);
            saveMessageVo.setReceiverIdList(Collections.singletonList(userId));
            PubLappSyncGroupPO pubLappSyncGroupPO = new PubLappSyncGroupPO();
            String groupId = dbExecutor.genStringId("T_ABI_PUB_LAPP_SYNC_GROUP");
            saveMessageVo.setBizId(groupId);

            pubLappSyncGroupPO.setGroupId(groupId);
            pubLappSyncGroupPO.setMessageId(messageId);
            lappSyncGroupPOList.add(pubLappSyncGroupPO);
            // One sync record is created for each publish in the group, even when the title shows
            // only three of them.
            List<PublishPO> publishPOList = getPublishInfoDao().getPublishInfoByInfoIds(publisIdList);
            StringBuffer publisNameTopThree = new StringBuffer();
            int count = 0;

            // 标题中最多展示前三个发布名称
            int minCount = Math.min(publishPOList.size(), 3);
            for (PublishPO publishPO : publishPOList) {
                PubLappSyncRecordPO messageLappPubUserPO = new PubLappSyncRecordPO();
                messageLappPubUserPO.setPublishId(publishPO.getId());
                messageLappPubUserPO.setGroupId(groupId);
                lappSyncRecordPOList.add(messageLappPubUserPO);
                // At most three names appear in the title, each cut to 36 characters and wrapped
                // in quotes.
                if (count < 3) {
                    if (publishPO.getName().length() > 36) {
                        publisNameTopThree.append("“").append(publishPO.getName().substring(0, 36)).append("”");
                    } else {
                        publisNameTopThree.append("“").append(publishPO.getName()).append("”");
                    }
                    // Separators go only between the names shown. With five publishes, minCount is
                    // 3, so separators follow the first and second names only.
                    if (count < minCount - 1) {
                        publisNameTopThree.append("、");
                    }
                }
                count++;
            }
            String messageTitle = Messages.getMLS(userContext, "messageTitlePublishAuthFirst", "“$param1”发布了$param2", Messages.ProjectName.ABI_THEME)
                    .replace("$param1", userName).replace("$param2", publisNameTopThree);
            // More than three publishes add the total count. For example, five publishes add a
            // suffix with 5 after the three names shown.
            if (publishPOList.size() > 3) {
                messageTitle += Messages.getMLS(userContext, "messageTitleEtc", "等$param3项内容", Messages.ProjectName.ABI_THEME).replace("$param3", publishPOList.size() + "");
            }
            // Every title ends with the closing authorization phrase, whether or not the count
            // suffix was added.
            messageTitle += Messages.getMLS(userContext, "messageTitlePublishAuthEnd", "并授权给您", Messages.ProjectName.ABI_THEME);
            saveMessageVo.setMessageTitle(messageTitle);
            saveMessageVoList.add(saveMessageVo);
        }

        try {
            // The messages, groups and records are written in one transaction. For groups and
            // records, deleteAbolishData runs before each insert.
            tx.beginRequired();
            if (CollectionUtils.isNotEmpty(saveMessageVoList)) {
                getMessageDomain().saveMessageListNoTx(saveMessageVoList);
            }
            if (CollectionUtils.isNotEmpty(lappSyncGroupPOList)) {
                getPubLappSyncGroupDao().deleteAbolishData();
                getPubLappSyncGroupDao().insertList(lappSyncGroupPOList);
            }
            if (CollectionUtils.isNotEmpty(lappSyncRecordPOList)) {
                getPubLappSyncRecordDao().deleteAbolishData();
                getPubLappSyncRecordDao().insertList(lappSyncRecordPOList);
            }
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException throwables) {
            tx.markRollback();
            throw throwables;
        } finally {
            tx.end();
        }
    }

    public PublishOperModelVO loadParentPublishOperModel(String biztag, boolean isEdit, String reftoPublishId, boolean isTimedPush) throws AbstractIntegratedException, SQLException, PublishSourcePublishNotExistException {
        PublishOperModelVO publishOperModelVO = new PublishOperModelVO();
        new PublishVO();
        //判断tag是否是有源
        String publishId = null;
        // When the tag is a publish id, it becomes the parent. loadPublishOperList gets false as
        // its third argument when editing and true otherwise.
        if (biztag != null && PublishUtil.isPublish(biztag)) {
            getPublishInfoDao().getPublishInfoByInfoId(biztag);
            publishId = biztag;

            if (isEdit) {
                publishOperModelVO.setNoOperValueMap(loadPublishOperList(biztag, reftoPublishId, false, isTimedPush));
            } else {
                publishOperModelVO.setNoOperValueMap(loadPublishOperList(biztag, reftoPublishId, true, isTimedPush));
            }
        } else if (!isEdit && StringUtils.isNotEmpty(reftoPublishId)) {
            // 新增该引用时
            publishId = reftoPublishId;
            // Creating a new reference without a source publish uses the referenced publish as the
            // parent, with no tag and isTimedPush false.
            publishOperModelVO.setNoOperValueMap(loadPublishOperList(null, reftoPublishId, true, false));
        }
        // publishId stays null when neither branch applies, and the no-operation map is then left
        // unset.
        publishOperModelVO.setParentPublishVo(loadParentPublishVO(publishId, isEdit));
        return publishOperModelVO;
    }

    public List<ValueTextPair> loadUserByRoles(List<String> roleIds) throws IntegratedRuntimeException {
        // Makes one pair per user per role, each with its user name. A user in two roles appears
        // twice.
        List<ValueTextPair> userList = new ArrayList<ValueTextPair>();

        for (String roleId : roleIds) {
            List<String> userIdList = IntegratedHelper.getUserIdsByRoleId(roleId);

            for (int i = 0; i < userIdList.size(); i++) {
                ValueTextPair valueTextPair = new ValueTextPair();
                valueTextPair.setValue(userIdList.get(i));
                valueTextPair.setText(IntegratedHelper.getUserName(userIdList.get(i)));
                userList.add(valueTextPair);
            }
        }
        return userList;
    }

    /**
     * 判断用户是否有操作权限
     *
     * @param publishOperValueStr 操作权限
     * @param scene 场景
     * @param publishId 发布id
     */
    public void judgePublishOper(String publishId, String dsbPublishId, String scene, String publishOperValueStr) throws PublishNoOperAuthException, AbstractIntegratedException, SQLException, PublishSourcePublishNotExistException {
        // 如果为主题并不为有源主题,则允许继续执行
        if (StringUtils.isNotEmpty(publishId) && !PublishUtil.isPublish(publishId)
                // 除去长图有源
                && StringUtils.isEmpty(dsbPublishId)) {
            return;
        }

        // An empty operation value skips the check entirely.
        if (StringUtils.isEmpty(publishOperValueStr)) {
            return;
        }

        // The value must be numeric. A code that OperCodeEnum does not know is treated as having
        // no right and throws PublishNoOperAuthException.
        int publishOperValue = Integer.parseInt(publishOperValueStr);

        OperCodeEnum operCodeEnum = OperCodeEnum.getByCodeValue(publishOperValue);
        if (operCodeEnum == null) {
            throw new PublishNoOperAuthException();
        }
        // The actual right check runs against the publish and the optional dashboard publish.
        judgePublishOperAuth(publishId, dsbPublishId, operCodeEnum);
    }

    public boolean judgeNameIsExist(Integer type, String name, String path) throws AbstractIntegratedException, SQLException {
        // Checks by target type, name and path only, without a space id.
        boolean isNameExist = getPublishInfoDao().isNameExist(Integer.parseInt(String.valueOf(type)), name, path);
        return isNameExist;
    }

    /**
     * 验证发布名称是否重名
     * 对于更新操作，主要是更新本身的所述的发布源重名，否则直接抛出异常
     *
     * @throws PublishException            ;
     * @throws AbstractIntegratedException ;
     * @throws SQLException                ;
     */
    protected void verifyPublishInfoWhenUpdate(PublishPO publishPO, String bizTag) throws PublishException, AbstractIntegratedException, SQLException {
        // Passes false as the third argument, whereas saving passes true. Any clash found throws
        // PublishSameSourceNameDuplicateException.
        boolean isSameSourceNameExist = getPublishInfoDao().checkSameSourceNameExist(publishPO,bizTag, false);
        if (isSameSourceNameExist) {
            throw new PublishSameSourceNameDuplicateException();
        }
    }

    /**
     * 验证保存的数据名称是否重名
     * 同一数据源目录下的名称不能重复
     *
     * @param publishInfo 待验证的发布信息
     * @throws PublishException            ;
     * @throws AbstractIntegratedException ;
     * @throws SQLException                ;
     */
    protected void verifyPublishInfoWhenSave(String bizTag, VerifyVo verifyVo, PublishPO publishInfo)
            throws PublishException, AbstractIntegratedException, SQLException {
        // Fills an empty space id with the current user id on the PO itself, so later steps of the
        // same save see that space.
        if (StringUtils.isEmpty(publishInfo.getSpaceId())) {
            publishInfo.setSpaceId(userContext.getUserId());
        }
        boolean nameExist = getPublishInfoDao().isNameExist(
                publishInfo.getPublishTargetType(), publishInfo.getName(), publishInfo.getPath(), publishInfo.getSpaceId());

        boolean isSameSourceNameExist = getPublishInfoDao().checkSameSourceNameExist(publishInfo,bizTag, true);

        // Both flags are set before anything is thrown, so callers that catch the exception still
        // read both results.
        verifyVo.setNameExist(nameExist);
        verifyVo.setSameSourceNameExist(isSameSourceNameExist);

        // A name taken only by another source fails. A same-source clash passes only with the
        // overwrite flag; savePublishInfoNotTx then overwrites instead of inserting.
        if (nameExist && !isSameSourceNameExist) {
            throw new PublishNameDuplicateException();
        }
        if (isSameSourceNameExist && !publishInfo.isOverwrite()) {
            throw new PublishSameSourceNameDuplicateException();
        }
    }

    /**
     * 对主题名称进行校验
     *
     * @param publishVO 主题名称校验对象
     * @throws AbstractIntegratedException ;
     * @throws SQLException                ;
     */
    public VerifyVo verifyPublishName(AbstarctPublishVO publishVO) throws AbstractIntegratedException, SQLException, PublishException {

        // Returns the filled VerifyVo only when a name clash is found, and null when the name may
        // be used. An error while resolving the source id is thrown.
        PublishPO publishInfo = publishVO.toPO(userContext.getUserId());
        String bizTag = getOriginalSourceId(publishInfo.getTagId());
        VerifyVo verifyVo = new VerifyVo();
        verifyVo.setPublishSourceName(publishVO.getPublishSourceName());
        try {
            verifyPublishInfoWhenSave(bizTag, verifyVo, publishInfo);
        } catch (PublishNameDuplicateException e) {
            return verifyVo;
        } catch (PublishSameSourceNameDuplicateException e) {
            return verifyVo;
        }

        return null;

    }
}
