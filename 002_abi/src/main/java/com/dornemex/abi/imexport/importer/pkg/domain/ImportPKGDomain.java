/*
 * Imports packaged subjects, dashboards and analysis packages from a zip file into one
 * transaction, and builds a preview tree of a package's contents for selection. parseThemeZipFile
 * reads the package metadata and groups subjects and dashboards under theme-group folders.
 * importSelected and importBillPublish parse the zip, fill one shared ImportParamModel, and pass
 * it to lazily created importers, which record ids, conflicts and files in it. On failure the
 * transaction is marked for rollback, remote analyses are rolled back and written files are
 * cleared. On success map files and old subject data are removed, and the model's callbacks run
 * before the transaction ends.
 */
package com.dornemex.abi.imexport.importer.pkg.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.imexport.importer.common.AbstractImportDomain;
import com.dornemex.abi.imexport.importer.exception.ImportException;
import com.dornemex.abi.imexport.importer.exception.ImportMetaFileException;
import com.dornemex.abi.imexport.importer.exception.ImportMetaTypeException;
import com.dornemex.abi.imexport.importer.exception.MetaParseException;
import com.dornemex.abi.imexport.importer.pkg.model.ImportParamModel;
import com.dornemex.abi.imexport.importer.pkg.publish.AbstractPublishImporter;
import com.dornemex.abi.imexport.importer.pkg.publish.DashboardPublishImporter;
import com.dornemex.abi.imexport.importer.pkg.publish.EmbeddedPublishImporter;
import com.dornemex.abi.imexport.importer.pkg.publish.PublishImporterFactory;
import com.dornemex.abi.imexport.importer.pkg.publish.SubjectPublishImporter;
import com.dornemex.abi.imexport.model.ImportedModel;
import com.dornemex.abi.imexport.model.MetaTypeEnum;
import com.dornemex.abi.imexport.model.PackageMeta;
import com.dornemex.abi.imexport.model.dashboard.DashboardObject;
import com.dornemex.abi.imexport.model.dashboard.DsbRefObject;
import com.dornemex.abi.imexport.model.publish.AbstractPublishObject;
import com.dornemex.abi.imexport.model.publish.LongerSquarePublishObject;
import com.dornemex.abi.imexport.model.publish.dashboard.DsbPublishObject;
import com.dornemex.abi.imexport.model.subject.SubjectObject;
import com.dornemex.abi.manage.domain.impl.SubjectManageDomain;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.vo.ExportThemeVO;
import com.dornemex.abi.manage.model.FolderNode;
import com.dornemex.abi.manage.model.ThemeGroupVO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.publish.lapp.env.LappApiEnum;
import com.dornemex.abi.publish.lapp.model.LappUserContext;
import com.dornemex.abi.publish.lapp.util.LappHelper;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.exception.ScheduleEngineException;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipInputStream;

/**
 * 全量导入导出
 *
 * @ClassName ImportPKGDomain
 */
public class ImportPKGDomain extends AbstractImportDomain {

    /**
     * 用户上下问
     */
    private UserContext userContext;
    /**
     * 事务管理
     */
    private ITransactionManagement tx;
    /**
     * 数据库执行
     */
    private IDBExecutor dbExecutor;
    /**
     * 主题导入
     */
    private SubjectImporter subjectImporter;
    /**
     * 看板导入
     */
    private DashboardImporter dashboardImporter;
    /**
     * lapp 分析包导入
     */
    private AbstractPublishImporter lappPublishImporter;
    /**
     * 调度服务
     */
    private IScheduleEngine scheduleEngine;
    /**
     * 主题分析包导入
     */
    private SubjectPublishImporter subjectPublishImporter;
    /**
     * 看板分析包导入
     */
    private DashboardPublishImporter dashboardPublishImporter;
    /**
     * 嵌入式分析包导入
     */
    private EmbeddedPublishImporter embeddedPublishImporter;
    /**
     * 主题管理域
     */
    private SubjectManageDomain subjectManageDomain;
    /**
     * 分析包收集器
     */
    private IPublishInfoCollector publishInfoCollector;

    /**
     * 用户上下文注册
     *
     * @param userContext 用户上下文
     */
    public void setUserContext(UserContext userContext) {
        // The user context is read once by each importer and by SubjectManageDomain when they are
        // first created, so it must be set before the first import call; a later call to this
        // setter does not reach importers already built.
        this.userContext = userContext;
    }

