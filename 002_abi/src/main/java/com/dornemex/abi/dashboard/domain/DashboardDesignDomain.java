/*
 * Keeps a dashboard's stored content and its widget reference rows consistent while the dashboard
 * is edited, synced from an execution copy or imported. Each save path reads the old reference
 * list first, writes the new content, asks a per-type IRefHandler to save, copy or delete each
 * reference, and then calls clearInvalidReference to remove references that are gone. Before a
 * reference is deleted, its schema bytes and outside references are cached under keys built from
 * dsbId and uid. loadSchema falls back to those same keys, so a removed widget's schema can still
 * be recovered during the edit session. Handlers, DAOs and the shared CommonDsbDesignDomain are
 * created lazily and reused for the life of this instance.
 */
package com.dornemex.abi.dashboard.domain;

import com.dornemex.abi.collaboration.exception.CollaborationSpaceException;
import com.dornemex.abi.collaboration.model.CollaborationLock;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.lock.IResourceLock;
import com.dornemex.abi.common.lock.ResourceLockFactory;
import com.dornemex.abi.common.lock.model.ResourceLockResult;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.dashboard.cache.DashboardModelBookCache;
import com.dornemex.abi.dashboard.exception.DashboardEncryptedLicenseException;
import com.dornemex.abi.dashboard.exception.DashboardException;
import com.dornemex.abi.dashboard.exception.DashboardSpaceLockNotAcquiredException;
import com.dornemex.abi.dashboard.exception.ModelBookTemporaryStorageException;
import com.dornemex.abi.dashboard.exception.NotSelectMapException;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.DashboardModelUtil;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.oplog.DashboardOpLogEnum;
import com.dornemex.abi.dashboard.reference.IRefHandler;
import com.dornemex.abi.dashboard.reference.impl.RefHandlerFactory;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.manage.domain.impl.DashboardManageDomain;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.exception.ThemeManagementException;
import com.dornemex.abi.manage.model.ThemeGroupVO;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.map.dao.MapManageDao;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.subject.exception.SubjectNotFoundException;
import com.dornemex.abi.subject.exception.SubjectNotOwnException;
import com.dornemex.abi.util.OpLogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 设计时的DashboardDomain
 */
public class DashboardDesignDomain extends DashboardManageDomain {

    /**
     * Suffix for the cache key of a deleted reference's schema bytes, built as dsbId + uid + this;
     * for dsbId "d1" and uid "w7" the key is "d1w7fileKey". clearInvalidReference writes under
     * this key and loadSchema reads it.
     */
    public static final String FILE_KEY_STR = "fileKey";
    /**
     * Suffix for the cache key of a deleted reference's outside references, stored on the map as
     * "outerRefKey"; for dsbId "d1" and uid "w7" the key is "d1w7outer".
     */
    public static final String OUTER_KEY_STR = "outer";

    private PublishInfoDao publishInfoDao;
    private MapManageDao mapManageDao;

    /**
     * One handler per reference type, filled on demand by getRefHandler and reused for every
     * reference of that type.
     */
    private Map<RefTypeEnum, IRefHandler> refHandlerMap;
    
    private CommonDsbDesignDomain commonDsbDesignDomain;

    public DashboardDesignDomain(UserContext userContext,
            ITransactionManagement tx, IDBExecutor dbExecutor,
            IScheduleEngine scheduleEngine) {
        super(userContext, tx, dbExecutor, scheduleEngine);
    }

    public DashboardDesignDomain(){
        
    }

    /**
     * Creates the DAO on first use and binds it to the dbExecutor present at that moment; later
     * calls return the same instance.
     */
    @Override
    protected MapManageDao getMapManageDao() {
        if (this.mapManageDao == null) {
            mapManageDao = new MapManageDao();
            mapManageDao.setDBExecutor(this.dbExecutor);
        }

        return mapManageDao;
    }

