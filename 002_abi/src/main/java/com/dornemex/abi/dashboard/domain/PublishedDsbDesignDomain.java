/*
 * Loads and saves the dashboard model of a published dashboard, and the report models that its
 * widgets reference. DAOs, one reference handler per reference type and the shared design domain
 * are each built on first use from the constructor's context, then kept in fields and reused for
 * the life of the instance. Loading reads the stored model and fills in any blank widget source
 * paths through the handlers before the references are attached. Saving runs in a transaction that
 * updates the modifier, the content and the published references, and deletes references that are
 * gone; the operation log is written after the transaction has ended. Report models come from a
 * local file cache keyed by file key when one exists, otherwise from the database, and copying a
 * reference duplicates its outer links and content under the new reference's keys.
 */
package com.dornemex.abi.dashboard.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.dashboard.cache.DashboardModelBookCache;
import com.dornemex.abi.dashboard.dao.DashboardSerializationUtil;
import com.dornemex.abi.dashboard.exception.DashboardEncryptedLicenseException;
import com.dornemex.abi.dashboard.exception.DashboardException;
import com.dornemex.abi.dashboard.exception.ModelBookTemporaryStorageException;
import com.dornemex.abi.dashboard.exception.NotSelectMapException;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.DashboardModelUtil;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.oplog.DashboardOpLogEnum;
import com.dornemex.abi.dashboard.reference.IPublishable;
import com.dornemex.abi.dashboard.reference.IRefHandler;
import com.dornemex.abi.dashboard.reference.impl.RefHandlerFactory;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.publish.PublishManageDomainFactory;
import com.dornemex.abi.publish.dao.DashboardPublishDao;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.domain.AbstractPublishManageDomain;
import com.dornemex.abi.publish.exception.PublishNotFoundException;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishVO;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.util.OpLogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 发布中中心大屏设计 Domain
 *
 */
public class PublishedDsbDesignDomain {
    /**
     * Every DAO and reference handler created by this class is built on this executor.
     */
    private IDBExecutor dbExecutor;
    private ITransactionManagement tx;
    private UserContext userContext;
    private IScheduleEngine scheduleEngine;
    private DashboardPublishDao dashboardPublishDao;
    /**
     * Null until getRefHandler first runs; afterwards it holds at most one handler for each
     * reference type.
     */
    private Map<RefTypeEnum, IRefHandler> refHandlerMap;
    private CommonDsbDesignDomain commonDsbDesignDomain;
    private PublishInfoDao publishInfoDao;
    private SchemaManageDao schemaManageDao;
    