    /**
     * 数据库执行对象注册
     *
     * @param dbExecutor 数据库执行对象
     */
    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * 事务对象注册
     *
     * @param tx 事务对象
     */
    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    /**
     * 调度服务引擎注册
     *
     * @param scheduleEngine IScheduleEngine scheduleEngine 调度服务引擎
     */
    public void setScheduleEngine(IScheduleEngine scheduleEngine) {
        this.scheduleEngine = scheduleEngine;
    }

    /**
     * 获取 主题导入
     *
     * @return SubjectImporter 主题导入
     */
    private SubjectImporter getSubjectImporter() {
        // Creates the importer on first use and then reuses it, copying the executor, context,
        // transaction, schedule engine and collector as they stand at that moment.
        if (subjectImporter == null) {
            subjectImporter = new SubjectImporter();
            subjectImporter.setDBExecutor(this.dbExecutor);
            subjectImporter.setUserContext(this.userContext);
            subjectImporter.setTx(this.tx);
            subjectImporter.setScheduleEngine(this.scheduleEngine);
            // The collector is passed only here at creation time, so registerPublishInfoCollector
            // must run before the first subject import for publishes to be collected.
            subjectImporter.registerPublishInfoCollector(this.publishInfoCollector);
        }
        return subjectImporter;
    }

    /**
     * 获取 看板导入
     *
     * @return DashboardImporter 看板导入
     */
    private DashboardImporter getDashboardImporter() {
        if (dashboardImporter == null) {
            dashboardImporter = new DashboardImporter();
            dashboardImporter.setDBExecutor(this.dbExecutor);
            dashboardImporter.setUserContext(this.userContext);
            dashboardImporter.setTx(this.tx);
            dashboardImporter.setScheduleEngine(this.scheduleEngine);
            dashboardImporter.registerPublishInfoCollector(this.publishInfoCollector);
        }
        return dashboardImporter;
    }

    /**
     * 获取 lapp 分析包导入器
     *
     * @return AbstractPublishImporter lapp 分析包导入器
     */
    private AbstractPublishImporter getLappPublishImporter() {
        if (lappPublishImporter == null) {
            // Built through PublishImporterFactory rather than a constructor; unlike the subject
            // and dashboard importers it is given no publish info collector.
            lappPublishImporter = PublishImporterFactory.getPublishExporter(2);
            lappPublishImporter.setDBExecutor(this.dbExecutor);
            lappPublishImporter.setUserContext(this.userContext);
            lappPublishImporter.setTx(this.tx);
            lappPublishImporter.setScheduleEngine(this.scheduleEngine);
        }
        return lappPublishImporter;
    }

    /**
     * 获取主题分析包导入器
     *
     * @return SubjectPublishImporter 主题分析包导入器
     */
    private SubjectPublishImporter getSubjectPublishImporter() {
        if (subjectPublishImporter == null) {
            subjectPublishImporter = new SubjectPublishImporter();
            subjectPublishImporter.setDBExecutor(this.dbExecutor);
            subjectPublishImporter.setUserContext(this.userContext);
            subjectPublishImporter.setTx(this.tx);
            subjectPublishImporter.setScheduleEngine(this.scheduleEngine);
            subjectPublishImporter.registerPublishInfoCollector(this.publishInfoCollector);
        }
        return subjectPublishImporter;
    }

    /**
     * 获取看板分析包导入器
     *
     * @return DashboardPublishImporter 看板分析包导入器
     */
    private DashboardPublishImporter getDashboardPublishImporter() {
        // Receives only the executor, user context and transaction; it is given no schedule engine
        // and no collector.
        if (dashboardPublishImporter == null) {
            dashboardPublishImporter = new DashboardPublishImporter();
            dashboardPublishImporter.setDBExecutor(this.dbExecutor);
            dashboardPublishImporter.setUserContext(this.userContext);
            dashboardPublishImporter.setTx(this.tx);
        }
        return dashboardPublishImporter;
    }

    /**
     * 获取嵌入式分析包导入器
     *
     * @return EmbeddedPublishImporter 嵌入式分析包导入器
     */
    private EmbeddedPublishImporter getEmbeddedPublishImporter() {
        if (embeddedPublishImporter == null) {
            // Gets the collector but no schedule engine; importBillPublish drives it through
            // doImportWithoutTx inside the transaction opened there.
            embeddedPublishImporter = new EmbeddedPublishImporter();
            embeddedPublishImporter.setDBExecutor(this.dbExecutor);
            embeddedPublishImporter.setUserContext(this.userContext);
            embeddedPublishImporter.setTx(this.tx);
            embeddedPublishImporter.registerPublishInfoCollector(this.publishInfoCollector);
        }
        return embeddedPublishImporter;
    }