    /**
     * Same lazy pattern as getMapManageDao: one PublishInfoDao per domain instance, built with the
     * current dbExecutor.
     */
    @Override
    protected PublishInfoDao getPublishInfoDao() {
        if (this.publishInfoDao == null) {
            publishInfoDao = new PublishInfoDao(this.dbExecutor);
        }

        return publishInfoDao;
    }

    /**
     * Returns the cached handler for refType, or asks RefHandlerFactory for one built with this
     * domain's dbExecutor, userContext and tx and stores it. An EnumMap is used because the keys
     * are enum constants. Repeated calls with the same type return the same handler.
     */
    public IRefHandler getRefHandler(RefTypeEnum refType) {

        if (refHandlerMap == null) {
            refHandlerMap = new EnumMap<RefTypeEnum, IRefHandler>(
                    RefTypeEnum.class);
        }

        IRefHandler refHandler = refHandlerMap.get(refType);

        if (refHandler == null) {
            refHandler = RefHandlerFactory.createHandler(refType, dbExecutor,
                    userContext, tx);
            refHandlerMap.put(refType, refHandler);
        }

        return refHandler;
    }
    
    
    /**
     * Built lazily with the same context, transaction, executor and scheduler as this domain.
     * loadSchema, saveSchema and longerSaveSchema all use this one instance.
     */
    private CommonDsbDesignDomain getCommonDsbDesignDomain(){
        if (this.commonDsbDesignDomain == null){
            commonDsbDesignDomain = new CommonDsbDesignDomain(userContext,tx,dbExecutor,scheduleEngine);
        }
        
        return commonDsbDesignDomain;
    }

    /**
     * 读取设计视图Model
     * 
     * @param dsbId
     * @return
     * @throws DashboardException
     */
    public DashboardModel loadModelForDesign(String dsbId)
            throws AbstractIntegratedException, DashboardException {
        // SQL failures are wrapped in DashboardException. An EncryptedLicenseCheckException, which
        // is a ThemeManagementException, is turned into the dashboard-specific license exception
        // and keeps its message and error code. Every other theme-management failure becomes a
        // plain DashboardException.
        try {
            return loadModel(dsbId);
        } catch (SQLException e) {
            throw new DashboardException(e);
        } catch (ThemeManagementException e) {
            if (e instanceof EncryptedLicenseCheckException) {
                throw new DashboardEncryptedLicenseException(e.getMessage(),
                        e.getErrorCode());
            } else {
                throw new DashboardException(e);
            }
        }
    }

