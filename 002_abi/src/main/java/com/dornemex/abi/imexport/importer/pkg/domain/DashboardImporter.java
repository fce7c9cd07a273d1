/*
 * Imports the dashboards of an uploaded package into a space, one export entry per call, by
 * matching package dashboard objects against the entry's theme id. For each match, doImport finds
 * or creates the theme group and saves the theme. On a name conflict it defers the entry,
 * overwrites the existing theme or renames the new one. It then rewrites every widget reference
 * and outside reference to ids that exist in the target space and saves the dashboard model with
 * those references. Finally it hands the dashboard to the publish importer. Old-to-new ids and
 * group names are shared through the importIds map from ImportParamModel, so earlier imports
 * resolve later references.
 */
package com.dornemex.abi.imexport.importer.pkg.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.ref.ISwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.PathModel;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.dashboard.cache.DashboardModelBookCache;
import com.dornemex.abi.dashboard.dao.DashboardDao;
import com.dornemex.abi.dashboard.domain.DashboardDesignDomain;
import com.dornemex.abi.dashboard.model.DashboardModelUtil;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.reference.IRefHandler;
import com.dornemex.abi.dashboard.reference.impl.RefHandlerFactory;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.imagelibrary.exception.ImageFileSizeLimitException;
import com.dornemex.abi.imexport.importer.exception.ImportDashboardException;
import com.dornemex.abi.imexport.importer.exception.ImportDashboardPublishException;
import com.dornemex.abi.imexport.importer.pkg.model.ImportParamModel;
import com.dornemex.abi.imexport.importer.pkg.publish.DashboardPublishImporter;
import com.dornemex.abi.imexport.importer.pkg.source.CodeImporter;
import com.dornemex.abi.imexport.importer.pkg.source.MapImporter;
import com.dornemex.abi.imexport.importer.pkg.source.PictureImporter;
import com.dornemex.abi.imexport.model.PackageMeta;
import com.dornemex.abi.imexport.model.dashboard.DashboardObject;
import com.dornemex.abi.imexport.model.dashboard.DsbRefObject;
import com.dornemex.abi.imexport.model.publish.dashboard.DsbPublishObject;
import com.dornemex.abi.imexport.oplog.ImexportOpLogEnum;
import com.dornemex.abi.imexport.util.ImExportUtil;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.IThemeGroupDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.dao.impl.ThemeGroupDaoImpl;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.manage.domain.impl.ThemeMangeDomainFactory;
import com.dornemex.abi.manage.exception.ThemeGroupDuplicateNameException;
import com.dornemex.abi.manage.exception.ThemeManagementException;
import com.dornemex.abi.manage.exception.ThemeNameDuplicateException;
import com.dornemex.abi.manage.imexport.model.vo.ExportThemeVO;
import com.dornemex.abi.manage.model.ThemeGroupPO;
import com.dornemex.abi.manage.model.ThemeGroupVO;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.map.domain.MapManageDomain;
import com.dornemex.abi.map.exception.MapException;
import com.dornemex.abi.map.imexport.model.ExportMapModel;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.BoxUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.OpLogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Import Dashboard model from pkg file
 */
public class DashboardImporter {
    /**
     * Passed as the last argument of ImExportUtil.cacheDashboardWidgetID when widget reference
     * paths are cached for the new dashboard.
     */
    private static final String CACHED_DSBID_SUFFIX = "dsb";
    /**
     * The user context, transaction and executor must be set before doImport, because each lazily
     * built helper below copies them only when it is first created.
     */
    private UserContext userContext;
    private ITransactionManagement tx;
    private IDBExecutor dbExecutor;
    private IThemeGroupDao iThemeGroupDao;
    private IThemeDao iThemeDao;
    private DashboardDesignDomain dashboardDesignDomain;
    private MapImporter mapImporter;
    private CodeImporter codeImporter;
    private PictureImporter pictureImporter;
    private DashboardDao dashboardDao;
    private DashboardPublishImporter DashboardPublishImporter;
    /**
     * One reference handler per reference type, created on first request and reused for the rest
     * of this importer's life.
     */
    private Map<RefTypeEnum, IRefHandler> refHandlerMap;
    /**
     * Theme manage domains keyed by theme type string; doImport only asks for type "1".
     */
    private Map<String, AbstractThemeManageDomain> themeManageDomainMap;
    private IScheduleEngine scheduleEngine;
    private MapManageDomain mapManageDomain;

