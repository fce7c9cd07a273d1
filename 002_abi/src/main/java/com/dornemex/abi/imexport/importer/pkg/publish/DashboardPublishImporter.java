/*
 * Imports the publish entries of one dashboard from an import package and saves them in the target
 * system. doImport sorts the package's publish objects by parent-path length and handles those
 * whose source id matches the old dashboard. It either hands each one to the caller's list or
 * passes it to savePublish. savePublish rebuilds permissions, operation values, the dashboard
 * source and any carried data, then saves through a target-specific manage domain and records the
 * final id. getImportDashboardSource remaps every dashboard reference through the shared importIds
 * map, importing pictures, maps and code when needed. Helpers are built lazily from the user
 * context, executor and transaction, so the setters must run before any import.
 */
package com.dornemex.abi.imexport.importer.pkg.publish;

import com.dornemex.abi.collaboration.exception.CollaborationSpaceException;
import com.dornemex.abi.common.cache.SingleFileDataSource;
import com.dornemex.abi.common.cache.ThemeDataSource;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.ref.ISwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.PathModel;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.dashboard.cache.DashboardModelBookCache;
import com.dornemex.abi.dashboard.dao.DashboardSerializationUtil;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.DashboardModelUtil;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.reference.IRefHandler;
import com.dornemex.abi.dashboard.reference.impl.RefHandlerFactory;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.imagelibrary.exception.ImageFileSizeLimitException;
import com.dornemex.abi.imagelibrary.exception.ImglibException;
import com.dornemex.abi.imexport.importer.exception.ImportDashboardPublishException;
import com.dornemex.abi.imexport.importer.pkg.domain.ImportPKGDomain;
import com.dornemex.abi.imexport.importer.pkg.model.ImportParamModel;
import com.dornemex.abi.imexport.importer.pkg.source.CodeImporter;
import com.dornemex.abi.imexport.importer.pkg.source.MapImporter;
import com.dornemex.abi.imexport.importer.pkg.source.PictureImporter;
import com.dornemex.abi.imexport.model.PackageMeta;
import com.dornemex.abi.imexport.model.dashboard.DsbRefObject;
import com.dornemex.abi.imexport.model.publish.AbstractPublishObject;
import com.dornemex.abi.imexport.model.publish.dashboard.DashboardQsInfo;
import com.dornemex.abi.imexport.model.publish.dashboard.DsbCarryDataInfo;
import com.dornemex.abi.imexport.model.publish.dashboard.DsbDataModelObject;
import com.dornemex.abi.imexport.model.publish.dashboard.DsbPublishObject;
import com.dornemex.abi.imexport.model.publish.target.PublishToLapp;
import com.dornemex.abi.imexport.strategy.IQHFStrategy;
import com.dornemex.abi.imexport.util.ImExportUtil;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.map.domain.MapManageDomain;
import com.dornemex.abi.map.exception.MapException;
import com.dornemex.abi.map.imexport.model.ExportMapModel;
import com.dornemex.abi.publish.PublishManageDomainFactory;
import com.dornemex.abi.publish.dao.PubPermissionLabelDao;
import com.dornemex.abi.publish.domain.AbstractPublishManageDomain;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.exception.PublishNameDuplicateException;
import com.dornemex.abi.publish.exception.PublishSameSourceNameDuplicateException;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.PermissionInfo;
import com.dornemex.abi.publish.model.PermissionObject;
import com.dornemex.abi.publish.model.PermissionTypeEnum;
import com.dornemex.abi.publish.model.PublishDashboardModel;
import com.dornemex.abi.publish.model.PublishOperPermissionsObject;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishTarget;
import com.dornemex.abi.publish.target.AbstractPublishTargetImexportDomain;
import com.dornemex.abi.publish.target.PublishTargetImexportDomainFactory;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.subject.dao.BoxSerializationUtil;
import com.dornemex.abi.util.BoxUtil;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DashboardPublishImporter {

    /**
     * Suffix handed to ImExportUtil.cacheDashboardWidgetID whenever a reference is resolved by
     * path rather than by an already imported id.
     */
    private static final String CACHED_PUBLISHID_SUFFIX = "publishDsb";

    private UserContext userContext;

    private ITransactionManagement tx;

    private IDBExecutor dbExecutor;

    private MapImporter mapImporter;

    private CodeImporter codeImporter;

    private PictureImporter pictureImporter;

    private PubPermissionLabelDao permissionLabelDao;

    /**
     * One reference handler per reference type; getRefHandler creates the map on first use and
     * fills it on demand.
     */
    private Map<RefTypeEnum, IRefHandler> refHandlerMap;

    private MapManageDomain mapManageDomain;

    /**
     * Optional receiver of every successfully saved publish; doImport clears it on any failure so
     * it never holds a partial result.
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
     * Built on first use with whatever executor, user context and transaction are set at that
     * moment; later setter calls do not reach an importer that already exists.
     */
    private MapImporter getMapImporter() {
        if (mapImporter == null) {
            mapImporter = new MapImporter();
            mapImporter.setDBExecutor(dbExecutor);
            mapImporter.setUserContext(userContext);
            mapImporter.setTx(tx);
        }
        return mapImporter;
    }

    /**
     * Same lazy pattern as the map importer; the code importer only receives its context through
     * the constructor.
     */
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

    private MapManageDomain getMapManageDomain() {
        if (mapManageDomain == null) {
            mapManageDomain = new MapManageDomain();
            mapManageDomain.setDBExecutor(dbExecutor);
            mapManageDomain.setUserContext(userContext);
            mapManageDomain.setTx(tx);
        }
        return mapManageDomain;
    }

    private PubPermissionLabelDao getPubPermissionLabelDao() {
        if (permissionLabelDao == null) {
            permissionLabelDao = new PubPermissionLabelDao(dbExecutor);
        }
        return permissionLabelDao;
    }

    /**
     * A missing handler is created once through RefHandlerFactory and reused for every later
     * reference of the same type within this importer.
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
     * Only publish objects whose tag id equals oldDsbId are handled, so a null oldDsbId fails with
     * a NullPointerException that the catch below wraps into ImportDashboardPublishException.
     */
    public void doImport(ImportParamModel importParamModel, ThemeVO themeVO, String oldDsbId, boolean overWrite, List<DsbPublishObject> lappDsbPublishObjects)
        throws ImportDashboardPublishException, ImageFileSizeLimitException {

        PackageMeta meta = importParamModel.getPackageMeta();

        List<AbstractPublishObject> publishObjs = meta.getPublishObjs();

        try {

            // Sorts the package's own list in place by the length of the parent path string; a
            // missing PublishPO or path counts as 0, so such entries come first. For example "p1"
            // (length 2) sorts before "p1,p2" (length 5). Parents must be saved first, because
            // savePublish rebuilds a child's parent path from overwriteFinalPublishIdMap, which
            // only holds publishes that were already saved.
            Collections.sort(publishObjs, new Comparator<AbstractPublishObject>() {

                public int compare(AbstractPublishObject object1, AbstractPublishObject object2) {
                    int object1Size = 0;
                    int object2Size = 0;
                    if (object1.getPublishPO() != null && object1.getPublishPO().getParentPublishIdFullPath() != null) {
                        object1Size = object1.getPublishPO().getParentPublishIdFullPath().length();
                    }
                    if (object2.getPublishPO() != null && object2.getPublishPO().getParentPublishIdFullPath() != null) {
                        object2Size = object2.getPublishPO().getParentPublishIdFullPath().length();
                    }

                    // Both lengths are non-negative, so the subtraction cannot overflow.
                    return object1Size - object2Size;
                }
            });
            for (AbstractPublishObject dsbPublishObject : publishObjs) {
                // Unlike the comparator, this line assumes every object has a PublishPO.
                PublishPO publishPO = dsbPublishObject.getPublishPO();
                String sourceId = publishPO.getTagId();

                if (oldDsbId.equals(sourceId)) {
                    publishPO.setOverwrite(overWrite);
                    publishPO.setTagId(themeVO.getThemeID());
                    // The new id is recorded under the exported id before the target-type checks,
                    // so skipped entries still get an entry in newPublishIdMap. savePublish reads
                    // its id back from this map.
                    String newPublishId = PublishUtil.getPublishId(UUID.randomUUID().toString());
                    importParamModel.getNewPublishIdMap().put(publishPO.getId(), newPublishId);

                    int publishType = dsbPublishObject.getPublishTarget().getTargetType();
                    String productName = importParamModel.getPackageMeta().getEnvironment().getProduct().getName();
                    // Target type 2 entries are not saved here. The target is cast to
                    // PublishToLapp, its theme fields are set, and the object is handed back
                    // through lappDsbPublishObjects.
                    if (publishType == 2) {
                        PublishToLapp publishToLapp = (PublishToLapp)dsbPublishObject.getPublishTarget();
                        publishToLapp.setThemeType("1");
                        publishToLapp.setThemeName(themeVO.getThemeName());
                        lappDsbPublishObjects.add((DsbPublishObject)dsbPublishObject);
                        continue;
                    } else if (publishType == 0) {
                        // For target type 0 a registered IQHFStrategy is required, otherwise the
                        // RuntimeException is wrapped by the catch below. The entry is saved only
                        // when the strategy maps the package's product name to the same name, and
                        // is skipped otherwise.
                        IQHFStrategy qhfStrategy = CustomStrategyRegistrar.getStrategy(IQHFStrategy.class);
                        if (qhfStrategy == null) {
                            throw new RuntimeException("cannot found the implement of IQHFStrategy.");
                        }
                        if (!qhfStrategy.getProductName(productName).equals(productName)) {
                            continue;
                        }
                    }
                    // Every target type other than 2, and type 0 entries that pass the product
                    // check, are saved immediately in sorted order.
                    savePublish(dsbPublishObject, themeVO, importParamModel);
                }
            }

        } catch (ImageFileSizeLimitException e) {
            // The image-size failure is rethrown unchanged so the caller can tell it apart, while
            // every other exception, runtime ones included, is wrapped. Both paths first empty the
            // collector.
            if (publishInfoCollector != null) {
                publishInfoCollector.clear();
            }
            throw e;
        } catch (Exception e) {
            if (publishInfoCollector != null) {
                publishInfoCollector.clear();
            }
            throw new ImportDashboardPublishException(e);
        }

    }

    /**
     * 存储发布导入的数据
     * 
     * @param lappDsbPublishObject
     *            发布关联对象，实际类型为 {@link DsbPublishObject}
     * @param dsbVO
     *            发布导入的指定报表对象
     * @param importParamModel
     * @throws AbstractException
     * @throws XmlParsingException
     * @throws ModelParseException 
     */
    public void savePublish(AbstractPublishObject lappDsbPublishObject, ThemeVO dsbVO, ImportParamModel importParamModel)
        throws AbstractException, SQLException, IOException, XmlParsingException, PublishException, EncryptedLicenseCheckException, ModelParseException {

        // Files recorded as imported are passed to the manage domain when the publish is saved.
        List<IFile> successImportFiles = importParamModel.getSuccessImportFiles();

        List<PermissionObject> permissionObjs = lappDsbPublishObject.getPermissionObjs();

        PublishTarget publishTarget = lappDsbPublishObject.getPublishTarget();

        List<PermissionInfo> permInfos = new ArrayList<PermissionInfo>();

        PublishPO publishPO = lappDsbPublishObject.getPublishPO();
        String exportPublishId = publishPO.getId();
        // publishId is the id assigned in doImport, looked up by the exported id. The overwrite
        // target is then looked up by that new id, not by the exported one.
        String publishId = importParamModel.getNewPublishIdMap().get(exportPublishId);
        String needOverwritePublishId = importParamModel.getNeedOverwritePublishId().get(publishId);
        List<PublishOperPermissionsObject> publishOperPermissionsObjects = lappDsbPublishObject.getPublishOperPermissionsObjects();

        // Maps each operation-permission type to its no-operation value; it is filled from the
        // exported operation permissions below.
        Map<String, Integer> noOperValueMap = new HashMap<String, Integer>(16);

        // From here publishPO carries the new id, while exportPublishId keeps the exported one for
        // map keys and for the preset-user case.
        publishPO.setId(publishId);

        // Each exported permission is rebuilt with a fresh UUID, the current time and the new
        // publish id. Role and user entries are kept only when IntegratedHelper finds a name for
        // the viewer id, so viewers unknown in this system are dropped. Any permission type not
        // matched here is also dropped.
        if (permissionObjs != null) {
            userContext.getUserId();
            for (int i = 0; i < permissionObjs.size(); i++) {

                PermissionObject permissionObject = permissionObjs.get(i);

                PermissionInfo permissionInfo = permissionObject.getPermissionInfo();

                int permissionType = permissionInfo.getType();
                String viewId = permissionInfo.getViewerId();

                // Role entries keep the exported viewer id and are stored with type value 1.
                if (permissionType == PermissionTypeEnum.role.getType()) {
                    String roleName = IntegratedHelper.getRoleName(viewId);

                    if (roleName != null) {
                        PermissionInfo rolePermissionInfo = new PermissionInfo();
                        String roleUuid = UUID.randomUUID().toString();

                        rolePermissionInfo.setCreateTime(new Date());
                        rolePermissionInfo.setId(roleUuid);
                        rolePermissionInfo.setPublishId(publishId);
                        rolePermissionInfo.setType(1);
                        rolePermissionInfo.setViewerId(viewId);
                        permInfos.add(rolePermissionInfo);
                    }

                } else if (permissionType == PermissionTypeEnum.user.getType()) {
                    String userName = IntegratedHelper.getUserName(viewId);

                    if (userName != null) {
                        PermissionInfo userPermissionInfo = new PermissionInfo();
                        String userUuid = UUID.randomUUID().toString();

                        userPermissionInfo.setCreateTime(new Date());
                        userPermissionInfo.setId(userUuid);
                        userPermissionInfo.setPublishId(publishId);
                        userPermissionInfo.setType(0);
                        userPermissionInfo.setViewerId(viewId);
                        permInfos.add(userPermissionInfo);
                    }

                } else if (permissionInfo.getType() == PermissionTypeEnum.perm_label.getType()) {
                    // Labels are matched by viewer name within the publish's space, and the local
                    // label id replaces the exported viewer id. The entry is stored with type
                    // value 4 only when a non-empty id is found.
                    String permLabelId = getPubPermissionLabelDao().loadPermLabelIdByName(permissionObject.getViewerName(), publishPO.getSpaceId());
                    if (StringUtils.isNotEmpty(permLabelId)) {
                        PermissionInfo labelPermissionInfo = new PermissionInfo();
                        String id = UUID.randomUUID().toString();

                        labelPermissionInfo.setCreateTime(new Date());
                        labelPermissionInfo.setId(id);
                        labelPermissionInfo.setPublishId(publishId);
                        labelPermissionInfo.setType(4);
                        labelPermissionInfo.setViewerId(permLabelId);
                        permInfos.add(labelPermissionInfo);
                    }
                }
            }
        }

        // When two exported operation permissions share a type, the later one's value wins.
        if (publishOperPermissionsObjects != null) {
            for (PublishOperPermissionsObject publishOperPermissionsObject : publishOperPermissionsObjects) {
                noOperValueMap.put(publishOperPermissionsObject.getPublishOperPermissionsPO().getType(), publishOperPermissionsObject.getPublishOperPermissionsPO()
                    .getNoOperAuthValue());
            }
        }

        // This empty PublishPO is used as-is when no imexport domain exists for the target type;
        // the fields set below are applied in both cases.
        PublishPO newPublishPO = new PublishPO();

        DsbPublishObject dsbPublishObject = (DsbPublishObject)lappDsbPublishObject;

        // 添加到publish
        PublishDashboardModel publishDashboardModel = getImportDashboardSource(importParamModel, dsbPublishObject, publishId);

        // The target-specific domain may be null, in which case no new PO is loaded and name
        // conflicts are not reported.
        AbstractPublishTargetImexportDomain publishTargetImexportDomain = PublishTargetImexportDomainFactory.createPublishTargetImexportDomain(userContext, tx, dbExecutor,
            null, publishTarget.getTargetType());
        if (publishTargetImexportDomain != null) {
            // spaceId is placed in the shared temp-file map only for the duration of
            // loadNewPublishPO and then removed, so the key does not stay in the map for later
            // entries.
            importParamModel.getTempFile().put("spaceId", publishPO.getSpaceId());
            newPublishPO = publishTargetImexportDomain.loadNewPublishPO(publishTarget, importParamModel.getTempFile());
            importParamModel.getTempFile().remove("spaceId");
        }

        // These fields are set after loading, so they replace anything the target domain put into
        // the same fields.
        newPublishPO.setSpaceId(publishPO.getSpaceId());
        newPublishPO.setCreatorId(userContext.getUserId());
        newPublishPO.setModifierId(userContext.getUserId());
        newPublishPO.setCreateTime(new Date());
        newPublishPO.setUpdateTime(new Date());
        newPublishPO.setSchemaId("currentAnalysisState");
        // 设置为导入
        newPublishPO.setImport(true);
        // 发布源id
        newPublishPO.setTagId(publishPO.getTagId());

        // 导入发布不需要走定时任务，true会走定时任务的代码
        newPublishPO.setTimingPush(false);

        // 预置用户导入时保留原发布编号，相应的权限也挂在原发布上
        if (IntegratedHelper.getPresetUserId().equals(userContext.getUserId())) {
            // Permissions are moved to the exported id as well, so they stay attached to the
            // publish that is actually saved.
            newPublishPO.setId(exportPublishId);
            for (PermissionInfo permissionInfo : permInfos) {
                permissionInfo.setPublishId(exportPublishId);
            }
        } else {
            newPublishPO.setId(publishId);
        }
        newPublishPO.setOverwrite(publishPO.isOverwrite());
        newPublishPO.setAddOldPermission(false);
        newPublishPO.setPublishTargetType(publishTarget.getTargetType());
        newPublishPO.setCanAnalysis(publishPO.isCanAnalysis());
        newPublishPO.setCarryData(publishPO.isCarryData());
        newPublishPO.setName(publishPO.getName());
        newPublishPO.setPublishSourceType(publishPO.getPublishSourceType());
        newPublishPO.setFailedUserIds(publishPO.getFailedUserIds());
        newPublishPO.setNoOperValueMap(noOperValueMap);

        // 用已导入父发布的最终编号重建父发布路径
        if (!publishPO.isOverwrite() && publishPO.getParentPublishIdFullPath() != null) {
            String[] oldParentPublishIds = publishPO.getParentPublishIdFullPath().split(",");
            List<String> newParentPublishIdFullPath = new ArrayList<String>(oldParentPublishIds.length);
            for (String oldParentPublishId : oldParentPublishIds) {
                if (importParamModel.getOverwriteFinalPublishIdMap().get(oldParentPublishId) != null) {
                    newParentPublishIdFullPath.add(importParamModel.getOverwriteFinalPublishIdMap().get(oldParentPublishId));
                }
            }
            newPublishPO.setParentPublishIdFullPath(StringUtils.join(newParentPublishIdFullPath.toArray(), ','));
        }
        // For carried data, executingTagMap receives reference uid → cache tag pairs. It is set on
        // the PO even when it stays empty because no carry info was exported.
        if (publishPO.isCarryData()) {
            Map<String, String> executingTagMap = new HashMap<String, String>(16);
            if (lappDsbPublishObject.getCarryDataInfo() != null) {
                DsbCarryDataInfo dsbCarryDataInfo = (DsbCarryDataInfo)lappDsbPublishObject.getCarryDataInfo();
                cachePublishCarryData(executingTagMap, importParamModel, publishDashboardModel, dsbCarryDataInfo);
            }
            newPublishPO.setExecutingTagMap(executingTagMap);
        }

        // When no manage domain exists for the target type, nothing is saved and no final id is
        // recorded, without any error.
        AbstractPublishManageDomain publishManageDomain = PublishManageDomainFactory.getPublishManageDomain(publishTarget.getTargetType(), userContext, tx, dbExecutor, null);
        try {
            if (publishManageDomain != null) {
                List<AbstractPublishSourceModel> abstractPublishSourceModelList = new ArrayList<AbstractPublishSourceModel>(1);
                abstractPublishSourceModelList.add(publishDashboardModel);

                // The returned final id is stored under the exported id. Later child entries read
                // it to rebuild their parent paths, and the collector receives the same exported
                // id.
                String finalPublishId = publishManageDomain.savePublishInfoNotTx(null, newPublishPO, permInfos, abstractPublishSourceModelList, successImportFiles,
                    needOverwritePublishId, null);
                importParamModel.getOverwriteFinalPublishIdMap().put(exportPublishId, finalPublishId);
                if (publishInfoCollector != null) {
                    publishInfoCollector.collectPublishInfo(exportPublishId, newPublishPO);
                }
            }
        } catch (PublishNameDuplicateException e) {
            if (publishTargetImexportDomain != null) {
                publishTargetImexportDomain.doPublishNameDuplicate(importParamModel.getConfilctPublishList(), dsbVO, publishTarget.getPath(), newPublishPO.getName());
            }
            return;
        } catch (PublishSameSourceNameDuplicateException e) {
            if (publishTargetImexportDomain != null) {
                publishTargetImexportDomain.doPublishNameDuplicate(importParamModel.getConfilctPublishList(), dsbVO, publishTarget.getPath(), newPublishPO.getName());
            }
            return;
        } catch (CollaborationSpaceException e) {
            throw new PublishException(e);
        } finally {
            // Whatever the outcome, each session entry "Datasource."+tag created by
            // cachePublishCarryData is removed, so the cached data sources only live for this
            // save.
            Map<String, String> executingTagMap = newPublishPO.getExecutingTagMap();
            if (executingTagMap != null) {
                for (Map.Entry<String, String> entry : executingTagMap.entrySet()) {
                    String cacheKey = "Datasource." + entry.getValue();
                    SessionUtil.remove(cacheKey);
                }
            }
        }
    }

    /**
     * Builds session data sources for every dashboard reference that has carried data and records
     * each reference uid with its tag in executingTagMap. Subject references become
     * ThemeDataSource entries built from an uploaded model box and their data files. Bill
     * references become SingleFileDataSource entries.
     */
    private void cachePublishCarryData(Map<String, String> executingTagMap, ImportParamModel importParamModel, PublishDashboardModel publishDashboardModel,
        DsbCarryDataInfo dsbCarryDataInfo) throws IOException, AbstractIntegratedException, SQLException, ModelParseException, EncryptedLicenseCheckException {
        DashboardQsInfo dashboardQsInfo = dsbCarryDataInfo.getDashboardQsInfo();
        Map<String, String> tempFile = importParamModel.getTempFile();
        Map<String, Map<String, String>> qsMap = new HashMap<String, Map<String, String>>(16);
        Map<String, Long> subjectUidMap = new HashMap<String, Long>(16);
        List<Map<String, String>> subjectQsList = dashboardQsInfo.getSubjectQsList();
        List<Map<String, String>> billQsList = dashboardQsInfo.getBillQsList();
        // Groups subject data files by refUid. For two rows with refUid "u" and entity names A and
        // B, qsMap becomes {u: {A: tempFile(A's file), B: tempFile(B's file)}}. The extract time
        // of the last row per uid wins, and a missing or non-numeric timestamp throws
        // NumberFormatException.
        for (Map<String, String> map : subjectQsList) {
            String refUid = map.get("refUid");
            subjectUidMap.put(refUid, Long.valueOf(map.get("extractTimestamp")));
            Map<String, String> qs = qsMap.get(refUid);
            if (qs == null) {
                qs = new HashMap<String, String>(16);
            }
            // 放入发布文件名称
            qs.put(map.get("entityName"), tempFile.get(map.get("file")));
            qsMap.put(refUid, qs);
        }
        List<DsbDataModelObject> dsbDataModelObjects = dsbCarryDataInfo.getDsbDataModelObjects();
        DashboardModel dsbModel = publishDashboardModel.getDsbModel();
        List<ReferenceMap> referenceMaps = dsbModel.pickReferences();
        // Each reference gets a fresh random tag. A uid found among the subject rows is treated as
        // a subject, and any other uid is looked up among the bill rows.
        for (ReferenceMap referenceMap : referenceMaps) {
            String uid = referenceMap.getUid();
            // 主题取数标识,临时生成
            String tag = UUID.randomUUID().toString();
            if (subjectUidMap.get(uid) != null) {
                for (DsbDataModelObject dsbDataModelObject : dsbDataModelObjects) {
                    if (uid.equals(dsbDataModelObject.getRefUid())) {
                        // 建模文件名称
                        String boxFileName = importParamModel.getTempFile().get(dsbDataModelObject.getBoxFileName());
                        InputStream boxOrignalStream = BoxUtil.getBoxStreamByFileName(boxFileName, TempFileType.UPLOAD);
                        // If the box file cannot be opened, nothing is cached and the uid is not
                        // added to executingTagMap.
                        if (boxOrignalStream != null) {
                            Box box = BoxSerializationUtil.toModel(boxOrignalStream, true);

                            ThemeDataSource themeDataSource = new ThemeDataSource();
                            themeDataSource.setOriginalCreatorId(userContext.getUserId());
                            themeDataSource.setTag(tag);

                            themeDataSource.setBox(box);
                            // 根据过滤条件,得到qs单据
                            themeDataSource.setDataFiles(qsMap.get(uid));

                            // 设置抽取时间
                            themeDataSource.setExtractDataTime(subjectUidMap.get(uid).longValue());

                            // The tag is recorded only after caching, so the finally block in
                            // savePublish removes exactly what was cached.
                            SessionUtil.setCache(themeDataSource);
                            executingTagMap.put(uid, tag);
                        }
                    }
                }
            } else {
                // Every bill row matching the uid caches its own data source under the same tag.
                for (Map<String, String> map : billQsList) {
                    if (uid.equals(map.get("refUid"))) {
                        cacheSingleFileDataSource(tempFile, tag, map);
                        executingTagMap.put(uid, tag);
                    }
                }
            }
        }
    }

    /**
     * 单单据数据源（发布）
     * 
     * @param tempFile
     * @param tag
     * @param map
     */
    private void cacheSingleFileDataSource(Map<String, String> tempFile, String tag, Map<String, String> map) {
        // The exported file name is resolved through the temp-file map, and the file is read as an
        // embedded publish qs file. A missing or non-numeric extractTimestamp makes Long.parseLong
        // throw.
        final SingleFileDataSource dataSource = new SingleFileDataSource(tempFile.get(map.get("file")), PersistentFileType.EMBEDDED_PUB_QS);
        dataSource.setTag(tag);
        dataSource.setOriginalCreatorId(userContext.getUserId());
        dataSource.setLastVisitTime(System.currentTimeMillis());
        dataSource.setExtractDataTime(Long.parseLong(map.get("extractTimestamp")));
        SessionUtil.setCache(dataSource);
    }

    /**
     * Produces the dashboard model with every reference rewritten to point at objects in this
     * system, plus a fresh stream of the uploaded model file. Ids resolved here are added to the
     * shared importIds map, so later dashboards in the same import reuse them instead of importing
     * again.
     */
    public PublishDashboardModel getImportDashboardSource(ImportParamModel importParamModel, DsbPublishObject dsbPublishObj, String publishId)
        throws AbstractException, SQLException, IOException {
        Map<String, String> importIds = importParamModel.getImportIds();
        List<DsbRefObject> dsbRefObjs = dsbPublishObj.getDsbRefObjs();
        List<ReferenceMap> refList = new ArrayList<ReferenceMap>(10);
        Map<String, String> tempFile = importParamModel.getTempFile();
        Map<String, String> importedRefToIdMap = new HashMap<String, String>(16);
        String userId = userContext.getUserId();
        for (DsbRefObject dsbRefObj : dsbRefObjs) {
            ReferenceMap referenceMap = dsbRefObj.getReferenceMap();
            List<OutsideReference> outSideRefs = dsbRefObj.getOuterRefs();
            // An unknown type name makes RefTypeEnum.valueOf throw IllegalArgumentException.
            RefTypeEnum refTypeEnum = RefTypeEnum.valueOf(referenceMap.getRefType());

            ReferenceMap newReferenceMap = new ReferenceMap();

            // 非图片引用需缓存其 schema 内容
            if (refTypeEnum != RefTypeEnum.picture) {
                // The file key is assigned even when no schema file was uploaded; content is
                // cached under it only when the file exists.
                String schemaTempfileName = tempFile.get(dsbRefObj.getRefSchemaContentFileName());
                String fileKey = UUID.randomUUID().toString();
                newReferenceMap.setFileKey(fileKey);

                // 缓存 schema 内容
                if (schemaTempfileName != null) {
                    DashboardModelBookCache dashboardCache = new DashboardModelBookCache(fileKey);
                    byte[] schemaContent = FileFactory.getFileContent(TempFileType.UPLOAD, schemaTempfileName);

                    dashboardCache.setValue(schemaContent);
                    dashboardCache.save();
                }
            }

            newReferenceMap.setRefType(referenceMap.getRefType());
            newReferenceMap.setUid(referenceMap.getUid());

            // 如果导入过了，则直接取已有的id
            if (importIds.get(referenceMap.getRefToId()) != null) {
                newReferenceMap.setRefToId(importIds.get(referenceMap.getRefToId()));
                newReferenceMap.setRefToFullPath(null);
            } else {
                String newRefToId = null;
                // 图片引用通过图片库导入
                if (refTypeEnum == RefTypeEnum.picture && referenceMap.getRefToId() != null) {
                    try {
                        newRefToId = getPictureImporter().doImport(importParamModel, referenceMap.getRefToId(), importedRefToIdMap);
                    } catch (ImglibException e) {
                        newRefToId = null;
                    }
                }

                if (newRefToId != null) {
                    // Recording the picture id lets later references to the same picture skip the
                    // import.
                    importIds.put(referenceMap.getRefToId(), newRefToId);
                    newReferenceMap.setRefToId(newRefToId);
                    newReferenceMap.setRefToFullPath(null);
                } else {
                    // Fallback for references not yet imported. The handler turns the exported
                    // full path into a local id; on success the path is cleared, otherwise the id
                    // is null and the path is kept. A handler without a path switcher leaves both
                    // unset.
                    String fullPath = referenceMap.getRefToFullPath();

                    IRefHandler refHandler = getRefHandler(refTypeEnum);

                    ISwitchPathAndIdHandler switchPathAndIdHandler = refHandler.getSwitchPathAndIdHandler();

                    if (switchPathAndIdHandler != null) {
                        newRefToId = switchPathAndIdHandler.switchRefPathToId(fullPath, userId);

                        if (newRefToId != null) {
                            fullPath = null;
                        }

                        newReferenceMap.setRefToId(newRefToId);
                        newReferenceMap.setRefToFullPath(fullPath);

                        // The widget is cached with the exported path even when it resolved, keyed
                        // by this publish id and the suffix constant.
                        ImExportUtil.cacheDashboardWidgetID(importParamModel, publishId, referenceMap.getUid(), referenceMap.getRefToFullPath(), CACHED_PUBLISHID_SUFFIX);
                    }
                }
            }
            // Every reference gets a fresh outer-reference key, whether or not it has outside
            // references.
            String outerRefKey = UUID.randomUUID().toString();
            newReferenceMap.put("outerRefKey", outerRefKey);

            if (outSideRefs != null && outSideRefs.size() > 0) {

                for (OutsideReference outsideReference : outSideRefs) {

                    // Only the exact type "Code" goes to the code importer; every other type is
                    // imported as a map.
                    if ("Code".equals(outsideReference.getRefType())) {
                        getCodeImporter().importOutSideReference(importIds, importParamModel, outsideReference);
                    } else {
                        importMapOutsideReference(importIds, importParamModel, outsideReference);
                    }
                }

                // The outside references were remapped in place above, so the cache receives their
                // new ids.
                DashboardModelUtil.cacheOuterRef(newReferenceMap, outSideRefs);
            }

            refList.add(newReferenceMap);
        }

        String dsbModelFileName = tempFile.get(dsbPublishObj.getDsbModelFileName());
        DashboardModel dashboardModel = new DashboardModel();

        // If the model file cannot be opened, an empty DashboardModel is used, and its references
        // are still fixed.
        InputStream dsbStream = BoxUtil.getBoxStreamByFileName(dsbModelFileName, TempFileType.UPLOAD);
        if (dsbStream != null) {
            dashboardModel = DashboardSerializationUtil.toModel(dsbStream);
        }
        dashboardModel.fixReferences(refList);

        PublishDashboardModel importDashboardSource = new PublishDashboardModel();
        importDashboardSource.setDsbModel(dashboardModel);

        // A second stream is opened because the first was read during deserialization. The
        // returned model keeps this stream open for the caller.
        InputStream dsbModelStream = BoxUtil.getBoxStreamByFileName(dsbModelFileName, TempFileType.UPLOAD);
        importDashboardSource.setDashboardStream(dsbModelStream);

        return importDashboardSource;
    }

    /**
     * @param importIds
     * @param importParamModel
     * @param outsideReference
     * @throws AbstractIntegratedException
     * @throws SQLException
     * @throws MapException
     */
    private void importMapOutsideReference(Map<String, String> importIds, ImportParamModel importParamModel, OutsideReference outsideReference)
        throws AbstractIntegratedException, SQLException, MapException {
        // Forces the type to "Map" and resolves the id in order: one already in importIds, one
        // imported from the package, then a map found by group, name and namespace. If none is
        // found, the id is set to null.
        outsideReference.setRefType("Map");
        String oldMapId = outsideReference.getRefToId();
        String newMapId = null;

        if (importIds.get(oldMapId) != null) {
            newMapId = importIds.get(oldMapId);
        } else if (oldMapId != null) {
            // A successful import is recorded so that later references to the same exported map
            // reuse it.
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
            String mapFullPath = outsideReference.getRefToFullPath();
            if (StringUtils.isNotEmpty(mapFullPath)) {
                // The full path is JSON; NameSpace.valueOf throws if the stored namespace name is
                // unknown.
                PathModel pathModel = JsonUtil.decodeFromString(mapFullPath, PathModel.class);
                String nameSpace = NameSpace.valueOf(pathModel.getNameSpace()).getCode();
                ExportMapModel exportMapModel = getMapManageDomain().loadMapByNameAndGroupName(pathModel.getGroupName(), pathModel.getName(), nameSpace);
                // A map found by name becomes an id reference with no path, while a map that
                // cannot be found keeps its path but loses its id.
                if (exportMapModel != null) {
                    outsideReference.setRefToFullPath(null);
                    outsideReference.setRefToId(exportMapModel.getMapId());
                } else {
                    outsideReference.setRefToId(null);
                }
            } else {
                outsideReference.setRefToId(null);
            }
        }
    }
}
