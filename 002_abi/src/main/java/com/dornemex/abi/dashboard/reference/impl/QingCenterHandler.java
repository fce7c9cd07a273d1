/*
 * Routes reference, publish, export/import, data-preparation and timed-push operations for
 * qingcenter references to cached QingRefHandler delegates, and answers full-path and preset
 * lookups itself from the publish record. Most delegating methods first resolve a real reference
 * type with one of the two getRealRefType overloads, which only query the model-book cache or the
 * publish-info table when this handler was built for qingcenter. That type is then the key into
 * refHandlerMap. Each delegate copies this handler's executor, user context and transaction when
 * it is first created, so those must be set before the first delegating call.
 */
package com.dornemex.abi.dashboard.reference.impl;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.ISwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.dashboard.cache.DashboardModelBookCache;
import com.dornemex.abi.dashboard.exception.DashboardException;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.reference.AbstractRefHandler;
import com.dornemex.abi.dashboard.reference.IExImportPublishable;
import com.dornemex.abi.dashboard.reference.IExImportable;
import com.dornemex.abi.dashboard.reference.IPrepareDataable;
import com.dornemex.abi.dashboard.reference.IPublishable;
import com.dornemex.abi.dashboard.reference.ITimingPushable;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.imagelibrary.exception.ImglibException;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.model.po.IDashboardExportFilePathGetter;
import com.dornemex.abi.manage.imexport.model.po.dashboard.ExportDsbSchemaProperty;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardPublishImportModel;
import com.dornemex.abi.preparedata.cache.ProgressModel;
import com.dornemex.abi.preparedata.exception.PrepareDataException;
import com.dornemex.abi.preparedata.handler.AbstractPrepareDataHandler;
import com.dornemex.abi.preparedata.preparedatacontext.IPrepareDataContext;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.target.analysiscenter.dao.AnalysisCenterDAO;
import com.dornemex.abi.publish.target.analysiscenter.handler.AnalysisCenterSwitchPathAndIdHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

/**
 * 轻报表中心以及轻云报表服务器数据引用处理器
 */