    /**
     * Handed to the publish importer only when that importer is first built, so
     * registerPublishInfoCollector must run before doImport reaches the publish step.
     */
    private ImportPKGDomain.IPublishInfoCollector publishInfoCollector;

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    /**
     * Each private getter follows the same pattern: it builds its helper on first call from the
     * fields current at that moment and returns the same instance afterwards.
     */
    private DashboardDao getDashboardDao() {
        if (dashboardDao == null) {
            dashboardDao = new DashboardDao(dbExecutor);
        }
        return dashboardDao;
    }

    private IThemeGroupDao getThemeGroupDao() {
        if (iThemeGroupDao == null) {
            iThemeGroupDao = new ThemeGroupDaoImpl(dbExecutor);
        }
        return iThemeGroupDao;
    }

    private IThemeDao getThemeDao() {
        if (iThemeDao == null) {
            iThemeDao = new ThemeDaoImpl(dbExecutor);
        }
        return iThemeDao;
    }

    private DashboardDesignDomain getDashboardDesignDomain() {
        if (dashboardDesignDomain == null) {
            // The last constructor argument is passed as null.
            dashboardDesignDomain = new DashboardDesignDomain(userContext, tx, dbExecutor, null);
        }
        return dashboardDesignDomain;
    }


    private MapImporter getMapImporter() {
        if (mapImporter == null) {
            mapImporter = new MapImporter();
            mapImporter.setDBExecutor(dbExecutor);
            mapImporter.setUserContext(userContext);
            mapImporter.setTx(tx);
        }
        return mapImporter;
    }

    private CodeImporter getCodeImporter() {
        if (codeImporter == null) {
            codeImporter = new CodeImporter(userContext, dbExecutor, tx);
        }
        return codeImporter;
    }

    private PictureImporter getPictureImporter() {
        if (pictureImporter == null) {
            pictureImporter = new PictureImporter();
            pictureImporter.setDBExecutor(dbExecutor);
            pictureImporter.setUserContext(userContext);
            pictureImporter.setTx(tx);
        }
        return pictureImporter;
    }

    /**
     * Besides the shared context, this helper receives the registered publish info collector; a
     * collector registered after this first call never reaches it.
     */
    private DashboardPublishImporter getDashboardPublishImporter() {
        if (DashboardPublishImporter == null) {
            DashboardPublishImporter = new DashboardPublishImporter();
            DashboardPublishImporter.setDBExecutor(dbExecutor);
            DashboardPublishImporter.setUserContext(userContext);
            DashboardPublishImporter.setTx(tx);
            DashboardPublishImporter.registerPublishInfoCollector(publishInfoCollector);
        }
        return DashboardPublishImporter;
    }

    private MapManageDomain getMapManageDomain() {
        if (mapManageDomain == null) {
            mapManageDomain = new MapManageDomain();
            mapManageDomain.setDBExecutor(dbExecutor);
            mapManageDomain.setUserContext(userContext);
            mapManageDomain.setTx(tx);
        }
        return mapManageDomain;
    }

    /**
     * The map is created on demand; RefHandlerFactory is called at most once per reference type as
     * long as it returns non-null.
     */
    private IRefHandler getRefHandler(RefTypeEnum refType) {
        if (refHandlerMap == null) {
            refHandlerMap = new HashMap<>();
        }
        IRefHandler refHandler = refHandlerMap.get(refType);
        if (refHandler == null) {
            refHandler = RefHandlerFactory.createHandler(refType, dbExecutor, userContext, tx);
            refHandlerMap.put(refType, refHandler);
        }
        return refHandler;
    }