    /**
     * 获取主题管理域
     *
     * @return SubjectManageDomain 主题管理域
     */
    private SubjectManageDomain getSubjectManageDomain() {
        if (subjectManageDomain == null) {
            // Built from the same four shared services; clearOldSubjectData uses it after a
            // successful selected import.
            subjectManageDomain = new SubjectManageDomain(this.userContext, this.tx, this.dbExecutor, this.scheduleEngine);
        }
        return subjectManageDomain;
    }

    /**
     * 分析包收集器注册
     *
     * @param publishInfoCollector 分析包收集器
     */
    public void registerPublishInfoCollector(IPublishInfoCollector publishInfoCollector) {
        // Stored for the importers that take it; importers created earlier keep the collector they
        // were given, so registration has to come first.
        this.publishInfoCollector = publishInfoCollector;
    }

    /**
     * 全量（全部）导入，此处不做处理
     *
     * @param fileName 导入文件路径
     * @return null
     */
    @Override
    public Map<String, String> doImport(String fileName) throws SQLException, AbstractException, IOException {
        // Returns null for any file name; full-package imports go through importSelected and
        // importBillPublish instead.
        return null;
    }

    /**
     * 主题导入文件解析
     *
     * @param zis zis
     * @return FolderNode 主题树
     */
    public FolderNode parseThemeZipFile(ZipInputStream zis) throws MetaParseException {
        // The empty root is returned as is when the package lists no subjects and no dashboards.
        FolderNode root = new FolderNode();
        try {
            PackageMeta meta = new PackageMeta();
            // Reads the current zip entry from the stream as XML and fills PackageMeta from its
            // root element; the caller must have positioned the stream on the metadata entry.
            IXmlElement mateXmlElement = XmlUtil.loadRootElement(ImportUtil.getInputStreamFromZipInputStream(zis));
            meta.fromXml(mateXmlElement);
            List<SubjectObject> subjectObjs = meta.getSubjectObjs();
            List<DashboardObject> dashboardObjs = meta.getDashboardObjs();

            // Subjects are added with type "0" and no related ids, and dashboards with type "1";
            // getAllSubjectOrDashboard and importSelected use the same two codes.
            for (SubjectObject subjectObj : subjectObjs) {
                ThemeVO themeVO = subjectObj.getThemeVO();
                String name = themeVO.getThemeName();
                String id = themeVO.getThemeID();
                String type = "0";
                String groupName = subjectObj.getThemeGroupVO().getThemeGroupName();
                addFloderNode(root, name, id, type, groupName, null);
            }

            for (DashboardObject dashboardObj : dashboardObjs) {
                ThemeVO themeVO = dashboardObj.getThemeVO();
                String name = themeVO.getThemeName();
                String id = themeVO.getThemeID();
                String type = "1";
                String groupName = dashboardObj.getThemeGroupVO().getThemeGroupName();
                List<DsbRefObject> dsbRefObjs = dashboardObj.getDsbRefObjs();
                List<String> relativeSubjectId = new ArrayList<>();
                // A dashboard with no reference list still gets an empty, non-null related id
                // list.
                if (dsbRefObjs != null) {
                    /*
                     * 解析主题关联关系
                     */
                    for (DsbRefObject dsbRefObj : dsbRefObjs) {
                        ReferenceMap referenceMap = dsbRefObj.getReferenceMap();
                        // Only references whose type name resolves to the subject enum value and
                        // whose target id is set are kept. An unknown type name makes valueOf
                        // throw, which ends the parse through the catch below.
                        if (referenceMap.getRefToId() != null && RefTypeEnum.valueOf(referenceMap.getRefType()) == RefTypeEnum.subject) {
                            relativeSubjectId.add(referenceMap.getRefToId());
                        }
                    }
                }
                addFloderNode(root, name, id, type, groupName, relativeSubjectId);
            }
        } catch (Exception e) {
            // Any failure, including a missing theme group or an enum lookup error, is wrapped as
            // MetaParseException, so callers see a single checked type.
            throw new MetaParseException(e);
        }
        return root;
    }