class QingCenterHandler extends AbstractRefHandler implements IExImportable,
        IPublishable, IExImportPublishable, ITimingPushable, IPrepareDataable {

	/**
	 * Created lazily by getAnalysisCenterDAO from the current userContext and dbExecutor; only
	 * loadRefFullPath uses it.
	 */
	private AnalysisCenterDAO analysisCenterDAO;
    /**
     * Created lazily by getPublishInfoDao and used by both getRealRefType overloads to test
     * whether a publish record exists for a refToId.
     */
    private PublishInfoDao publishInfoDao;
		
	/**
	 * Created lazily by getSwitchPathAndIdHandler, which is its only access path.
	 */
	private ISwitchPathAndIdHandler switchPathAndIdHandler;
    /**
     * Returned by getSchemaCacheSuffix.
     */
    private final static String SCHEMA_CACHE_SUFFIX = "_qingcenter";
    private CommonPublishDomain commonPublishDomain;
    /**
     * Holds one delegate per resolved reference type. Entries are created on demand by
     * getRefHandler and are never removed.
     */
    private Map<RefTypeEnum, AbstractRefHandler> refHandlerMap = new HashMap<RefTypeEnum, AbstractRefHandler>(3);

    public QingCenterHandler(RefTypeEnum refType) {
        this.setRefType(refType);
    }

    /**
     * Reads userContext and dbExecutor only on first use, so later changes to them do not reach
     * the cached DAO.
     */
    private AnalysisCenterDAO getAnalysisCenterDAO(){
    	if (analysisCenterDAO == null) {
    		analysisCenterDAO = new AnalysisCenterDAO(userContext, dbExecutor);
    	}
    	return analysisCenterDAO;
    }
    
    protected String getSchemaCacheSuffix() {
        return SCHEMA_CACHE_SUFFIX;
    }
	
    private PublishInfoDao getPublishInfoDao() {
        if (publishInfoDao == null) {
        	publishInfoDao = new PublishInfoDao(dbExecutor);
        }
        return publishInfoDao;
    }
    
    /**
     * Returns the cached delegate for refType, creating it on the first request for that key.
     * Because qingcenter callers are often remapped to the qingcenter_qing key, those callers
     * share one instance.
     */
    private AbstractRefHandler getRefHandler(RefTypeEnum refType) {
    	if(refHandlerMap.get(refType) == null) {
    		// The delegate is always constructed with qingcenter_qing, whatever key it is stored
    		// under, so every entry in the map is a QingRefHandler of that type.
    		AbstractRefHandler refHandler = new QingRefHandler(RefTypeEnum.qingcenter_qing);
    		// These values are copied once, so a delegate keeps the executor, context and
    		// transaction that were current when it was created.
    		refHandler.setDBExecutor(dbExecutor);
    		refHandler.setUserContext(userContext);
    		refHandler.setTx(tx);
    		refHandlerMap.put(refType, refHandler);
    	}
    	return refHandlerMap.get(refType);
    }
	
    /**
     * Built lazily from userContext, tx and dbExecutor; loadRefFullPath and isRefPreset use it to
     * load publish records.
     */
    protected CommonPublishDomain getCommonPublishDomain() {
        if (commonPublishDomain == null) {
            commonPublishDomain = new CommonPublishDomain(userContext, tx, dbExecutor);
        }
        return commonPublishDomain;
    }
    
    @Override
    public ISwitchPathAndIdHandler getSwitchPathAndIdHandler() {
        if (switchPathAndIdHandler == null) {
        	switchPathAndIdHandler = new AnalysisCenterSwitchPathAndIdHandler(userContext, tx, dbExecutor);
        }
        return switchPathAndIdHandler;
    }
    
    @Override
    public void saveOrUpdateReference(String dsbId, ReferenceMap refMap)
            throws DashboardException, AbstractIntegratedException,
            SQLException {
    	RefTypeEnum refType = getRealRefType(refMap);
    	// An unresolved qingcenter type is redirected to the qingcenter_qing key, so it shares
    	// that delegate instead of creating a separate entry.
    	if(refType == RefTypeEnum.qingcenter) {
    		getRefHandler(RefTypeEnum.qingcenter_qing).saveOrUpdateReference(dsbId, refMap);
    	} else {
    		getRefHandler(refType).saveOrUpdateReference(dsbId, refMap);
    	}
    }

    @Override
    public void copyReference(String fromDsbId, String toDsbId,
            ReferenceMap refMap, List<AbstractThemeManageDomain.IFileRollback> rollbackCollector)
            throws AbstractIntegratedException, SQLException {
    	// The resolved type is used as the key without the qingcenter redirect, so an unresolved
    	// qingcenter type gets its own cached delegate.
    	getRefHandler(getRealRefType(refMap)).copyReference(fromDsbId, toDsbId, refMap, rollbackCollector);
    }

    @Override
    public void copyExecutionReference(String fromDsbId, String toDsbId,
            ReferenceMap refMap, List<AbstractThemeManageDomain.IFileRollback> rollbackCollector,
            int type) throws AbstractIntegratedException, SQLException,
            PersistentModelParseException, PersistentModelTooModernException {
    	getRefHandler(getRealRefType(refMap)).copyExecutionReference(fromDsbId, toDsbId, refMap, rollbackCollector, type);
    }

    @Override
    public void deleteReference(String dsbId, ReferenceMap refMap)
            throws AbstractIntegratedException, SQLException {
    	RefTypeEnum refType = getRealRefType(refMap);
    	if(refType == RefTypeEnum.qingcenter) {
    		getRefHandler(RefTypeEnum.qingcenter_qing).deleteReference(dsbId, refMap);
    	} else {
    		getRefHandler(refType).deleteReference(dsbId, refMap);
    	}
    }
	
    /**
     * @see com.dornemex.abi.dashboard.reference.AbstractRefHandler#loadRefFullPath(com.dornemex.abi.dashboard.model.ReferenceMap, String)
     */
    @Override
    public String loadRefFullPath(ReferenceMap refItem, String userId) throws AbstractIntegratedException, SQLException {
        // Builds "<folder name>/<publish name>" from the publish record. For example, a record
        // with name "Q1" whose path resolves to "Sales" gives "Sales/Q1". It returns null when no
        // record exists for refToId.
        String refToId = refItem.getRefToId();
        String fullPath = null;
        PublishPO publishPO = getCommonPublishDomain().loadPublishInfo(refToId);
        if (publishPO != null) {
        	String publishName = publishPO.getName();
        	String fId = publishPO.getPath();
        	fullPath = getAnalysisCenterDAO().findPublishNameByPath(fId) + "/" + publishName;
        }
        return fullPath;
    }

    /**
     * @see com.dornemex.abi.dashboard.reference.AbstractRefHandler#isRefPreset(String)
     */
    @Override
    public boolean isRefPreset(String refToId) throws AbstractIntegratedException, SQLException {
        // Reports false when there is no publish record for refToId, instead of failing.
        PublishPO publishPO = getCommonPublishDomain().loadPublishInfo(refToId);
        if (publishPO != null) {
        	return publishPO.isPreset();
        }
        return false;
    }

    public ReferenceMap createRefMap(String refToId) throws AbstractException {
    	// Resolves the type from the id alone, so the ReferenceMap the delegate builds is not
    	// affected by the side effects of the ReferenceMap overload.
    	return getRefHandler(getRealRefType(refToId)).createRefMap(refToId);
    }

    public void addRefContent(Map<String, String> params,
            Map<String, Object> result) throws AbstractException {
    	// If params has no "refToId" entry, the id is null, and getRealRefType skips the lookup
    	// and falls back to this handler's own refType.
    	String refToId = params.get("refToId");
    	getRefHandler(getRealRefType(refToId)).addRefContent(params, result);
    }

    @Override
    public void createPublishedCarryDataDataSource(String tag,
            PublishPO publishPO, ReferenceMap referenceMap)
            throws PrepareDataException, ModelParseException,
            AbstractIntegratedException, SQLException, IOException {
    	// The delegate is keyed by the type resolved from referenceMap, which may also rewrite
    	// that map's stored type.
    	getRefHandler(getRealRefType(referenceMap)).createPublishedCarryDataDataSource(tag, publishPO, referenceMap);
    }

    public void exportPublishedRefContent(String publishId, String folderPath,
            ReferenceMap refMap,
            IDashboardExportFilePathGetter dashboardExportFilePathGetter,
            ZipOutputStream zos) throws IOException, SQLException,
            ImglibException, AbstractIntegratedException {
    	((IExImportPublishable) getRefHandler(getRealRefType(refMap))).exportPublishedRefContent(publishId, folderPath, refMap, dashboardExportFilePathGetter, zos);
    }

    @Override
    public List<ReferenceMap> importPublishedRefContent(String publishId,
            DashboardImportModel dsbImportModel,
            DashboardPublishImportModel dashboardPublishImportModel,
            List<IFile> successImportFile) throws ImportThemeException,
            AbstractIntegratedException {
        // There is no ReferenceMap or id here, so the delegate is keyed by this handler's own
        // refType without resolution. The same applies to both separateImportModel overloads,
        // importRefContent and getDataPrepareHandler.
        List<ReferenceMap> refMapList = ((IExImportPublishable) getRefHandler(refType)).
        									importPublishedRefContent(publishId, dsbImportModel, dashboardPublishImportModel, successImportFile);
        return refMapList;
    }

    public void separateImportModel(
            DashboardPublishImportModel dsbPublishImportModel,
            ExportDsbSchemaProperty dsbSchemaProperty, String schemaFileKey) {
    	((IExImportPublishable) getRefHandler(refType)).separateImportModel(dsbPublishImportModel, dsbSchemaProperty, schemaFileKey);
    }

    public void exportRefContent(String dsbId, String dsbFolderPath,
            boolean isPreset, ReferenceMap referenceMap, ZipOutputStream zos)
            throws IOException, AbstractIntegratedException, SQLException,
            ImglibException {
    	((IExImportable) getRefHandler(getRealRefType(referenceMap))).exportRefContent(dsbId, dsbFolderPath, isPreset, referenceMap, zos);
    }

    public void importRefContent(String dsbId,
            DashboardImportModel dsbImportModel, List<IFile> successImportFile)
            throws PersistentModelParseException,
            PersistentModelTooModernException, AbstractIntegratedException,
            SQLException, ImglibException, IOException {
    	((IExImportable) getRefHandler(refType)).importRefContent(dsbId, dsbImportModel, successImportFile);
    }

    public void separateImportModel(DashboardImportModel dsbImportModel,
            ExportDsbSchemaProperty dsbSchemaProperty, String schemaFileKey) {
    	((IExImportable) getRefHandler(refType)).separateImportModel(dsbImportModel, dsbSchemaProperty, schemaFileKey);
    }

    public String getPrepareDataTag(String tag, String refToId)
            throws AbstractIntegratedException, SQLException {
        // The type is resolved from refToId alone, which yields qingcenter_qing when a publish
        // record for it exists.
        return ((IPrepareDataable) getRefHandler(getRealRefType(refToId))).getPrepareDataTag(tag, refToId);
    }

    public IPrepareDataContext getDataPrepareContext(String tag,
            String refToId, boolean isStartBySchedule,
            boolean isFirstFromCache, ProgressModel progressModel) {
        return  ((IPrepareDataable) getRefHandler(getRealRefType(refToId))).getDataPrepareContext(tag, 
        		refToId, isStartBySchedule, isFirstFromCache, progressModel);
    }

    public AbstractPrepareDataHandler getDataPrepareHandler(
            IPrepareDataContext prepareDataContext) {
    	// Keyed directly by this handler's own refType, because only the prepared context is
    	// available.
    	return ((IPrepareDataable) getRefHandler(refType)).getDataPrepareHandler(prepareDataContext);
    }

    public void savePublishReference(String dsbId, String publishId,
            ReferenceMap refMap, ModelBook modelBook)
            throws PersistentModelParseException,
            PersistentModelTooModernException, SQLException,
            AbstractIntegratedException {
    	((IPublishable) getRefHandler(getRealRefType(refMap))).savePublishReference(dsbId, publishId, refMap, modelBook);
    }

    public void deletePublishContent(String publishId)
            throws AbstractIntegratedException, SQLException {
    	// Resolves the type from the publish id through the String overload. A qingcenter result
    	// is then sent to the qingcenter_qing delegate.
    	RefTypeEnum refType = getRealRefType(publishId);
    	if(refType == RefTypeEnum.qingcenter) {
    		((IPublishable) getRefHandler(RefTypeEnum.qingcenter_qing)).deletePublishContent(publishId);
    	} else {
    		((IPublishable) getRefHandler(refType)).deletePublishContent(publishId);
    	}
    }

    public void updatePublishedRef(String publishId, ReferenceMap refMap)
            throws AbstractIntegratedException, SQLException,
            DashboardException {
    	RefTypeEnum refType = getRealRefType(refMap);
    	if(refType == RefTypeEnum.qingcenter) {
    		((IPublishable) getRefHandler(RefTypeEnum.qingcenter_qing)).updatePublishedRef(publishId, refMap);
    	} else {
    		((IPublishable) getRefHandler(refType)).updatePublishedRef(publishId, refMap);
    	}
    }

    public void deletePublishedRef(String publishId, String refUid,
            String refToId) throws AbstractIntegratedException, SQLException {
    	// Resolves the type from refToId rather than from publishId, unlike deletePublishContent.
    	RefTypeEnum refType = getRealRefType(refToId);
    	if(refType == RefTypeEnum.qingcenter) {
    		((IPublishable) getRefHandler(RefTypeEnum.qingcenter_qing)).deletePublishedRef(publishId, refUid, refToId);
    	}else {
    		((IPublishable) getRefHandler(refType)).deletePublishedRef(publishId, refUid, refToId);
    	}
    }

    /**
     * The resolved type is used without the qingcenter redirect, unlike the update and delete
     * variants below.
     */
    public void saveTimingPushReference(String dashboardUniqueId,
            String sourceId, int sourceType, ReferenceMap refItem)
            throws AbstractIntegratedException, SQLException,
            PersistentModelParseException, PersistentModelTooModernException {
        ((ITimingPushable) getRefHandler(getRealRefType(refItem)))
        		.saveTimingPushReference(dashboardUniqueId, sourceId, sourceType, refItem);
    }

    public void updateTimingPushReference(String sourceId, int sourceType,
            ReferenceMap refItem) throws AbstractIntegratedException,
            SQLException, com.dornemex.abi.dashboard.exception.PersistentModelParseException {
    	// The qingcenter redirect keeps updates on the same delegate as the qingcenter_qing key.
    	RefTypeEnum refType = getRealRefType(refItem);
    	if(refType == RefTypeEnum.qingcenter) {
    		((ITimingPushable) getRefHandler(RefTypeEnum.qingcenter_qing)).updateTimingPushReference(sourceId, sourceType, refItem);
    	} else {
    		((ITimingPushable) getRefHandler(refType)).updateTimingPushReference(sourceId, sourceType, refItem);
    	}
    }

    public void deleteTimingPushReference(String sourceId,
            ReferenceMap refMap, int sourceType)
            throws AbstractIntegratedException, SQLException {
    	RefTypeEnum refType = getRealRefType(refMap);
    	if(refType == RefTypeEnum.qingcenter) {
    		((ITimingPushable) getRefHandler(RefTypeEnum.qingcenter_qing)).deleteTimingPushReference(sourceId, refMap, sourceType);
    	} else {
    		((ITimingPushable) getRefHandler(refType)).deleteTimingPushReference(sourceId, refMap, sourceType);
    	}
    }

	
    /**
     * Resolves the type for one reference and writes qingcenter_qing into referenceMap when the
     * reference is found in the model-book cache or has a publish record. Callers therefore see
     * the map mutated as a side effect. Handlers built for any other type return their own refType
     * unchanged.
     */
    private RefTypeEnum getRealRefType(ReferenceMap referenceMap) {
    	if(refType == RefTypeEnum.qingcenter) {
    		try{
    			// 查看缓存，获取真实的类型，如果没有找到缓存再查库
    			DashboardModelBookCache dashboardCache = new DashboardModelBookCache(referenceMap.getFileKey());
    			// A cache entry for the map's file key is taken as proof of qingcenter_qing
    			// without a database query.
    			if (dashboardCache.exists()) {
    				referenceMap.setRefType(RefTypeEnum.qingcenter_qing.toPersistance());
    			} else {
    				// The database is only queried when the cache has no entry and a refToId is
    				// present.
    				if(null != referenceMap.getRefToId() && null != getPublishInfoDao()) {
            			PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(referenceMap.getRefToId());
            			if (publishPO != null) {
            				referenceMap.setRefType(RefTypeEnum.qingcenter_qing.toPersistance());
            			}
            		}
    			}
    			
    			// If neither check matched, this returns whatever type the map already carried,
    			// which may still be qingcenter.
    			return RefTypeEnum.fromPersistance(referenceMap.getRefType());
    		} catch(Exception e) {
    			// Any failure in the cache or DAO calls is swallowed, and the map's current stored
    			// type is returned.
    			return RefTypeEnum.fromPersistance(referenceMap.getRefType());
    		}
    	}
    	return refType;
    }
    
    /**
     * Unlike the ReferenceMap overload, this only consults the publish-info table, never the
     * cache, and it mutates nothing.
     */
    private RefTypeEnum getRealRefType(String refToId) {
    	if(refType == RefTypeEnum.qingcenter) {
    		try{
    			// A null id skips the lookup and falls through to this handler's own refType.
    			if(null != refToId && null != getPublishInfoDao()) {
            		PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(refToId);
            		if (publishPO != null) {
            			return RefTypeEnum.qingcenter_qing;
            		}
            	}
    			// No publish record means the handler's own type, qingcenter, is returned
    			// unchanged.
    			return refType;
    		} catch(Exception e) {
    			// Lookup failures are swallowed and produce this handler's own refType.
    			return refType;
    		}
    	}
    	return refType;
    }
    
}