    public void registerPublishInfoCollector(ImportPKGDomain.IPublishInfoCollector publishInfoCollector) {
        this.publishInfoCollector = publishInfoCollector;
    }

    /**
     * If the factory returns null, computeIfAbsent stores nothing and returns null, so this throws
     * and a later call tries the factory again.
     */
    private AbstractThemeManageDomain getThemeManageDomain(String themeType) throws ThemeManagementException {
        if (themeManageDomainMap == null) {
            themeManageDomainMap = new HashMap<>(4);
        }
        AbstractThemeManageDomain themeManageDomain =
                themeManageDomainMap.computeIfAbsent(themeType, type -> ThemeMangeDomainFactory.create(themeType, userContext, tx, dbExecutor, scheduleEngine));
        if (themeManageDomain == null) {
            throw new ThemeManagementException(new UnsupportedOperationException("unsupported ThemeType:" + themeType));
        }
        return themeManageDomain;
    }

    public IScheduleEngine getScheduleEngine() {
        return scheduleEngine;
    }

    public void setScheduleEngine(IScheduleEngine scheduleEngine) {
        this.scheduleEngine = scheduleEngine;
    }

    /**
     * Only dashboard objects whose theme id equals the export entry's theme id are processed.
     * ImageFileSizeLimitException passes through unchanged, and every other exception is wrapped
     * in ImportDashboardException. importIds and conflictList are changed in place for the caller.
     */
    public void doImport(ImportParamModel importParamModel, List<DsbPublishObject> lappDsbPublishObjects)
            throws ImportDashboardException, ImageFileSizeLimitException, ImportDashboardPublishException {
        String userId = this.userContext.getUserId();
        String spaceId = importParamModel.getSpaceId();
        PackageMeta meta = importParamModel.getPackageMeta();
        ExportThemeVO exportDashboardVO = importParamModel.getExportVO();
        Map<String, String> importIds = importParamModel.getImportIds();
        List<ExportThemeVO> conflictExportList = importParamModel.getConflictList();

        // Set once this call has created a theme group; it lets a conflicting dashboard delete
        // that new group again before the entry is deferred.
        boolean addGroup = false;
        List<DashboardObject> dashboardObjs = meta.getDashboardObjs();
        Map<String, String> tempFile = importParamModel.getTempFile();
        try {
            for (DashboardObject dashboardObj : dashboardObjs) {
                ThemeVO dashboardVO = dashboardObj.getThemeVO();
                // for single dashboard or group dashboard
                if (!exportDashboardVO.getThemeID().equals(dashboardVO.getThemeID())) {
                    continue;
                }

                // tempFile maps package entry names to uploaded temp files. A null result skips
                // the model and reference step, but the theme and the publish step are still
                // processed.
                String dsbModelFileName = tempFile.get(dashboardObj.getDsbModelFileName());
                // check if publish needs overwrite staff
                boolean publishOverWrite = false;
                String publishStrategy = exportDashboardVO.getPublishStrategy();
                // Only the persisted form of the overwrite strategy enables publish overwrite; a
                // null or any other strategy leaves it false.
                if (publishStrategy != null
                        && ExportThemeVO.StrategyType.overwrite.toPersistance().equals(publishStrategy)) {
                    publishOverWrite = true;
                }

                ThemeGroupVO themeGroupVO = dashboardObj.getThemeGroupVO();
                String groupId = null;
                // Group names share the importIds map with ids. If a package holds two dashboards
                // in group "Sales", the first saves the group and stores its id, and the second
                // finds that id here.
                if (importIds.get(themeGroupVO.getThemeGroupName()) != null) {
                    groupId = importIds.get(themeGroupVO.getThemeGroupName());
                } else {
                    ThemeGroupPO groupPO = new ThemeGroupPO();
                    groupPO.setUserID(userId);
                    groupPO.setSpaceId(spaceId);
                    groupPO.setThemeGroupName(themeGroupVO.getThemeGroupName());
                    try {
                        groupId = getThemeGroupDao().saveThemeGroup(groupPO);
                        addGroup = true;
                    } catch (ThemeGroupDuplicateNameException e) {
                        ThemeGroupVO newThemeGroupVO =
                                getThemeGroupDao().loadThemeGroupByGroupName(spaceId, themeGroupVO.getThemeGroupName());
                        groupId = newThemeGroupVO.getThemeGroupID();
                    }

                    importIds.put(themeGroupVO.getThemeGroupName(), groupId);
                }

                String dsbId = null;
                String oldDsbId = dashboardVO.getThemeID();
                ThemePO dashboardPO = new ThemePO();
                dashboardPO.setSpaceId(spaceId);
                try {
                    dashboardPO.setThemeName(dashboardVO.getThemeName());
                    // Theme type "1" is used for dashboards in every lookup and save in this
                    // class.
                    dashboardPO.setThemeType("1");
                    dashboardPO.setDescription(dashboardVO.getDescription());
                    dashboardPO.setUserID(userId);
                    dashboardPO.setGroupID(groupId);
                    dsbId = getThemeDao().saveOrUpdateTheme(dashboardPO);
                    // Records old id to new id so that later references to this dashboard, in this
                    // package, resolve to the new theme.
                    importIds.put(oldDsbId, dsbId);
                    addOpLog(themeGroupVO.getThemeGroupName(), dashboardPO.getThemeName());
                } catch (ThemeNameDuplicateException e) {
                    ThemeVO originTheme = getThemeDao().loadThemeByName(groupId, dashboardVO.getThemeName(),
                            "1");
                    // If the existing theme is locked by another user, the entry is marked not
                    // overridable, which later sends an overwrite choice back to the conflict
                    // list.
                    List<String> lockedByOthers = getThemeManageDomain("1").
                            filterThemeIdsLockedByOthers(spaceId, Collections.singletonList(originTheme.getThemeID()), Boolean.FALSE, new ArrayList<>(4));
                    if (lockedByOthers.size() > 0) {
                        exportDashboardVO.setOverridable(Boolean.FALSE);
                    }
                    // With no strategy chosen yet, the entry goes to the conflict list for a user
                    // decision, and a group made in this call is removed so nothing is left half
                    // imported.
                    if (exportDashboardVO.getStrategy() == null) {
                        conflictExportList.add(exportDashboardVO);
                        if (addGroup) {
                            getThemeGroupDao().deleteThemeGroup(spaceId, groupId);
                            importIds.remove(themeGroupVO.getThemeGroupName());
                        }
                        continue;
                    } else {
                        // valueOf throws for a strategy string that matches no constant; the outer
                        // catch turns that into ImportDashboardException.
                        ExportThemeVO.StrategyType strategyType = ExportThemeVO.StrategyType.valueOf(exportDashboardVO.getStrategy());
                        if (strategyType == ExportThemeVO.StrategyType.overwrite) {
                            if (!exportDashboardVO.isOverridable()) {
                                conflictExportList.add(exportDashboardVO);
                                if (addGroup) {
                                    getThemeGroupDao().deleteThemeGroup(spaceId, groupId);
                                    importIds.remove(themeGroupVO.getThemeGroupName());
                                }
                                continue;
                            }
                            // Clears the existing theme's references and dashboard, saves the
                            // theme again and leaves the resulting id on dashboardPO.
                            overwriteImportDashboard(dashboardPO, themeGroupVO);
                            dsbId = dashboardPO.getThemeID();
                        } else if (strategyType == ExportThemeVO.StrategyType.rename) {
                            // Saves under a new name and leaves the new id on dashboardPO.
                            renameImportTheme(dashboardPO, themeGroupVO);
                            dsbId = dashboardPO.getThemeID();
                        }
                    }
                }

                if (dsbModelFileName != null) {
                    List<ReferenceMap> refList = new ArrayList<>(10);
                    List<DsbRefObject> dsbRefObjs = dashboardObj.getDsbRefObjs();
                    if (dsbRefObjs!=null){
                        // Shared by all references of this one dashboard and passed to the picture
                        // importer with each picture reference.
                        Map<String, String> importedRefToIdMap = new HashMap<>(16);
                        for (DsbRefObject dsbRefObj : dsbRefObjs) {
                            ReferenceMap referenceMap = dsbRefObj.getReferenceMap();
                            List<OutsideReference> outSideRefs = dsbRefObj.getOuterRefs();
                            // valueOf throws for an unknown reference type, which aborts the whole
                            // import through the outer catch.
                            RefTypeEnum refTypeEnum = RefTypeEnum.valueOf(referenceMap.getRefType());
                            ReferenceMap newReferenceMap = new ReferenceMap();
                            String schemaTempfileName = tempFile.get(dsbRefObj.getRefSchemaContentFileName());
                            // not include picture refType
                            if (refTypeEnum != RefTypeEnum.picture) {
                                String fileKey = UUID.randomUUID().toString();
                                newReferenceMap.setFileKey(fileKey);
                                if (schemaTempfileName != null) {
                                    DashboardModelBookCache dashboardCache = new DashboardModelBookCache(fileKey);
                                    byte[] schemaContent = FileFactory.getFileContent(TempFileType.UPLOAD, schemaTempfileName);
                                    dashboardCache.setValue(schemaContent);
                                    dashboardCache.save();
                                }
                            }
                            newReferenceMap.setRefType(referenceMap.getRefType());
                            newReferenceMap.setUid(referenceMap.getUid());
                            // The target id is resolved in order: an id already in importIds, then
                            // a picture import, then path-to-id through the type's handler. If the
                            // type has no handler and the reference has no schema, the reference
                            // info is saved straight away. Whenever an id is found, the full path
                            // is dropped.
                            if (importIds.get(referenceMap.getRefToId()) != null) {
                                newReferenceMap.setRefToId(importIds.get(referenceMap.getRefToId()));
                                newReferenceMap.setRefToFullPath(null);
                            } else {
                                String newRefToId = null;
                                // Pictures are imported only when the reference carries an id.
                                if (refTypeEnum == RefTypeEnum.picture && referenceMap.getRefToId() != null) {
                                    newRefToId = getPictureImporter().doImport(importParamModel, referenceMap.getRefToId(), importedRefToIdMap);
                                }
                                if (newRefToId != null) {
                                    newReferenceMap.setRefToId(newRefToId);
                                    newReferenceMap.setRefToFullPath(null);
                                    // Stores the new picture id so later references to the same
                                    // picture reuse it instead of importing again.
                                    importIds.put(referenceMap.getRefToId(), newRefToId);
                                } else {
                                    String fullPath = referenceMap.getRefToFullPath();
                                    IRefHandler refHandler = getRefHandler(refTypeEnum);
                                    ISwitchPathAndIdHandler switchPathAndIdHandler = refHandler.getSwitchPathAndIdHandler();
                                    if (switchPathAndIdHandler != null) {
                                        // A path that resolves for the current user replaces the
                                        // path with the id. Otherwise the id stays null and the
                                        // original path is kept.
                                        newRefToId = switchPathAndIdHandler.switchRefPathToId(fullPath, userId);
                                        if (newRefToId != null) {
                                            fullPath = null;
                                        }
                                        newReferenceMap.setRefToId(newRefToId);
                                        newReferenceMap.setRefToFullPath(fullPath);
                                        // cache the widget reference path for the imported dashboard
                                        ImExportUtil.cacheDashboardWidgetID(importParamModel, dsbId, referenceMap.getUid(),
                                                referenceMap.getRefToFullPath(), CACHED_DSBID_SUFFIX);
                                    } else if (schemaTempfileName == null) {
                                        // Saved against dsbId, which at this point is the new
                                        // theme id.
                                        getDashboardDao().saveRefInfo(newReferenceMap, dsbId);
                                    }
                                }
                            }
                            // Every rebuilt reference gets its own random outerRefKey entry,
                            // whether or not it has outside references.
                            String outerRefKey = UUID.randomUUID().toString();
                            newReferenceMap.put("outerRefKey", outerRefKey);
                            if (CollectionUtils.isNotEmpty(outSideRefs)) {
                                for (OutsideReference outsideReference : outSideRefs) {
    
                                    // Only outside references typed "Code" go to the code
                                    // importer. Any other type is handled as a map, and
                                    // importMapOutsideReference sets its type to "Map".
                                    if ("Code".equals(outsideReference.getRefType())) {
                                        getCodeImporter().importOutSideReference(importIds, importParamModel, outsideReference);
                                    } else {
                                        importMapOutsideReference(importIds, importParamModel, outsideReference);
                                    }
                                }
                                // Runs after the loop so the cached outside references already
                                // carry their rewritten ids or paths.
                                DashboardModelUtil.cacheOuterRef(newReferenceMap, outSideRefs);
                            }
                            refList.add(newReferenceMap);
                        }
                    }
    
                    // The model is read from the uploaded temp file and saved under dsbId together
                    // with the rebuilt reference list.
                    InputStream dsbModelStream = BoxUtil.getBoxStreamByFileName(dsbModelFileName, TempFileType.UPLOAD);
                    getDashboardDesignDomain().saveDsbAndReferencesWithoutTx(dsbId, refList, dsbModelStream);
                }
                // The VO is updated to the new id before the publish import, which also receives
                // oldDsbId to link the package's publish data to the new theme.
                dashboardVO.setThemeID(dsbId);
                dashboardVO.setThemeType("1");
                getDashboardPublishImporter().doImport(importParamModel, dashboardVO, oldDsbId, publishOverWrite, lappDsbPublishObjects);
            }
        } catch (ImageFileSizeLimitException e) {
            throw e;
        } catch (Exception e) {
            throw new ImportDashboardException(e);
        }
    }