    /**
     * 导入分析包
     *
     * @param fileName       文件全路径
     * @param sourceStrategy 导入策略
     * @param spaceId        空间id
     * @return Map 导入后返回信息
     */
    public Map<String, Object> importBillPublish(String fileName, String sourceStrategy, String spaceId) throws AbstractException {
        // The model collects everything the importer writes, so rollBack and the file cleanup
        // below can undo it on failure.
        ImportParamModel importParamModel = new ImportParamModel();
        importParamModel.setSpaceId(spaceId);

        Throwable exception = null;
        // A fresh key is generated and returned to the caller; this method stores nothing under
        // it.
        String cacheIdKey = UUID.randomUUID().toString();
        try {
            // Joins an existing transaction or starts one; the finally block always calls end, so
            // both exit paths close it.
            this.tx.beginRequired();
            ImportedModel importedModel = parseZipFile(fileName, MetaTypeEnum.pkg);
            PackageMeta packageMeta = importedModel.getPackageMeta();
            Map<String, String> tempFile = importedModel.getTempFileMap();
            importParamModel.setPackageMeta(packageMeta);
            importParamModel.setTempFile(tempFile);
            importParamModel.setFileName(fileName);
            importParamModel.setSourceStrategy(sourceStrategy);

            // The whole package goes through the embedded importer, which fills the model's
            // success files, map files, conflicts and callbacks.
            this.getEmbeddedPublishImporter().doImportWithoutTx(importParamModel);

        } catch (AbstractException e) {
            // Cleanup order: mark rollback, undo remote analyses, delete files already written,
            // then run error callbacks. Framework exceptions are rethrown unchanged, and any other
            // Throwable is wrapped in ImportException.
            this.tx.markRollback();
            exception = e;
            rollBack(importParamModel);
            FileFactory.clearFile(importParamModel.getSuccessImportFiles());
            importParamModel.doErrorCallbacks();
            throw e;
        } catch (Throwable e) {
            this.tx.markRollback();
            exception = e;
            rollBack(importParamModel);
            FileFactory.clearFile(importParamModel.getSuccessImportFiles());
            importParamModel.doErrorCallbacks();
            throw new ImportException(e);
        } finally {
            // The exception variable tells the finally block whether a catch ran; only on success
            // are map files deleted and success callbacks run.
            if (exception == null) {
                deleteMapFile(importParamModel.getNeedDeleteMapFile());
                importParamModel.doSuccessCallbacks();
            }
            this.tx.end();

        }
        // The result holds the new key and the publish conflicts found by the importer, which may
        // be empty.
        Map<String, Object> result = new HashMap<>(2);
        result.put("cacheIdKey", cacheIdKey);
        result.put("conflictPublish", importParamModel.getConfilctPublishList());

        return result;
    }