    /**
     * 编辑看板模型内容，保存看板，以及更新看板中使用到的引用关系
     * 
     * @param dsbId
     * @param model
     * @throws SubjectNotOwnException
     * @throws DashboardException
     * @throws SubjectNotFoundException
     * @throws CollaborationSpaceException
     */
    public void saveDsbAndReferences(String dsbId, DashboardModel model)
            throws AbstractIntegratedException, DashboardException,
            SubjectNotFoundException, SubjectNotOwnException,
            CollaborationSpaceException {
        ThemePO themePO = null;
        try {
            // The ownership and collaboration-lock checks run before the transaction starts, so a
            // dashboard the user does not own or cannot lock fails without opening one. themePO is
            // kept for the operation log written at the end.
            themePO = this.getThemeDomain().checkAndReturnOwnTheme(dsbId);
            this.getCollaborationSpaceDomain().checkSpaceResourceLock(
                    themePO.getSpaceId(),
                    AbstractThemeManageDomain.getDashboardLockedKey(dsbId));
        } catch (SQLException e) {
            throw new DashboardException(e);
        }

        try {
            this.tx.beginRequired();

            // The references stored before this save must be read before saveDsbContent and the
            // handler calls change them. clearInvalidReference needs them to find the widgets that
            // were removed.
            List<ReferenceMap> oldRefItems = this.getDashboardDao().getRefList(
                    dsbId);

            List<ReferenceMap> refItems = new ArrayList<ReferenceMap>();

            // The model itself is the source of the new references; the empty list created just
            // above is replaced.
            refItems = model.pickReferences();

            this.getDashboardDao().saveDsbContent(dsbId, model,null);

            this.getThemeDao().updateModifyDate(dsbId);

            // Each reference is routed to the handler for its type. RefTypeEnum.valueOf throws
            // IllegalArgumentException for an unknown type string, which the generic catch turns
            // into a rollback and a DashboardException.
            for (ReferenceMap refItem : refItems) {
                RefTypeEnum refType = RefTypeEnum.valueOf(refItem.getRefType());
                IRefHandler refHandler = this.getRefHandler(refType);
                refHandler.saveOrUpdateReference(dsbId, refItem);
            }

            // Must run after the new references are saved. Old references whose uid is absent from
            // refItems are cached and then deleted.
            this.clearInvalidReference(dsbId, refItems, oldRefItems);

        } catch (DashboardException e) {
            this.tx.markRollback();
            throw e;
        } catch (AbstractIntegratedException e) {
            this.tx.markRollback();
            throw e;
        } catch (SQLException e) {
            this.tx.markRollback();
            throw new DashboardException(e);
        } catch (EncryptedLicenseCheckException e) {
            throw new DashboardEncryptedLicenseException(e.getMessage(),
                    e.getErrorCode());
        } catch (Exception e) {
            this.tx.markRollback();
            throw new DashboardException(e);
        } finally {
            // Ends the transaction on every path. Branches that called markRollback end it rolled
            // back.
            this.tx.end();
        }

        // 写运营日志： 编辑轻分析分组目录下的仪表板
        this.addOpLog(themePO);

    }