    /**
     * Only stores context; nothing reaches the database until a DAO or handler is first requested.
     */
    public PublishedDsbDesignDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor, 
            IScheduleEngine scheduleEngine) {
        super();
        this.userContext = userContext;
        this.tx = tx;
        this.dbExecutor = dbExecutor;
        this.scheduleEngine = scheduleEngine;
    }

    /**
     * @return 获取发布大屏DAO
     */
    private DashboardPublishDao getDashboardPublishDao() {
        // Created on first call and then reused, so later calls share one DAO bound to dbExecutor.
        if (dashboardPublishDao == null) {
            dashboardPublishDao = new DashboardPublishDao(dbExecutor);
        }
        return dashboardPublishDao;
    }
    /**
     * @return 获取发布信息DAO
     */
    private PublishInfoDao getPublishInfoDao() {
        if (publishInfoDao == null) {
            publishInfoDao = new PublishInfoDao(dbExecutor);
        }
        return publishInfoDao;
    }
    
    /**
     * @return 仿真报表文件管理DAO
     */
    private SchemaManageDao getSchemaManageDao() {
        if (schemaManageDao == null) {
            schemaManageDao = new SchemaManageDao(dbExecutor);
        }
        return schemaManageDao;
    }
    
    /**
     * 获取引用处理器
     * @param refType 引用类型
     * @return 引用处理器
     */
    private IRefHandler getRefHandler(RefTypeEnum refType) {
        // Created lazily, keyed by the enum class, so lookups by any RefTypeEnum constant work.
        if (refHandlerMap == null) {
            refHandlerMap = new EnumMap<RefTypeEnum, IRefHandler>(RefTypeEnum.class);
        }
        IRefHandler refHandler = refHandlerMap.get(refType);
        // The factory runs only on a cache miss, so each reference type gets its handler built
        // once per instance.
        if (refHandler == null) {
            refHandler = RefHandlerFactory.createHandler(refType, dbExecutor, userContext, tx);
            refHandlerMap.put(refType, refHandler);
        }
        return refHandler;
    }
    
    /**
     * @return 中心大屏设计 Domain
     */
    private CommonDsbDesignDomain getCommonDsbDesignDomain() {
        if (commonDsbDesignDomain == null) {
            commonDsbDesignDomain = new CommonDsbDesignDomain(userContext, tx, dbExecutor, scheduleEngine);
        }
        return commonDsbDesignDomain;
    }
    
    /**
     * 加载发布的中心大屏模版
     * @param publishId 发布ID
     * @return 大屏模型对象
     * @throws DashboardException 大屏Exception
     * @throws AbstractIntegratedException 异常
     */
    public DashboardModel loadPublishedDsbModel(String publishId) throws DashboardException, 
    AbstractIntegratedException {
        try {
            DashboardModel dashboardModel = null;
            // A null stream means no content is stored for this publish ID; the method then
            // returns null without reading references.
            InputStream in = getDashboardPublishDao().loadDsbModelContentStream(publishId);
            if(in != null) {
                dashboardModel = DashboardSerializationUtil.toModel(in);
                List<ReferenceMap> refItems = getDashboardPublishDao().getRefListForEditDsb(publishId);
                for(int i = 0; i < refItems.size(); i++) {
                    ReferenceMap refItem = refItems.get(i);
                    String refType = refItem.getRefType();   //引用类型
                    // Entries that already carry a source path are kept; for the rest,
                    // RefTypeEnum.valueOf throws IllegalArgumentException on an unknown name, and
                    // this is not caught here.
                    if(StringUtils.isBlank((CharSequence) refItem.get("widgetSourcePath"))) {
                        IRefHandler refHandler = getRefHandler(RefTypeEnum.valueOf(refType));
                        //查询引用的完整路径
                        String widgetSourcePath  = refHandler.loadRefFullPath(refItem, userContext.getUserId());
                        // A null path leaves the entry without the key rather than storing null.
                        if(widgetSourcePath != null) {
                            refItem.put("widgetSourcePath", widgetSourcePath);
                        }
                    }
                }
                // The model receives the list after the missing paths have been filled in.
                dashboardModel.fixReferences(refItems);
            }
            return dashboardModel;
        } catch (SQLException e) {
            throw new DashboardException(e);
        } catch (EncryptedLicenseCheckException e) {
            throw new DashboardEncryptedLicenseException(e.getMessage(),e.getErrorCode());
        }
    }
    
    
    /**
     * 保存发布模板设计器
     * @param publishId 发布ID
     * @param dsbModel 模型
     * @throws AbstractException 抽象异常
     */
    public void savePublishedDsbModel(String publishId, DashboardModel dsbModel) throws AbstractException {
        // Picked before the transaction starts; this list drives both the updates and the survivor
        // set for cleanup.
        List<ReferenceMap> refItems = dsbModel.pickReferences();   //获取大屏模版里面的所有引用
        PublishPO publishPO;
        try {
            // Each catch below marks the transaction for rollback before rethrowing, and finally
            // always calls end, so a failure in any step undoes the modifier, content and
            // reference writes together.
            tx.beginRequired();
            publishPO = getPublishInfoDao().getPublishInfoByInfoId(publishId);
            // A missing publish record stops the save before anything is written.
            if (publishPO == null) {
                throw new PublishNotFoundException();
            }
            // Read before any update, so cleanup compares the new references against the state
            // before this save.
            List<ReferenceMap> oldRefItems = getDashboardPublishDao().getRefList(publishId);
            
            //更新发布模型修改人
            getPublishInfoDao().updatePublishSchemaModifier(publishId, userContext.getUserId());
            
            //保存大屏模型
            getDashboardPublishDao().updatePublishedDsbContent(publishId, dsbModel);
            
            //更新引用
            for(ReferenceMap refItem : refItems) {      
                IRefHandler refHandler = getRefHandler(RefTypeEnum.valueOf(refItem.getRefType()));
                // Handlers that are not IPublishable are skipped, so references of those types are
                // neither updated here nor deleted in cleanup.
                if(refHandler instanceof IPublishable) {
                    ((IPublishable) refHandler).updatePublishedRef(publishId, refItem);
                }
            }
            
            //删除多余的报表定义
            clearInvalidReference(publishId, refItems, oldRefItems);
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw new DashboardException(e);
        } catch (EncryptedLicenseCheckException e) {
            tx.markRollback();
            throw e;
        }catch (DashboardException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
        
        //记录日志
        try {
            // publishPO is non-null here, because a null record threw before the transaction
            // ended; any exception in this logging block is swallowed, so logging can never fail a
            // save whose transaction has already ended.
            int publishTargetType = publishPO.getPublishTargetType();
            AbstractPublishManageDomain publishManageDomain = PublishManageDomainFactory.getPublishManageDomain(
                    publishTargetType, userContext, tx, dbExecutor, null);
            // No domain for this target type means no log entry.
            if (publishManageDomain != null){
                PublishVO publishVO = publishManageDomain.getPublishVO(publishId);
                List<String> params = new ArrayList<String>(2);
                params.add(publishPO.getName());
                params.add(publishVO.getPathText());
                // Target types 1, 2 and 5 each choose their own log description; any other value,
                // for example 3, falls through to the default description.
                switch (publishTargetType) {
                    case 1:
                        OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT, 
                                DashboardOpLogEnum.EditAnalysisCenterPublishRecordDir.getOpDesc(), params));
                        break;
                    case 2:
                        OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT, 
                                DashboardOpLogEnum.EditLappPublishRecordDir.getOpDesc(), params));
                        break;
                    case 5:
                        OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT, 
                                DashboardOpLogEnum.EditCardPublishRecordDir.getOpDesc(), params));
                        break;
                    default:
                        OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT,
                                DashboardOpLogEnum.EditAppMenuPublishRecordDir.getOpDesc(), params));
                }
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * 删除多余的定义
     * @param publishId 发布ID
     * @param refItems 引用相
     * @param oldRefItems 原来引用相
     * @throws AbstractIntegratedException 抽象异常
     * @throws SQLException SQL异常
     */
    private void clearInvalidReference(String publishId, List<ReferenceMap> refItems, 
            List<ReferenceMap> oldRefItems) throws AbstractIntegratedException, SQLException {
        // An old reference is deleted only when no new reference has the same uid; with old uids
        // {a, b} and new uids {a, c}, only b is deleted, since c was already handled by the save
        // loop.
        for(int i = 0; i < oldRefItems.size(); i++) {
            boolean isDelete = true;
            ReferenceMap oldRefItem = oldRefItems.get(i);
            for(int j = 0; j < refItems.size(); j++) {
                String uid = refItems.get(j).getUid();
                if(uid.equals(oldRefItem.getUid())) {
                    isDelete = false;
                    break;
                }
            }
            
            //删除多余的定义
            if(isDelete) {
                // Deletion gets both the old uid and the old refToId, through the handler for the
                // old entry's type.
                RefTypeEnum refType = RefTypeEnum.valueOf(oldRefItem.getRefType());
                IRefHandler refHandler = getRefHandler(refType);
                if(refHandler instanceof IPublishable) {
                    ((IPublishable) refHandler).deletePublishedRef(publishId, 
                            oldRefItem.getUid(), oldRefItem.getRefToId());
                }
            }
        }
    }
    
    /**
     * 加载仿真报表
     * @param publishId 发布ID
     * @param referenceMap 引用相
     * @param editSchema 编辑报表
     * @return 返回报表模型
     * @throws AbstractIntegratedException 抽象异常
     * @throws DashboardException 中心大屏异常
     */
    public ModelBook loadSchema(String publishId, ReferenceMap referenceMap, String editSchema) 
            throws AbstractIntegratedException,DashboardException {
        // fileKey names the local cache entry, and uid identifies the stored reference content.
        String uid = referenceMap.getUid();
        String fileKey = referenceMap.getFileKey();
        DashboardModelBookCache dashboardCache = new DashboardModelBookCache(fileKey);
        
        ModelBook modelBook = null;
        List<OutsideReference> outsideRef = null;
        try {
            //有本地缓存则直接获取， 否则从数据库获取
            if (dashboardCache.exists()) {
                modelBook = dashboardCache.toModelBook();
                outsideRef = DashboardModelUtil.getOuterRefList(referenceMap);
            } else {
                byte[] schemaContent = getDashboardPublishDao().loadRefContent(publishId, uid);
                // Without an id, the primary key is looked up and written into the caller's map,
                // so later calls with the same map skip this lookup.
                if(referenceMap.get("id") == null) {
                    String fid = getDashboardPublishDao().getRefPK(publishId, uid);
                    referenceMap.put("id", fid);
                }
                
                // Outer links are loaded by id even when no schema content is stored.
                outsideRef = getDashboardPublishDao().loadSchemaRef(referenceMap.get("id"));
                if(schemaContent != null) {
                    modelBook = DashboardModelUtil.byteToSchemaModel(schemaContent);
                    //编辑状态则更新本地缓存
                    if("1".equals(editSchema)) {
                        dashboardCache.setValue(schemaContent);
                        try {
                            dashboardCache.save();
                            if(outsideRef != null) {
                                DashboardModelUtil.cacheOuterRef(referenceMap, outsideRef);  
                            }
                        } catch (IOException e) {
                            throw new ModelBookTemporaryStorageException(e);
                        }
                    } 
                }
            }
            // Links are applied only when a model exists and at least one link was found, and
            // their names are refreshed through the shared design domain first.
            if(modelBook != null && outsideRef != null && outsideRef.size() > 0) {
                getCommonDsbDesignDomain().fixOutSideRefName(outsideRef);
                modelBook.fixReferences(outsideRef);
            }
            return modelBook;
        } catch (PersistentModelParseException e) {
            throw com.dornemex.abi.dashboard.exception.PersistentModelParseException.
                createParseError(e);
        } catch (PersistentModelTooModernException e) {
            throw com.dornemex.abi.dashboard.exception.PersistentModelParseException.
                createParseError(e);
        } catch(SQLException e) {
            throw new DashboardException(e);
        }
    }
    
    /**
     * 保存仿真报表
     * @param referenceMap 引用信息
     * @param modelBook 仿真报表模型
     * @throws ModelBookTemporaryStorageException 仿真报表存储临时目录异常
     */
    public void saveSchema(ReferenceMap referenceMap, ModelBook modelBook)
            throws ModelBookTemporaryStorageException, NotSelectMapException {
        // Only caches the square report through the shared design domain; no database write
        // happens here.
        getCommonDsbDesignDomain().cacheSquareSchema(referenceMap, modelBook);
    }
    
    /**
     * 保存长图报表
     * @param referenceMap 引用信息
     * @param modelBook 仿真报表模型
     * @throws ModelBookTemporaryStorageException 仿真报表存储临时目录异常
     */
    public void longerSaveSchema(ReferenceMap referenceMap, ModelBook modelBook)
            throws ModelBookTemporaryStorageException {
        // Same delegation as saveSchema, but for the long-image report cache.
        getCommonDsbDesignDomain().cacheLongerSchema(referenceMap, modelBook);
    }
    
    /**
     * 将拷贝出来的报表外联与报表内容保存到一个本地缓存
     * @param newRefMap 新引用相
     * @param params 参数 
     * @throws AbstractIntegratedException 抽象异常
     * @throws SQLException SQL异常
     * @throws IOException IO异常
     * @throws DashboardException 中心大屏异常
     */
    public void copyOuterRefAndSchemaToCache(ReferenceMap newRefMap,
            Map<String, String> params) throws AbstractIntegratedException, 
            SQLException, IOException, DashboardException {
        // params describes the source reference; the keys read are dsbId, uid, refToId, fileKey
        // and outerRefKey.
        String publishId = params.get("dsbId");

        // Rebuilt source reference; later code reads only its uid, fileKey and outerRefKey.
        ReferenceMap oriRefMap = new ReferenceMap();
        oriRefMap.setUid(params.get("uid"));
        oriRefMap.setRefToId(params.get("refToId"));
        oriRefMap.setFileKey(params.get("fileKey"));
        oriRefMap.put("outerRefKey", params.get("outerRefKey"));
        
        //复制粘贴的情况下, 要对外联进行拷贝
        IUserSession qingSession = SessionUtil.getUserSessionImpl();
        // The session is checked first under the source's outerRefKey; a hit is copied to the new
        // reference's outerRefKey without touching the database.
        String outSideRef = qingSession.get(oriRefMap.get("outerRefKey"));
        if (null != outSideRef) {
            // session里面有外联, 直接放到新引用的key下
            qingSession.set(newRefMap.get("outerRefKey"), outSideRef);
        }else{
            // session里面没有,从数据库取
            ReferenceMap ref = getDashboardPublishDao().getRefMapForEditDsb(publishId,
                    oriRefMap.getUid(), true);
            if (ref == null)
                ref = getDashboardPublishDao().getRefMapForEditDsb(publishId,
                        oriRefMap.getUid(), false);
           
            if (ref != null) {
                List<OutsideReference> outsideRefList = getDashboardPublishDao()
                        .loadSchemaRefOfUser(ref.get("id"));
                // User-specific outer links are preferred; if none exist, the general links for
                // the same id are used, and only a non-empty result is cached for the new
                // reference.
                if (outsideRefList.size() == 0)
                    outsideRefList = getDashboardPublishDao().loadSchemaRef(ref.get("id"));
                if (outsideRefList.size() > 0) {
                    DashboardModelUtil.cacheOuterRef(newRefMap, outsideRefList);
                }
            }
        }
        // A null editSchema keeps this load from writing the source's cache; if neither the cache
        // nor stored content exists, modelBook is null and the next line throws
        // NullPointerException.
        ModelBook modelBook = loadSchema(publishId, oriRefMap, null);
        
        // The source model is serialized again and saved under the new fileKey, giving the copy
        // its own cache entry; an IOException from save propagates to the caller.
        byte[] schemaContent = XmlUtil.toByteArray(modelBook.toXml());
        DashboardModelBookCache dashboardCache = new DashboardModelBookCache(newRefMap.getFileKey());
        dashboardCache.setValue(schemaContent);
        dashboardCache.save();    
    }
}