    /**
     * 封装主题树
     *
     * @param root              theme 树的根节点
     * @param name              文件夹名字
     * @param id                文件夹Id
     * @param type              文件夹类型
     * @param groupName         父文件夹名字
     * @param relativeSubjectId 关联的主题id
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    private void addFloderNode(FolderNode root, String name, String id, String type,
                               String groupName, List<String> relativeSubjectId) throws AbstractIntegratedException, SQLException {
        // A fresh group node is built first; it is used as the probe for the containment check
        // and, if the group is new, becomes the added child.
        FolderNode groupFolderNode = null;
        groupFolderNode = new FolderNode();
        groupFolderNode.setName(groupName);

        // An empty root skips containChild through the short-circuit. A new group gets a random
        // id; an existing group is found by comparing names. For groups "Sales", "Sales", "HR" the
        // root ends with two group nodes and "Sales" holds two items.
        if (root.getChildCount() == 0 || !root.containChild(groupFolderNode)) {
            String groupId = UUID.randomUUID().toString();
            groupFolderNode.setThemeId(groupId);
            root.addChild(groupFolderNode);
        } else {
            for (int i = 0; i < root.getChildCount(); i++) {
                FolderNode child = root.getChildren().get(i);
                if (child.getName().equals(groupName)) {
                    groupFolderNode = child;
                    break;
                }
            }
        }

        // The leaf keeps the theme's own id and type code plus related subject ids, which is null
        // for subjects and a list for dashboards.
        FolderNode folderNode = new FolderNode();
        folderNode.setName(name);
        folderNode.setThemeId(id);
        folderNode.setThemeType(type);
        folderNode.setRelativeTheme(relativeSubjectId);
        groupFolderNode.addChild(folderNode);
    }

    /**
     * 选择性导入主题或者看板
     *
     * @param fileName          文件全路径
     * @param selectedThemeList 选择性导入的主题或者看板
     * @param sourceStrategy    冲突时候选择性导入主题或者看板的策略
     * @param firstTimeImport   是否首次导入
     * @param cacheImportIdKey  缓存id的key
     * @param paramPathPrefix   路由前缀
     * @param spaceId           导入空间id
     * @return map 导入后返回信息
     */
    public Map<String, Object> importSelected(String fileName,
                                              List<ExportThemeVO> selectedThemeList, String sourceStrategy,
                                              boolean firstTimeImport, String cacheImportIdKey, String paramPathPrefix, String spaceId) throws AbstractException {

        // The shared model carries the target space, parsed metadata, temp files, strategy, cached
        // ids and conflicts through every importer called below.
        ImportParamModel importParamModel = new ImportParamModel();
        importParamModel.setSpaceId(spaceId);

        // Returned to the caller; on a first import with conflicts the import ids are also stored
        // in the session under this key.
        String cacheIdKey = UUID.randomUUID().toString();
        // Filled by the subject and dashboard importers with the analysis packages that go to lapp
        // after all themes are imported.
        List<LongerSquarePublishObject> lappSubjectPublishObjects = new ArrayList<>();
        List<DsbPublishObject> lappDsbPublishObjects = new ArrayList<>();
        Throwable exception = null;

        try {
            this.tx.beginRequired();
            ImportedModel importedModel = parseZipFile(fileName, MetaTypeEnum.pkg);
            PackageMeta meta = importedModel.getPackageMeta();
            Map<String, String> tempFile = importedModel.getTempFileMap();
            importParamModel.setPackageMeta(meta);
            importParamModel.setTempFile(tempFile);
            importParamModel.setSourceStrategy(sourceStrategy);
            importParamModel.setFileName(fileName);
            // 设置分析包的空间id和修改人
            List<AbstractPublishObject> publishObjs = meta.getPublishObjs();
            // Every publish object in the package is moved into the target space and marked as
            // modified by the current user before any importer reads it.
            if (CollectionUtils.isNotEmpty(publishObjs)) {
                for (int i = 0; i < publishObjs.size(); i++) {
                    PublishPO publishPO = publishObjs.get(i).getPublishPO();
                    publishPO.setSpaceId(spaceId);
                    publishPO.setModifierId(this.userContext.getUserId());
                }
            }

            // A null or empty selection means import everything; the one source strategy is used
            // both as the theme strategy and as the publish strategy.
            if (CollectionUtils.isEmpty(selectedThemeList)) {
                selectedThemeList = getAllSubjectOrDashboard(meta.getSubjectObjs(), meta.getDashboardObjs(),
                        sourceStrategy, sourceStrategy);
            }

            Map<String, String> cacheImportMapId;
            // On a repeat call the id map saved by an earlier first import is read back from the
            // session by the key the caller passes, so new ids match the earlier attempt. A
            // missing key or session value leaves the model's ids untouched.
            if (!firstTimeImport) {
                IUserSession session = SessionUtil.getUserSessionImpl();
                cacheImportMapId = new HashMap<>();
                if (cacheImportIdKey != null && session.get(cacheImportIdKey) != null) {
                    cacheImportMapId = JsonUtil.decodeFromString(session.get(cacheImportIdKey), Map.class);
                    importParamModel.setImportIds(cacheImportMapId);
                }
            }

            // Subjects are all imported in a first pass and dashboards in a second, so every
            // selected subject has been handled before any dashboard.
            for (ExportThemeVO exportSubjectVO : selectedThemeList) {
                importParamModel.setExportVO(exportSubjectVO);
                String type = exportSubjectVO.getThemeType();
                if (type.equals("0")) {
                    try {
                        // 导入主题
                        getSubjectImporter().doImportWithoutTx(importParamModel, lappSubjectPublishObjects);
                    } catch (EncryptedLicenseCheckException e) {
                        // A license failure skips only that subject: it is logged, the loop goes
                        // on, and the transaction is not marked for rollback.
                        LogUtil.error("import subject check license error", e);
                    }
                }

            }

            // Dashboards use doImport rather than doImportWithoutTx, but they share the same model
            // and run inside the same transaction window.
            for (ExportThemeVO exportDsbVO : selectedThemeList) {
                importParamModel.setExportVO(exportDsbVO);
                String type = exportDsbVO.getThemeType();
                if (type.equals("1")) {
                    // 导入看板
                    getDashboardImporter().doImport(importParamModel, lappDsbPublishObjects);
                }
            }

            boolean connAvailable = false;
            // The lapp connection is checked only when some importer produced lapp publish
            // objects; otherwise connAvailable stays false and the lapp steps are skipped.
            if (!lappSubjectPublishObjects.isEmpty() || !lappDsbPublishObjects.isEmpty()) {
                connAvailable = LappHelper.isConnAvailable();
            }

            // The lapp steps are also skipped when the target space equals the preset user id. A
            // null space id compares unequal, so it does not block them.
            if (connAvailable && !IntegratedHelper.getPresetUserId().equals(spaceId)) {
                // 存储到lapp
                getLappPublishImporter().doImport(paramPathPrefix, importParamModel, lappSubjectPublishObjects, lappDsbPublishObjects);
                // 保存分析包
                saveLappPublishObjects(importParamModel, lappSubjectPublishObjects, lappDsbPublishObjects);
            }

            // Import ids are cached only on a first import that found conflicts; the caller then
            // repeats with firstTimeImport false and the returned cacheIdKey.
            if (firstTimeImport && importParamModel.getConflictList().size() > 0) {
                IUserSession session = SessionUtil.getUserSessionImpl();
                // 第一次点击导入，将选择性导入的id缓存
                session.set(cacheIdKey, JsonUtil.encodeToString(importParamModel.getImportIds()));
            }

        } catch (AbstractException e) {
            // Same cleanup order as in importBillPublish: rollback mark, remote analysis rollback,
            // file clearing, error callbacks, then rethrow or wrap.
            this.tx.markRollback();
            exception = e;
            rollBack(importParamModel);
            FileFactory.clearFile(importParamModel.getSuccessImportFiles());
            importParamModel.doErrorCallbacks();

            throw e;
        } catch (Throwable e) {
            this.tx.markRollback();
            exception = e;
            rollBack(importParamModel);
            FileFactory.clearFile(importParamModel.getSuccessImportFiles());
            importParamModel.doErrorCallbacks();

            throw new ImportException(e);
        } finally {
            // Success-only steps run before tx.end: delete lapp large thumbnails for overwritten
            // publishes, delete map files, clear old subject data, then success callbacks.
            if (exception == null) {
                deleteLargeThumb(importParamModel);
                deleteMapFile(importParamModel.getNeedDeleteMapFile());
                clearOldSubjectData(importParamModel);
                importParamModel.doSuccessCallbacks();
            }
            this.tx.end();

        }

        // After the transaction ends, new dashboard ids and publish uids are cached under the file
        // name, but only when there were conflicts and something to cache.
        if (importParamModel.getConflictList().size() > 0 && importParamModel.getCacheDsbIdAndUid().size() > 0) {
            // 将选择性导入的看板新生成的id和新生成的分析包uid存入缓存
            IUserSession session = SessionUtil.getUserSessionImpl();
            session.set(fileName, JsonUtil.encodeToString(importParamModel.getCacheDsbIdAndUid()));
        }

        // The caller gets the cache key, the theme conflicts and the publish conflicts; both
        // conflict lists come from the shared model.
        Map<String, Object> result = new HashMap<>();
        result.put("cacheIdKey", cacheIdKey);
        result.put("conflictTheme", importParamModel.getConflictList());
        result.put("conflictPublish", importParamModel.getConfilctPublishList());

        return result;
    }