    /**
     * 增加到运营日志
     * 
     * @param themePO
     */
    private void addOpLog(ThemePO themePO) {
        // Params hold the theme name and, when the group can be found, the group name, so the list
        // has one or two entries. Any exception while loading the group or writing the log is
        // dropped, so logging cannot make an already saved edit fail.
        try {
            List<String> params = new ArrayList<String>(2);
            params.add(themePO.getThemeName());
            ThemeGroupVO groupVO = this.getThemeGroupDao()
                    .loadThemeGroupByGroupId(themePO.getGroupID());
            if (groupVO != null) {
                params.add(groupVO.getThemeGroupName());
            }
            OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT,
                    DashboardOpLogEnum.EditQingAnalysisGroupDirDashboard
                            .getOpDesc(), params));

        } catch (Exception e) {
        }
    }

    /**
     * 编辑看板模型内容，保存看板，以及更新看板中使用到的引用关系
     * 
     * @param dsbId
     *            目标dsbId
     * @param spaceId
     * @param model
     *            需要同步过去的model
     * @throws DashboardException
     * @throws AbstractIntegratedException
     */
    public void syncToDsbAndReferences(String spaceId, String dsbId, DashboardModel model,String executionDsbId,int type)
            throws AbstractIntegratedException, DashboardException {
        
        // Passed to each handler so that file copies made during the sync are collected. Every
        // branch below that rolls the transaction back runs all of them first.
        List<IFileRollback> rollbackCollector = new ArrayList<IFileRollback>();
        
        try {
            // Unlike saveDsbAndReferences, both lock checks run inside the transaction, so a lock
            // failure also goes through the rollback branches.
            this.tx.beginRequired();
            
            /**
             * 检测Execution的锁
             */
            this.getCollaborationSpaceDomain().checkSpaceResourceLock(
                    spaceId,
                    AbstractThemeManageDomain
                            .getDashboardLockedKey(executionDsbId));

            /**
             * 检测Design的锁
             */
            CollaborationLock lockInfo = this.getCollaborationLockDomain()
                    .getLockInfo(spaceId,
                            AbstractThemeManageDomain.getDashboardLockedKey(dsbId)); // 当前用户是否获GetDashboard锁
            // A null lockInfo means nobody holds the design lock, and the sync goes ahead. A lock
            // held by another user stops the sync with that holder's name.
            if (lockInfo != null && !lockInfo.isUserAcquiredLock()) {
                throw new DashboardSpaceLockNotAcquiredException(
                        lockInfo.getHolderName());
            }
            
            // As in saveDsbAndReferences, the old reference rows are captured before anything is
            // overwritten so clearInvalidReference can diff them.
            List<ReferenceMap> oldRefItems = this.getDashboardDao().getRefList(
                    dsbId);

            List<ReferenceMap> refItems = new ArrayList<ReferenceMap>();

            refItems = model.pickReferences();

            this.getDashboardDao().saveDsbContent(dsbId, model,null);

            this.getThemeDao().updateModifyDate(dsbId);
            
            // For each reference in the model, the design's existing row for that widget uid is
            // deleted first. The handler then copies the execution dashboard's reference onto the
            // design, passing type and the rollback collector along.
            for (ReferenceMap refItem : refItems) {
                RefTypeEnum refType = RefTypeEnum.valueOf(refItem.getRefType());
                IRefHandler refHandler = this.getRefHandler(refType);
                
                String dsbWidgetId = refItem.getUid();
                
                //先从引用表删除该引用
                this.getDashboardDao().deleteDsbRef(dsbId, dsbWidgetId);
                
                //把execution的引用，复制到design上，比如复制文件等
                refHandler.copyExecutionReference(executionDsbId, dsbId, refItem, rollbackCollector,type);
            }

            // Widgets present on the design but missing from the synced model are cached and their
            // references removed, the same as in a normal save.
            this.clearInvalidReference(dsbId, refItems, oldRefItems);

        } catch (DashboardException e) {
            for (IFileRollback rollbacker : rollbackCollector) {
                rollbacker.rollback();
            }
            this.tx.markRollback();
            throw e;
        } catch (AbstractIntegratedException e) {
            for (IFileRollback rollbacker : rollbackCollector) {
                rollbacker.rollback();
            }
            this.tx.markRollback();
            throw e;
        } catch (SQLException e) {
            for (IFileRollback rollbacker : rollbackCollector) {
                rollbacker.rollback();
            }
            this.tx.markRollback();
            throw new DashboardException(e);
        } catch (EncryptedLicenseCheckException e) {
            throw new DashboardEncryptedLicenseException(e.getMessage(),
                    e.getErrorCode());
        } catch (CollaborationSpaceException e) {
            for (IFileRollback rollbacker : rollbackCollector) {
                rollbacker.rollback();
            }
            this.tx.markRollback();
            // Collaboration lock failures, including the execution-lock check above, reach the
            // caller as a lock-not-acquired exception with the original message and error code.
            throw new DashboardSpaceLockNotAcquiredException(e.getMessage(),
                    e.getErrorCode());
        } catch (Exception e) {
            for (IFileRollback rollbacker : rollbackCollector) {
                rollbacker.rollback();
            }
            this.tx.markRollback();
            throw new DashboardException(e);
        } finally {
            this.tx.end();
        }

    }

    /**
     * 导入的时候保存
     * 
     * @param dsbId
     *            目标dsbId
     * @param refItems
     *            需要保存的引用
     * @param dsbOriginalStream
     *            导入的看板内容
     * @throws SubjectNotOwnException
     * @throws DashboardException
     * @throws AbstractIntegratedException
     */
    public void saveDsbAndReferencesWithoutTx(String dsbId,
            List<ReferenceMap> refItems, InputStream dsbOriginalStream)
            throws AbstractIntegratedException, DashboardException,
            SubjectNotFoundException, SubjectNotOwnException {
        
        // Ownership is still checked, but this method never begins, marks or ends a transaction,
        // so the caller must supply one and handle rollback.
        try {
            this.getThemeDomain().checkAndReturnOwnTheme(dsbId);
        } catch (SQLException e) {
            throw new DashboardException(e);
        }

        try {
            List<ReferenceMap> oldRefItems = this.getDashboardDao().getRefList(
                    dsbId);

            // The imported stream is stored as the dashboard content, and the references come from
            // the refItems argument rather than from a parsed model.
            this.getDashboardDao().saveImportDsbContent(dsbId, dsbOriginalStream);

            for (ReferenceMap refItem : refItems) {
                RefTypeEnum refType = RefTypeEnum.valueOf(refItem.getRefType());
                IRefHandler refHandler = this.getRefHandler(refType);
                refHandler.saveOrUpdateReference(dsbId, refItem);
            }
            
            // Old references whose uids are not in refItems are cleared, as in the other save
            // paths.
            this.clearInvalidReference(dsbId, refItems, oldRefItems);
        } catch (DashboardException e) {
            throw e;

        } catch (AbstractIntegratedException e) {
            throw e;
        } catch (SQLException e) {
            throw new DashboardException(e);
        } catch (Exception e) {
            throw new DashboardException(e);
        }

    }

    /**
     * For each old reference, looks for a new reference with the same uid; if none exists, the
     * widget has been removed. Each old entry is compared with each new one, so the cost is the
     * product of the two list sizes. An empty old list does nothing, and an empty new list removes
     * every old reference. Removed references are deleted through their handler, and their
     * outside-reference rows are deleted by the map's "id".
     */
    private void clearInvalidReference(String dsbId,
            List<ReferenceMap> newReferebceList,
            List<ReferenceMap> oldReferenceList)
            throws AbstractIntegratedException, SQLException,
            ModelBookTemporaryStorageException {
        for (int i = 0; i < oldReferenceList.size(); i++) {
            boolean isDelete = true;

            ReferenceMap refItem = oldReferenceList.get(i);
            for (int j = 0; j < newReferebceList.size(); j++) {

                String uid = newReferebceList.get(j).getUid();
                if (uid.equals(refItem.getUid())) {
                    isDelete = false;
                    break;
                }
            }

            if (isDelete) {// 将被删除的图形或仪表盘数据保存起来
                // Picture references are deleted without being cached. Other types first keep
                // their stored schema and outside references so loadSchema can still rebuild the
                // widget from the dsbId + uid keys.
                if (RefTypeEnum.valueOf(refItem.getRefType()) != RefTypeEnum.picture) {
                    try {
                        DashboardModelBookCache dashboardCache = new DashboardModelBookCache(
                                dsbId + refItem.getUid() + FILE_KEY_STR);

                        byte[] schemaContent = this.getDashboardDao()
                                .loadShemaContent(refItem.getUid(), dsbId);
                        List<OutsideReference> outsideRef = 
                                this.getDashboardDao().loadSchemaRef(refItem.get("id"));
                        // The schema cache is written only when the database still holds content
                        // for this widget.
                        if (null != schemaContent) {
                            dashboardCache.setValue(schemaContent);
                            dashboardCache.save();
                        }
                        if (outsideRef != null && outsideRef.size() > 0) {
                            // Recording the key on the map lets DashboardModelUtil.cacheOuterRef
                            // and later getOuterRefList find the cached outside references.
                            refItem.put(
                                    "outerRefKey",dsbId + refItem.getUid() + OUTER_KEY_STR
                                    );
                            DashboardModelUtil.cacheOuterRef(refItem, outsideRef);
                        }

                    } catch (IOException e) {
                        // An I/O failure while caching is raised as a temporary-storage exception
                        // and aborts the delete of this and every later reference.
                        throw new ModelBookTemporaryStorageException(e);
                    }
                }

                RefTypeEnum refType = RefTypeEnum.valueOf(refItem.getRefType());
                IRefHandler refHandler = this.getRefHandler(refType);
                refHandler.deleteReference(dsbId, refItem);
                this.getDashboardDao().deleteOuterRef(refItem.get("id"));
            }
        }
    }

    /**
     * 读取看板Schema定义，并修正其中的外部引用
     * 
     * @param referenceMap
     * @return
     * @throws DashboardException
     * @throws AbstractIntegratedException
     */
    public ModelBook loadSchema(ReferenceMap referenceMap, String dsbId,String editSchema)
            throws AbstractIntegratedException, DashboardException {

        // Looks in three places in order: the cache under the map's fileKey (the edit-session copy
        // written by saveSchema or copyOuterRefAndSchemaToCache), then the stored schema in the
        // database, then the cache written when the widget was removed. It returns null if none of
        // them has a schema.
        String uid = referenceMap.getUid();
        String fileKey = referenceMap.getFileKey();
        DashboardModelBookCache dashboardCache = new DashboardModelBookCache(
                fileKey);
        ModelBook modelBook = null;
        List<OutsideReference> outsideRef = null;
        try {
            if (dashboardCache.exists()) {
                modelBook = dashboardCache.toModelBook();
                outsideRef = DashboardModelUtil.getOuterRefList(referenceMap);
            } else {
                byte[] schemaContent = this.getDashboardDao()
                        .loadShemaContent(uid, dsbId);
                // Maps built from the client may lack the database "id". It is filled in from the
                // stored reference row so the outside references can be loaded by id.
                if(referenceMap.get("id")==null){
                    ReferenceMap newReferenceMap = this.getDashboardDao().loadRef(dsbId, uid);
                    referenceMap.put("id", newReferenceMap.get("id"));
                }
                outsideRef = this.getDashboardDao().loadSchemaRef(
                        referenceMap.get("id"));
                if (schemaContent != null) {
                    modelBook = DashboardModelUtil
                            .byteToSchemaModel(schemaContent);
                } else {
                    // No stored schema means the widget may have been removed in this session. The
                    // cache key built in clearInvalidReference is tried, and its outside
                    // references are read through the matching outerRefKey.
                    dashboardCache = new DashboardModelBookCache(
                            dsbId + referenceMap.getUid() + FILE_KEY_STR);
                    if (dashboardCache.exists()) {
                        modelBook = dashboardCache.toModelBook();
                        referenceMap.put("outerRefKey",dsbId + referenceMap.getUid() + OUTER_KEY_STR);
                        outsideRef = DashboardModelUtil.getOuterRefList(referenceMap);
                    }
                }
            }

            // Outside references have their names refreshed first and are then applied to the
            // model book, only when a book was found and the list is non-empty.
            if(null!=modelBook && null!=outsideRef && outsideRef.size()>0){
                this.getCommonDsbDesignDomain().fixOutSideRefName(outsideRef);
                modelBook.fixReferences(outsideRef);
            }

            return modelBook;
        } catch (PersistentModelParseException e) {
            // Both the parse exception and the too-modern exception from the core model are turned
            // into the dashboard package's parse exception, which has the same simple name and is
            // therefore written fully qualified.
            throw com.dornemex.abi.dashboard.exception.PersistentModelParseException
                    .createParseError(e);
        } catch (PersistentModelTooModernException e) {
            throw com.dornemex.abi.dashboard.exception.PersistentModelParseException
                    .createParseError(e);
        } catch (SQLException e) {
            throw new DashboardException(e);
        }
    }

    /**
     * 缓存看板Schema定义
     * 
     * @param referenceMap
     * @param modelBook
     * @throws ModelBookTemporaryStorageException
     * @throws NotSelectMapException
     */
    public void saveSchema(ReferenceMap referenceMap, ModelBook modelBook)
            throws ModelBookTemporaryStorageException, NotSelectMapException {
        // Delegates to the shared CommonDsbDesignDomain, which writes the cache that loadSchema
        // checks first under the map's fileKey.
        this.getCommonDsbDesignDomain().cacheSquareSchema(referenceMap, modelBook);
    }

    /**
     * 长期缓存看板Schema定义
     * 
     * @param referenceMap
     * @param modelBook
     * 
     * @throws ModelBookTemporaryStorageException
     */
    public void longerSaveSchema(ReferenceMap referenceMap, ModelBook modelBook)
            throws ModelBookTemporaryStorageException {
        
        // Same delegation as saveSchema, but through the shared domain's longer-lived cache
        // method.
        this.getCommonDsbDesignDomain().cacheLongerSchema(referenceMap, modelBook);
    }

    /**
     * 读取Schema内容
     * 
     * @param uid
     * @param dsbId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public byte[] loadShemaContent(String uid, String dsbId)
            throws AbstractIntegratedException, SQLException {
        return this.getDashboardDao().loadShemaContent(uid, dsbId);
    }

    /**
     * 尝试上锁
     * 
     * @param groupId
     *            组id
     * @param resourceId
     *            资源id
     * @return
     */
    public boolean tryAddResourceLock(String groupId, String resourceId) {
        // Builds a lock from groupId and reports only whether locking resourceId succeeded. No
        // lock object is kept, so closeResourceLock rebuilds one with the same arguments to
        // release it.
        IResourceLock resourceLock = ResourceLockFactory.createLock(groupId,
                groupId, true);
        ResourceLockResult lockResult = resourceLock.lock(resourceId);
        return lockResult.isSuccessed();
    }

    /**
     * 关闭解锁资源
     * 
     * @param groupId
     *            组id
     * @param resourceId
     *            资源id
     */
    public void closeResourceLock(String groupId, String resourceId) {
        // Uses the same createLock arguments as tryAddResourceLock so that unlock addresses the
        // lock taken there.
        IResourceLock resourceLock = ResourceLockFactory.createLock(groupId,
                groupId, true);
        resourceLock.unlock(resourceId);
    }
    
	/**
	 * Copies one widget's cached schema and outside references to new cache keys, so a duplicated
	 * widget starts from the source's current state. params must supply dsbId, uid, refToId,
	 * fileKey and outerRefKey for the source widget, and newRefMap supplies the target keys.
	 */
	public void copyOuterRefAndSchemaToCache(
			ReferenceMap newRefMap, Map<String, String> params)
			throws AbstractIntegratedException, SQLException, IOException,
			DashboardException {
		String dsbId = params.get("dsbId");
		ReferenceMap oriRefMap = new ReferenceMap();
		oriRefMap.setUid(params.get("uid"));
		oriRefMap.setRefToId(params.get("refToId"));
		oriRefMap.setFileKey(params.get("fileKey"));
		oriRefMap.put("outerRefKey",
				params.get("outerRefKey"));
		// 拷贝并缓存outerRef
		IUserSession qingSession = SessionUtil
				.getUserSessionImpl();
		// Outside references already cached in the user session for the source key are copied
		// as-is to the target key. Otherwise they are loaded from the database via the source's
		// reference row, and cached only when the list is non-empty.
		String outSideRef = qingSession.get(oriRefMap
				.get("outerRefKey"));
		if (null != outSideRef) {
			qingSession.set(newRefMap.get("outerRefKey"), outSideRef);
		} else {
			ReferenceMap ref = this.getDashboardDao().loadRef(dsbId,
					oriRefMap.getUid());
			List<OutsideReference> outsideRefList = this.getDashboardDao()
					.loadSchemaRef(ref.get("id"));
			if (outsideRefList.size() > 0) {
				DashboardModelUtil.cacheOuterRef(newRefMap, outsideRefList);
			}
		}
		// 拷贝并缓存modelBook
		ModelBook modelBook = this.loadSchema(oriRefMap, dsbId,null);
		byte[] schemaContent = XmlUtil.toByteArray(modelBook.toXml());
		DashboardModelBookCache dashboardCache = new DashboardModelBookCache(newRefMap.getFileKey());
		dashboardCache.setValue(schemaContent);
		dashboardCache.save();
	}
}