    /**
     * Resolves a map outside reference, in order, to an id already in importIds, a map imported
     * now from the package by its old id, or a map found by the stored path. When an id is found,
     * the path is cleared; a null old id skips the first two steps.
     */
    private void importMapOutsideReference(Map<String, String> importIds, ImportParamModel importParamModel, OutsideReference outsideReference) throws AbstractIntegratedException, SQLException, MapException {
        String oldMapId = outsideReference.getRefToId();
        outsideReference.setRefType("Map");
        String newMapId = null;
        if (importIds.get(oldMapId) != null) {
            newMapId = importIds.get(oldMapId);
        } else if (oldMapId != null) {
            // A successful import is stored in importIds so other references to the same old map
            // reuse the new id.
            newMapId = getMapImporter().doImportWithoutTx(importParamModel, oldMapId);
            if (newMapId != null) {
                importIds.put(oldMapId, newMapId);
            }
        }
        if (newMapId != null) {
            outsideReference.setRefToFullPath(null);
            outsideReference.setRefToId(newMapId);
            importIds.put(oldMapId, newMapId);
        } else {
            setOutsideReferenceRefId(outsideReference);
        }
    }

    /**
     * The stored path is JSON for a PathModel. When a map with that group, name and namespace
     * exists, its id replaces the path. In every other case the id is set to null and the path is
     * left as it was.
     */
    private void setOutsideReferenceRefId(OutsideReference outsideReference) throws AbstractIntegratedException, SQLException {
        String mapFullPath = outsideReference.getRefToFullPath();
        if (StringUtils.isNotEmpty(mapFullPath)) {
            PathModel pathModel = JsonUtil.decodeFromString(mapFullPath, PathModel.class);
            if (pathModel != null) {
                // The namespace name from the path is converted to its code; an unknown name makes
                // valueOf throw, and the exception reaches doImport's outer catch.
                String nameSpace = NameSpace.valueOf(pathModel.getNameSpace()).getCode();
                ExportMapModel exportMapModel = getMapManageDomain().loadMapByNameAndGroupName
                        (pathModel.getGroupName(), pathModel.getName(), nameSpace);
                if (exportMapModel != null) {
                    outsideReference.setRefToFullPath(null);
                    outsideReference.setRefToId(exportMapModel.getMapId());
                } else {
                    // the referenced map does not exist here
                    outsideReference.setRefToId(null);
                }
            } else {
                outsideReference.setRefToId(null);
            }
        } else {
            outsideReference.setRefToId(null);
        }
    }