    /**
     * Saves lapp publish objects after the lapp import: each old publish id is mapped to its new
     * id, and an object is saved unless it is a duplicate without the overwrite flag.
     */
    private void saveLappPublishObjects(ImportParamModel importParamModel, List<LongerSquarePublishObject> lappSubjectPublishObjects,
                                        List<DsbPublishObject> lappDsbPublishObjects) throws IOException, AbstractException, SQLException, XmlParsingException {

        // 处理主题分析包
        for (LongerSquarePublishObject lappSubjectPublishObject : lappSubjectPublishObjects) {

            PublishPO publishPO = lappSubjectPublishObject.getPublishPO();
            // The new id comes from the map filled during import; it is the key for the duplicate
            // lookup.
            String newPublishId = importParamModel.getNewPublishIdMap().get(publishPO.getId());

            boolean isDuplicate = false;
            // A missing entry counts as not a duplicate. For duplicateMap {N1=true}, an object
            // mapped to N1 with overwrite false is skipped, while one mapped to N2 is saved.
            if (importParamModel.getDuplicateMap().containsKey(newPublishId)) {
                isDuplicate = importParamModel.getDuplicateMap().get(newPublishId);
            }

            // Subject publishes are saved with savePublishWithoutTx and dashboard publishes with
            // savePublish; both get a null second argument and the shared model.
            if (!isDuplicate || publishPO.isOverwrite()) {
                getSubjectPublishImporter().savePublishWithoutTx(lappSubjectPublishObject, null, importParamModel);
            }
        }

        // 处理看板分析包
        for (DsbPublishObject dsbPublishObject : lappDsbPublishObjects) {

            PublishPO publishPO = dsbPublishObject.getPublishPO();
            String newPublishId = importParamModel.getNewPublishIdMap().get(publishPO.getId());

            boolean isDuplicate = false;
            if (importParamModel.getDuplicateMap().containsKey(newPublishId)) {
                isDuplicate = importParamModel.getDuplicateMap().get(newPublishId);
            }

            if (!isDuplicate || publishPO.isOverwrite()) {
                getDashboardPublishImporter().savePublish(dsbPublishObject, null, importParamModel);
            }
        }
    }

    /**
     * 清理旧的主题相关数据
     *
     * @param importParamModel 入参对象
     */
    private void clearOldSubjectData(ImportParamModel importParamModel) {
        // Runs only after a successful selected import, for subjects an importer marked as needing
        // their old file data removed.
        List<String> needDeleteFileSubjectId = importParamModel.getNeedDeleteFileSubjectId();
        String spaceId = importParamModel.getSpaceId();

        // The try encloses the whole loop, so the first failure is logged and ends the loop; the
        // remaining subjects are not cleared and the import still succeeds.
        try {
            for (int i = 0; i < needDeleteFileSubjectId.size(); i++) {
                String subjectId = needDeleteFileSubjectId.get(i);
                getSubjectManageDomain().clearOldSubjectData(spaceId, subjectId);
            }
        } catch (ModelParseException e) {
            LogUtil.error("clear subject data error", e);
        } catch (AbstractIntegratedException e) {
            LogUtil.error("clear subject data error", e);
        } catch (SQLException e) {
            LogUtil.error("clear subject data error", e);
        } catch (ScheduleEngineException e) {
            LogUtil.error("clear subject data error", e);
        } catch (EncryptedLicenseCheckException e) {
            LogUtil.error("clear subject data error", e);
        }
    }

    private void deleteMapFile(List<String> fileNames) {
        // A null list does nothing. Each name is resolved as a MAP persistent file for the current
        // user, and only files that exist are deleted.
        if (fileNames != null) {
            for (String fileName : fileNames) {
                IFileUpdater file = FileFactory.newFileUpdater(this.userContext, PersistentFileType.MAP, fileName);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Collects every analysis id recorded during the import, the values of analysisIdMap, so the
     * lapp side can undo them.
     */
    private void rollBack(ImportParamModel importParamModel) {
        Map<String, String> analysisIdMap = importParamModel.getAnalysisIdMap();
        List<String> analysisIds = new ArrayList<>();
        if (analysisIdMap != null && analysisIdMap.size() > 0) {
            for (Map.Entry<String, String> analysisIdEntry : analysisIdMap.entrySet()) {
                String analysisId = analysisIdEntry.getValue();
                analysisIds.add(analysisId);
            }
        }

        // Nothing is posted when no analyses were created. Otherwise the ids go as a JSON array,
        // with the current user id and the stored user type as parameters.
        if (analysisIds.size() > 0) {
            Map<String, String> paramMap = new HashMap<>(16);
            paramMap.put("lappUserId", this.userContext.getUserId());
            paramMap.put("lappUserType", LappUserContext.UserType.YZJ_OPENID.toPersistance());
            LappHelper.post(LappApiEnum.QIMG_GET_LAPP_ROLL_BACK_URL, null, JsonUtil.encodeToString(analysisIds), paramMap);
        }
    }

    /**
     * Finds analysis ids whose publish id is the old id of a publish being overwritten, and asks
     * lapp to delete their large thumbnails.
     */
    private void deleteLargeThumb(ImportParamModel importParamModel) {
        Map<String, String> analysisIdMap = importParamModel.getAnalysisIdMap();
        Map<String, String> needOverwritePublishIdMap = importParamModel.getNeedOverwritePublishId();
        List<String> analysisIds = new ArrayList<>();
        if (analysisIdMap != null && analysisIdMap.size() > 0) {
            for (Map.Entry<String, String> entry : analysisIdMap.entrySet()) {
                // analysisIdMap keys are matched against the values of needOverwritePublishId. For
                // analysisIdMap {P1=A1, P2=A2} and needOverwritePublishId {N1=P2}, only A2 is
                // sent.
                if (needOverwritePublishIdMap != null && needOverwritePublishIdMap.size() > 0) {
                    for (Map.Entry<String, String> newPublishIdEntry : needOverwritePublishIdMap.entrySet()) {
                        String oldPublishId = newPublishIdEntry.getValue();
                        // If two overwrite entries point to the same old id, the analysis id is
                        // added once for each, so the list can hold repeats.
                        if (oldPublishId != null && entry.getKey().equals(oldPublishId)) {
                            String analysisId = entry.getValue();
                            analysisIds.add(analysisId);
                        }
                    }
                }
            }
        }

        // Posted only when at least one id matched, with the same user parameters as rollBack.
        if (analysisIds.size() > 0) {
            Map<String, String> paramMap = new HashMap<>(16);
            paramMap.put("lappUserId", this.userContext.getUserId());
            paramMap.put("lappUserType", LappUserContext.UserType.YZJ_OPENID.toPersistance());
            LappHelper.post(LappApiEnum.QIMG_GET_LAPP_DELETE_LARGE_THUMB_URL, null, JsonUtil.encodeToString(analysisIds), paramMap);
        }
    }

    /**
     * 将导入的主题和看板都选中
     *
     * @param subjectObjs     主体
     * @param dashboardObjs   看板
     * @param strategy        导入策略
     * @param publishStrategy 分析包导入策略
     * @return List 导入信息
     */
    private List<ExportThemeVO> getAllSubjectOrDashboard(List<SubjectObject> subjectObjs,
                                                         List<DashboardObject> dashboardObjs, String strategy, String publishStrategy) throws IOException,
            MetaParseException, XmlParsingException, ModelParseException, ImportException, ImportMetaFileException, ImportMetaTypeException {
        // Subjects come first with type "0", then dashboards with type "1", each carrying its
        // theme and group ids, names and description. The capacity of 10 only sizes the list at
        // the start.
        List<ExportThemeVO> exportVOList = new ArrayList<>(10);
        for (SubjectObject subjectObj : subjectObjs) {
            ThemeVO subjectVO = subjectObj.getThemeVO();
            ThemeGroupVO subjectGroupVO = subjectObj.getThemeGroupVO();

            ExportThemeVO exportSubjectVO = new ExportThemeVO();
            exportSubjectVO.setDescription(subjectVO.getDescription());
            exportSubjectVO.setThemeGroupID(subjectGroupVO.getThemeGroupID());
            exportSubjectVO.setThemeGroupName(subjectGroupVO.getThemeGroupName());
            exportSubjectVO.setThemeID(subjectVO.getThemeID());
            exportSubjectVO.setThemeName(subjectVO.getThemeName());
            exportSubjectVO.setThemeType("0");
            exportSubjectVO.setStrategy(strategy);
            exportSubjectVO.setPublishStrategy(publishStrategy);

            exportVOList.add(exportSubjectVO);
        }

        // Dashboards get the same strategy and publish strategy as subjects, so one call applies a
        // single policy to every item in the package.
        for (DashboardObject dashboardObj : dashboardObjs) {
            ThemeVO dsbVO = dashboardObj.getThemeVO();
            ThemeGroupVO dsbGroupVO = dashboardObj.getThemeGroupVO();

            ExportThemeVO exportDsbtVO = new ExportThemeVO();
            exportDsbtVO.setDescription(dsbVO.getDescription());
            exportDsbtVO.setThemeGroupID(dsbGroupVO.getThemeGroupID());
            exportDsbtVO.setThemeGroupName(dsbGroupVO.getThemeGroupName());
            exportDsbtVO.setThemeID(dsbVO.getThemeID());
            exportDsbtVO.setThemeName(dsbVO.getThemeName());
            exportDsbtVO.setThemeType("1");
            exportDsbtVO.setStrategy(strategy);
            exportDsbtVO.setPublishStrategy(publishStrategy);

            exportVOList.add(exportDsbtVO);
        }

        return exportVOList;
    }

    /**
     * 数据导入后的收集器
     *
     * @ClassName IPublishInfoCollector
     */
    public interface IPublishInfoCollector {
        /**
         * 收集分析包
         *
         * @param importType 导入类型
         * @param publish    导入的分析包
         */
        void collectPublishInfo(String importType, PublishPO publish);

        /**
         * 清除数据
         */
        void clear();
    }
}