    /**
     * add operation log
     */
    private void addOpLog(String groupName, String themeName) {
        // The parameter order is theme name first, then group name.
        List<String> params = new ArrayList<>(2);
        params.add(themeName);
        params.add(groupName);
        OpLogUtil.addLog(new OpLogBO(
                OpLogActionType.IMPORT, ImexportOpLogEnum.ImportQingAnalysisGroupDirDashboard.getOpDesc(),
                params));
    }

    /**
     * over write import dashboard who is same name with server side.
     *
     * @param themePO
     */
    private void overwriteImportDashboard(ThemePO themePO, ThemeGroupVO themeGroupVO) throws AbstractIntegratedException, SQLException {
        // Looks up the existing dashboard by group, name and type "1". If it exists, its id goes
        // onto the PO, the outer references of each stored reference row (by its "id" value) are
        // deleted, and the dashboard content is deleted before the theme is saved.
        ThemeVO themeVO = getThemeDao().loadThemeByName(themePO.getGroupID(), themePO.getThemeName(), themePO.getThemeType());
        if (themeVO != null) {
            String themeID = themeVO.getThemeID();
            themePO.setThemeID(themeID);
            List<ReferenceMap> refList = getDashboardDao().getRefList(themeID);
            for (int i = 0; i < refList.size(); i++) {
                ReferenceMap ref = refList.get(i);
                String fId = ref.get("id");
                getDashboardDao().deleteOuterRef(fId);
            }

            getDashboardDao().deleteDashboard(themeID);
        }
        try {
            // A duplicate-name error here is only logged. In that case themePO keeps the existing
            // id set above, and the op log is still written.
            String themeID = getThemeDao().saveOrUpdateTheme(themePO);
            themePO.setThemeID(themeID);
        } catch (ThemeNameDuplicateException e) {
            LogUtil.error("ThemeNameDuplicateException: ", e);
        }
        addOpLog(themeGroupVO.getThemeGroupName(), themePO.getThemeName());
    }

    /**
     * rename import dashboard who is same name with server side.
     *
     * @param themePO
     */
    private void renameImportTheme(ThemePO themePO, ThemeGroupVO themeGroupVO) throws AbstractIntegratedException, SQLException {
        // The PO id is cleared, then each pass applies ImExportUtil.rename to the name tried last
        // and attempts to save. The loop repeats until a save succeeds, so a run of taken names
        // produces successive renamed candidates. Only the successful name is logged.
        boolean bInsert = false;
        String themeID = null;
        String themeName = null;
        themePO.setThemeID(null);
        while (!bInsert) {
            String conFlictThemeName = themePO.getThemeName();
            themeName = ImExportUtil.rename(conFlictThemeName);
            themePO.setThemeName(themeName);
            try {
                themeID = getThemeDao().saveOrUpdateTheme(themePO);
                bInsert = true;
            } catch (ThemeNameDuplicateException e) {
                bInsert = false;
            }
            if (bInsert) {
                addOpLog(themeGroupVO.getThemeGroupName(), themePO.getThemeName());
            }
        }
        // The caller reads the new id from themePO, not from a return value.
        themePO.setThemeID(themeID);
    }

}
