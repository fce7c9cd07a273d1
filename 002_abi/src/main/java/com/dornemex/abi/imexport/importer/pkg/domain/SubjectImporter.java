/*
 * Imports the themes of an unpacked package into a space, but only the one whose ID equals the
 * requested export entry. For that theme it reads the serialized Box data model from an uploaded
 * temp file, creates or reuses the theme group, and saves the theme under the caller's conflict
 * strategy. It then saves the box and imports schemas with their code and map references, publish
 * objects, dashboard references and referenced macros, and finally runs the integration import
 * once. Collaborators are built lazily from the injected user context, transaction manager, DB
 * executor and schedule engine, so the setters must run before any import.
 * ImportParamModel.getImportIds is a shared map from package names or old IDs to new IDs that
 * later steps read back.
 */
package com.dornemex.abi.imexport.importer.pkg.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.ref.model.PathModel;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.dashboard.dao.DashboardDao;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.source.IFileSavable;
import com.dornemex.abi.filesystem.exception.QingFileStorageLimitException;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.imexport.importer.exception.ImportSubjectException;
import com.dornemex.abi.imexport.importer.pkg.integration.IntegrationImportHelper;
import com.dornemex.abi.imexport.importer.pkg.model.ImportParamModel;
import com.dornemex.abi.imexport.importer.pkg.publish.SubjectPublishImporter;
import com.dornemex.abi.imexport.importer.pkg.source.CodeImporter;
import com.dornemex.abi.imexport.importer.pkg.source.MacroImporter;
import com.dornemex.abi.imexport.importer.pkg.source.MapImporter;
import com.dornemex.abi.imexport.model.PackageMeta;
import com.dornemex.abi.imexport.model.SchemaInfo;
import com.dornemex.abi.imexport.model.SchemaObject;
import com.dornemex.abi.imexport.model.publish.LongerSquarePublishObject;
import com.dornemex.abi.imexport.model.resource.ExportDBConnInfo;
import com.dornemex.abi.imexport.model.resource.ExportMacro;
import com.dornemex.abi.imexport.model.resource.Resources;
import com.dornemex.abi.imexport.model.subject.AnalysisObject;
import com.dornemex.abi.imexport.model.subject.DataModelingObject;
import com.dornemex.abi.imexport.model.subject.SubjectObject;
import com.dornemex.abi.imexport.oplog.ImexportOpLogEnum;
import com.dornemex.abi.imexport.util.ImExportUtil;
import com.dornemex.abi.macro.exception.MacroException;
import com.dornemex.abi.macro.exception.NoMacroManagePermException;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.IThemeGroupDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.dao.impl.ThemeGroupDaoImpl;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.manage.domain.impl.SubjectManageDomain;
import com.dornemex.abi.manage.domain.impl.ThemeMangeDomainFactory;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.exception.ImportThemeFileSizeLimitException;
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
import com.dornemex.abi.publish.dao.DashboardPublishDao;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.schema.domain.SchemaDomain;
import com.dornemex.abi.schema.model.SchemaAttrVO;
import com.dornemex.abi.schema.model.SchemaBO;
import com.dornemex.abi.schema.model.SchemaVO;
import com.dornemex.abi.subject.dao.BoxSerializationUtil;
import com.dornemex.abi.util.BoxUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.ModelBookUtil;
import com.dornemex.abi.util.OpLogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SubjectImporter {
    private com.dornemex.abi.common.context.UserContext userContext;
    private ITransactionManagement tx;
    private com.dornemex.abi.common.dao.IDBExecutor dbExecutor;
    private IThemeGroupDao iThemeGroupDao;
    private IThemeDao iThemeDao;
    private SchemaDomain schemaDomain;
    private SubjectManageDomain subjectManageDomain;
    private SchemaManageDao schemaManageDao;
    private MapImporter mapImporter;
    private CodeImporter codeImporter;
    private SubjectPublishImporter subjectPublishImporter;
    private IScheduleEngine scheduleEngine;
    private MacroImporter macroImporter;
    /**
     * Cache of theme-management domains keyed by theme type string, filled on demand by
     * getThemeManageDomain.
     */
    private Map<String, AbstractThemeManageDomain> themeManageDomainMap;
    private MapManageDomain mapManageDomain;
    private DashboardDao dashboardDao;
    private DashboardPublishDao dashboardPublishDao;
    /**
     * Handed to SubjectPublishImporter only when that importer is first built, so it must be
     * registered before the first import; a later registration does not reach an importer that
     * already exists.
     */
    private ImportPKGDomain.IPublishInfoCollector publishInfoCollector;

    public void setUserContext(com.dornemex.abi.common.context.UserContext userContext) {
        this.userContext = userContext;
    }

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }
    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    public void setScheduleEngine(IScheduleEngine scheduleEngine) {
        this.scheduleEngine = scheduleEngine;
    }

    /**
     * Each lazy getter builds its collaborator once from the fields set at that moment; changing
     * dbExecutor, tx or userContext afterwards does not affect instances that are already cached.
     */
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

    private SchemaDomain getSchemaDomain() {
        if (schemaDomain == null) {
            // Schema saving needs both the transaction manager and the executor, so both are wired
            // before the instance is cached.
            schemaDomain = new SchemaDomain();
            schemaDomain.setTx(tx);
            schemaDomain.setDBExecutor(dbExecutor);
        }
        return schemaDomain;
    }

    private SubjectManageDomain getSubjectManageDomain() {
        if (subjectManageDomain == null) {
            // Unlike the DAOs, this domain also needs the schedule engine, so setScheduleEngine
            // must run before the first box save or dashboard reference update.
            subjectManageDomain = new SubjectManageDomain(userContext, tx, dbExecutor, scheduleEngine);
        }
        return subjectManageDomain;
    }

    private SchemaManageDao getSchemaManageDao() {
        if (schemaManageDao == null) {
            schemaManageDao = new SchemaManageDao(dbExecutor);
        }
        return schemaManageDao;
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

    private SubjectPublishImporter getSubjectPublishImporter() {
        if (subjectPublishImporter == null) {
            subjectPublishImporter = new SubjectPublishImporter();
            subjectPublishImporter.setDBExecutor(dbExecutor);
            subjectPublishImporter.setUserContext(userContext);
            subjectPublishImporter.setTx(tx);
            subjectPublishImporter.setScheduleEngine(scheduleEngine);

            // Collector registration happens once here, inside the null check, so it is tied to
            // the first construction.
            subjectPublishImporter.registerPublishInfoCollector(publishInfoCollector);
        }
        return subjectPublishImporter;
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

    private DashboardDao getDashboardDao() {
        if (dashboardDao == null) {
            dashboardDao = new DashboardDao(dbExecutor);
        }
        return dashboardDao;
    }

    private DashboardPublishDao getDashboardPublishDao() {
        if (dashboardPublishDao == null) {
            dashboardPublishDao = new DashboardPublishDao(dbExecutor);
        }
        return dashboardPublishDao;
    }

    private MacroImporter getMacroImporter() {
        if (macroImporter == null) {
            macroImporter = new MacroImporter(userContext, tx, dbExecutor);
        }
        return macroImporter;
    }

    /**
     * Resolves the manage domain for a theme type through ThemeMangeDomainFactory. computeIfAbsent
     * stores nothing when the factory returns null, so an unsupported type is never cached: it
     * raises ThemeManagementException each time and retries the factory on the next call.
     */
    private AbstractThemeManageDomain getThemeManageDomain(String themeType) throws ThemeManagementException {
        if (themeManageDomainMap == null) {
            themeManageDomainMap = new HashMap<>(4);
        }
        AbstractThemeManageDomain themeManageDomain = themeManageDomainMap.computeIfAbsent(themeType, type -> ThemeMangeDomainFactory.create(themeType, userContext, tx, dbExecutor, scheduleEngine));
        if (themeManageDomain == null) {
            throw new ThemeManagementException(new UnsupportedOperationException("unsupported ThemeType:" +themeType));
        }
        return themeManageDomain;
    }

    public void registerPublishInfoCollector(ImportPKGDomain.IPublishInfoCollector publishInfoCollector) {
        this.publishInfoCollector = publishInfoCollector;
    }
    /**
     * 导入单个主题
     * @param importParamModel 导入参数
     * @param lappSubjectPublishObjects 发布对象的集合
     */
    public void doImportWithoutTx(ImportParamModel importParamModel, List<LongerSquarePublishObject> lappSubjectPublishObjects) throws ImportThemeFileSizeLimitException, ImportSubjectException, EncryptedLicenseCheckException {
        String userId = userContext.getUserId();
        String spaceId = importParamModel.getSpaceId();
        PackageMeta meta = importParamModel.getPackageMeta();
        ExportThemeVO exportSubjectVO = importParamModel.getExportVO();
        Map<String, String> importIds = importParamModel.getImportIds();
        List<SubjectObject> subjectObjs = meta.getSubjectObjs();
        List<ExportThemeVO> conflictExportList = importParamModel.getConflictList();
        // Collects macro UIDs from every imported box across loop iterations; the whole set is
        // passed to the macro import after each subject.
        Set<String> macroUids = new HashSet<>();

        // Set once this call creates a theme group, so a conflict that skips the theme can delete
        // that group again and drop it from importIds.
        boolean addGroup = false;
        try {
            for (SubjectObject subjectObj : subjectObjs) {
                // 判断是否需要导入此主题
                ThemeVO subjectVO = subjectObj.getThemeVO();
                // Only the subject whose ID equals the export entry's theme ID is imported; every
                // other subject in the package is skipped.
                if (!exportSubjectVO.getThemeID().equals(subjectVO.getThemeID())) {
                    continue;
                }
                //获取数据建模目录
                DataModelingObject dataModelingObj = subjectObj.getDataModelingObj();
                // getTempFile maps names inside the package to uploaded temp file names. With no
                // entry, box stays an empty new Box and the box-saving branch below is skipped.
                String boxFileName = importParamModel.getTempFile().get(dataModelingObj.getBoxFileName());
                com.dornemex.abi.data.model.designtime.Box box = new com.dornemex.abi.data.model.designtime.Box();
                InputStream boxOrignalStream = null;
                if (boxFileName != null) {
                    boxOrignalStream = BoxUtil.getBoxStreamByFileName(boxFileName, TempFileType.UPLOAD);
                    if (boxOrignalStream != null) {
                        box = BoxSerializationUtil.toModel(boxOrignalStream, true);
                    }
                }

                //发布覆盖策略是否是覆盖
                boolean publishOverWrite = false;
                String publishStrategy = exportSubjectVO.getPublishStrategy();
                // publishOverWrite is true only when the publish strategy equals the persisted
                // form of overwrite; null or any other value leaves it false.
                if (publishStrategy != null && ExportThemeVO.StrategyType.overwrite.toPersistance().equals(publishStrategy)) {
                    publishOverWrite = true;
                }

                //获取主题分组目录
                ThemeGroupVO themeGroupVO = subjectObj.getThemeGroupVO();
                String groupId = null;
                //同包下多个主题归属于同一主题分组是，groupId赋值
                if (importIds.get(themeGroupVO.getThemeGroupName()) != null) {
                    groupId = importIds.get(themeGroupVO.getThemeGroupName());
                } else {
                    //新建主题分组，分组重名时使用已有分组
                    ThemeGroupPO groupPO = new ThemeGroupPO();
                    groupPO.setThemeGroupName(themeGroupVO.getThemeGroupName());
                    groupPO.setUserID(userId);
                    groupPO.setSpaceId(spaceId);
                    try {
                        // saveThemeGroup returns the new group ID; a duplicate name raises
                        // ThemeGroupDuplicateNameException and the existing group with that name
                        // in the space is used instead, with addGroup left unchanged.
                        groupId = getThemeGroupDao().saveThemeGroup(groupPO);
                        addGroup = true;
                    } catch (ThemeGroupDuplicateNameException e) {
                        ThemeGroupVO newThemeGroupVO = getThemeGroupDao().loadThemeGroupByGroupName(spaceId, themeGroupVO.getThemeGroupName());
                        groupId = newThemeGroupVO.getThemeGroupID();
                    }
                }
                // Recorded so that later themes of the same group reuse this ID.
                importIds.put(themeGroupVO.getThemeGroupName(), groupId);

                String subjectId = null;
                String oldSubjectId = subjectVO.getThemeID();
                ThemePO themePO = new ThemePO();
                String oldSubjectName = subjectVO.getThemeName();
                try {
                    themePO.setThemeName(subjectVO.getThemeName());
                    // Theme type "0" is used consistently for this importer: in the saved theme,
                    // in loadThemeByName and in getThemeManageDomain.
                    themePO.setThemeType("0");
                    themePO.setDescription(subjectVO.getDescription());
                    themePO.setUserID(userId);
                    themePO.setGroupID(groupId);
                    // A duplicate theme name in the group throws ThemeNameDuplicateException,
                    // which routes control into the conflict handling below.
                    subjectId = getThemeDao().saveOrUpdateTheme(themePO);
                    addOpLog(themeGroupVO.getThemeGroupName(), themePO.getThemeName());
                } catch (ThemeNameDuplicateException e) {
                    ThemeVO originTheme = getThemeDao().loadThemeByName(groupId, subjectVO.getThemeName(), "0");
                    // Asks the type-"0" manage domain which of the clashing theme's IDs are locked
                    // by other users; any result marks the export entry as not overridable before
                    // the strategy is checked.
                    List<String> lockedByOthers = getThemeManageDomain("0").
                            filterThemeIdsLockedByOthers(spaceId, Collections.singletonList(originTheme.getThemeID()), false, new ArrayList<>(4));
                    if (lockedByOthers.size() > 0) {
                        // canNotOverride
                        exportSubjectVO.setOverridable(false);
                    }
                    // 主题命名冲突（数据库名称唯一）进数据库判断是否需要名称重命名或者覆盖导入
                    if (exportSubjectVO.getStrategy() == null) {
                        //strategy为null，记录冲突列表并删除新建的分组
                        conflictExportList.add(exportSubjectVO);
                        // The new group is removed only if this call created it, so a pre-existing
                        // group found through the duplicate-name path is kept. continue skips the
                        // rest of this subject, including the box, schemas, publish and macro
                        // import.
                        if (addGroup) {
                            getThemeGroupDao().deleteThemeGroup(spaceId, groupId);
                            importIds.remove(themeGroupVO.getThemeGroupName());
                        }
                        continue;
                    } else {
                        // valueOf throws IllegalArgumentException for a string that names no
                        // StrategyType; the outer catch wraps it into ImportSubjectException.
                        ExportThemeVO.StrategyType strategyType = ExportThemeVO.StrategyType.valueOf(exportSubjectVO.getStrategy());
                        if (strategyType == ExportThemeVO.StrategyType.overwrite) {
                            // Overwrite is refused when a lock by another user cleared overridable
                            // above; the entry then goes to the conflict list just as with a null
                            // strategy.
                            if (!exportSubjectVO.isOverridable()) {
                                conflictExportList.add(exportSubjectVO);
                                if (addGroup) {
                                    getThemeGroupDao().deleteThemeGroup(spaceId, groupId);
                                    importIds.remove(themeGroupVO.getThemeGroupName());
                                }
                                continue;
                            }
                            //覆盖导入主题
                            overwriteImportSubject(spaceId, themePO, themeGroupVO);
                            // overwriteImportSubject leaves the reused or saved theme ID in
                            // themePO, which becomes the new subject ID.
                            subjectId = themePO.getThemeID();
                        } else if (strategyType == ExportThemeVO.StrategyType.rename) {
                            //重命名导入主题
                            renameImportTheme(spaceId, themePO, themeGroupVO);
                            // renameImportTheme stores the ID of the renamed insert in themePO.
                            subjectId = themePO.getThemeID();
                        }
                    }
                }

                // Maps the package's theme ID to the ID in this space, for later lookups through
                // importIds.
                importIds.put(oldSubjectId, subjectId);

                if (boxFileName != null) {
                    // 收集数据建模中引用的宏
                    List<String> macroUidsInBox = box.collectMacroUid();
                    macroUids.addAll(macroUidsInBox);

                    List<AbstractSource> sourceList = box.getSources();
                    if (sourceList != null) {
                        for (AbstractSource source : sourceList) {
                            // File-backed sources point at package-relative URLs that are
                            // rewritten to temp files. The lookup key is the old URL plus the file
                            // name's last extension: name "sales.2023.xlsx" with URL "f1" gives
                            // key "f1.xlsx". A name without a dot gives key "f1". A key missing
                            // from the map yields null as the new URL.
                            if (source instanceof IFileSavable) {
                                String fileName = ((IFileSavable) source).getFileName();
                                String fileExtension = "";
                                if (fileName.indexOf(".") > -1) {
                                    fileExtension = fileName.substring(fileName.lastIndexOf("."));
                                }
                                String tempFilePathName = ((IFileSavable) source).getFileUrl();
                                ((IFileSavable) source).setFileUrl(importParamModel.getTempFile().get(tempFilePathName + fileExtension));
                            }
                        }
                    }
                    // The first stream was already read by BoxSerializationUtil.toModel, so a
                    // fresh stream of the same temp file is opened for doSave, which gets both the
                    // model with rewritten URLs and the raw content.
                    InputStream boxStream = BoxUtil.getBoxStreamByFileName(boxFileName, TempFileType.UPLOAD);
                    getSubjectManageDomain().doSave(spaceId, userId, subjectId, themePO.getThemeName(), box, importParamModel.getSuccessImportFiles(), boxStream);
                } else {
                    // 覆盖导入且boxfile不存在时，记录需要删除文件的主题
                    String strategyType;
                    // The assignment inside the condition lets valueOf run only on a non-null
                    // strategy.
                    if ((strategyType = exportSubjectVO.getStrategy()) != null
                            && ExportThemeVO.StrategyType.valueOf(strategyType) == ExportThemeVO.StrategyType.overwrite) {
                        importParamModel.getNeedDeleteFileSubjectId().add(subjectId);
                    }
                }
                // 导入分析目录
                importSchema(importParamModel, subjectObj, subjectId);

                // subjectVO now carries the new ID, while oldSubjectId is passed separately so the
                // publish importer can relate old and new.
                subjectVO.setThemeID(subjectId);
                subjectVO.setThemeType("0");
                getSubjectPublishImporter().doImportWithoutTx(importParamModel, subjectVO, oldSubjectId, publishOverWrite, lappSubjectPublishObjects);

                // Uses the theme name from the package, not a name changed by renameImportTheme,
                // because the cached dashboard references are keyed by the package path.
                updateDsbRefToIdOfImport(themeGroupVO.getThemeGroupName(), groupId, oldSubjectName, subjectId, importParamModel.getFileName());
                //资产中的宏导入与数据库交互
                importMacroAndDBConnInfoWithoutTx(importParamModel, macroUids);
            }

            //整合导入
            importIntegrationWithoutTx(importParamModel);
        } catch (QingFileStorageLimitException e) {
            // Storage limit failures get their own exception type; the catch below turns
            // everything else, runtime exceptions included, into ImportSubjectException.
            throw new ImportThemeFileSizeLimitException(e);
        }catch (Exception e) {
            throw new ImportSubjectException(e);
        }
    }

    private void addOpLog(String groupName, String themeName) {
        // Parameter order is theme name first, then group name, as the op-log description expects.
        List<String> params = new ArrayList<>(2);
        params.add(themeName);
        params.add(groupName);
        OpLogUtil.addLog(new OpLogBO(OpLogActionType.IMPORT, ImexportOpLogEnum.ImportQingAnalysisGroupDirBizTheme.getOpDesc(), params));
    }

    /**
     *  整合导入
     *  @param importParamModel 导入参数
     */
    private void importIntegrationWithoutTx(ImportParamModel importParamModel) {
        IntegrationImportHelper.importIntegrationWithoutTx(userContext, dbExecutor, importParamModel);
    }

    /**
     * 导入宏和DB链接信息
     */
    private void importMacroAndDBConnInfoWithoutTx(ImportParamModel importParamModel, Set<String> macroUids)
            throws MacroException, AbstractIntegratedException, SQLException, NoMacroManagePermException {
        // Pairs each collected UID with every package macro of equal UID; a UID with no matching
        // macro is skipped without error. The work grows with the number of UIDs times the number
        // of macros.
        PackageMeta meta = importParamModel.getPackageMeta();
        Resources resources = meta.getResources();
        List<ExportMacro> macros = resources.getMacros();
        List<ExportDBConnInfo> dbConnInfos = resources.getDBConnInfos();
        Iterator<String> iterator = macroUids.iterator();
        while (iterator.hasNext()) {
            String macroUid = iterator.next();
            for (ExportMacro macro : macros) {
                if (macro.getUid().equals(macroUid)) {
                    // Each matching macro is imported together with all DB connection infos of the
                    // package.
                    getMacroImporter().doImportWithoutTx(importParamModel, macro, dbConnInfos);
                }
            }
        }
    }

    /**
     * 从package中导入分析目录中的schema
     */
    private void importSchema(ImportParamModel importParamModel, SubjectObject subjectObj, String subjectId) throws AbstractException, SQLException, XmlParsingException, IOException {
        Map<String, String> tempFile = importParamModel.getTempFile();
        Map<String, String> importIds = importParamModel.getImportIds();
        // 导入分析目录
        AnalysisObject analysisObj = subjectObj.getAnalysisObj();
        List<SchemaObject> schemaObjs = analysisObj.getSchemaObjs();
        String spaceId = importParamModel.getSpaceId();
        String userId = userContext.getUserId();
        // A null schema list means the analysis directory holds no schemas and nothing is saved.
        if (schemaObjs != null) {
            for (SchemaObject schemaObj : schemaObjs) {
                SchemaInfo schemaInfo = schemaObj.getSchemaInfo();
                SchemaBO schemaBO = schemaInfo.getSchemaBO();
                // The schema content is read from the uploaded temp file found through the package
                // file name in getTempFile.
                ModelBook modelBook = ModelBookUtil.fromFile(TempFileType.UPLOAD, tempFile.get(schemaInfo.getSchemaContentFile()));
                List<OutsideReference> outSideRefs = schemaObj.getOutSideRefs();

                if (CollectionUtils.isNotEmpty(outSideRefs)) {
                    for (OutsideReference outsideReference : outSideRefs) {
                        // Only references typed exactly "Code" go to CodeImporter; every other
                        // type is treated as a map reference.
                        if ("Code".equals(outsideReference.getRefType())) {
                            getCodeImporter().importOutSideReference(importIds, importParamModel, outsideReference);
                        } else {
                            importMapOutSideReference(importIds, importParamModel, outsideReference);
                        }
                    }
                    // References are fixed in the model book only after all of them have been
                    // resolved, so it sees the new IDs or cleared IDs written into outSideRefs.
                    modelBook.fixReferences(outSideRefs);
                }
                // Attributes are copied field by field from the package's SchemaBO into a fresh
                // SchemaAttrVO that is stored with the model book.
                SchemaAttrVO schemaAttr = new SchemaAttrVO();
                schemaAttr.setIsDefault(schemaBO.IsDefault());
                schemaAttr.setSchemaName(schemaBO.getSchemaName());
                schemaAttr.setSchemaType(schemaBO.getSchemaType());
                schemaAttr.setSource(schemaBO.getSource());
                schemaAttr.setSeq(schemaBO.getSeq());
                SchemaVO vo = new SchemaVO();
                vo.setSchemaContent(modelBook);
                vo.setSchemaAttr(schemaAttr);
                getSchemaDomain().saveSchemaWithoutTx(subjectId, spaceId, userId, vo);
            }
        }
    }

    private void importMapOutSideReference(Map<String, String> importIds, ImportParamModel importParamModel, OutsideReference outsideReference) throws AbstractIntegratedException, SQLException, MapException {
        // Forces the type to "Map", because importSchema sends every non-"Code" reference here.
        outsideReference.setRefType("Map");
        String oldMapId = outsideReference.getRefToId();
        String newMapId = null;
        // Resolution order: an ID already mapped in importIds, then importing the map from the
        // package, then matching an existing map by path. For example, if old ID "m1" was imported
        // as "m9", the reference gets refToId "m9" and no map is imported again.
        if (importIds.get(oldMapId) != null) {
            newMapId = importIds.get(oldMapId);
        } else if (oldMapId != null) {
            newMapId = getMapImporter().doImportWithoutTx(importParamModel, oldMapId);
        }
        if (newMapId != null) {
            outsideReference.setRefToFullPath(null);
            outsideReference.setRefToId(newMapId);
            // Caches the new map ID so other references to the same old map skip the import.
            importIds.put(oldMapId, newMapId);
        } else {
            setOutsideReferenceRefId(outsideReference);
        }
    }

    /**
     * Resolves a map reference by its stored path. refToFullPath holds a JSON PathModel whose
     * namespace name is converted to its code through NameSpace.valueOf, which throws for an
     * unknown name. When a map is found, refToId becomes its ID and the path is cleared; in every
     * other case refToId is cleared and the path is kept.
     */
    private void setOutsideReferenceRefId(OutsideReference outsideReference) throws AbstractIntegratedException, SQLException {
        String mapFullPath = outsideReference.getRefToFullPath();
        if (StringUtils.isNotEmpty(mapFullPath)) {
            PathModel pathModel = JsonUtil.decodeFromString(mapFullPath, PathModel.class);
            if (pathModel != null) {
                String nameSpace = NameSpace.valueOf(pathModel.getNameSpace()).getCode();
                ExportMapModel exportMapModel = getMapManageDomain().loadMapByNameAndGroupName(pathModel.getGroupName(), pathModel.getName(), nameSpace);
                if (exportMapModel != null) {
                    // 按路径匹配到地图后，将refToFullPath改为refToId
                    outsideReference.setRefToFullPath(null);
                    outsideReference.setRefToId(exportMapModel.getMapId());
                } else {
                    outsideReference.setRefToId(null);
                }
            } else {
                outsideReference.setRefToId(null);
            }
        } else {
            outsideReference.setRefToId(null);
        }
    }

    private void renameImportTheme(String spaceId, ThemePO themePO, ThemeGroupVO themeGroupVO)
            throws AbstractIntegratedException, SQLException {
        boolean bInsert = false;
        String themeID = null;
        String themeName = null;
        // Clearing the ID makes each save below a new theme rather than an update of the clashing
        // one.
        themePO.setThemeID(null);
        while (!bInsert) {
            String conFlictThemeName = themePO.getThemeName();
            // Each retry renames the last attempted name, not the original, and the loop repeats
            // until a save is accepted without a duplicate-name exception.
            themeName = ImExportUtil.rename(conFlictThemeName);
            themePO.setThemeName(themeName);
            try {
                themeID = getThemeDao().saveOrUpdateTheme(themePO);
                bInsert = true;
            } catch (ThemeNameDuplicateException e) {
                bInsert = false;
            }
            // The op log is written only for the name that was actually saved.
            if (bInsert) {
                addOpLog(themeGroupVO.getThemeGroupName(), themePO.getThemeName());
            }
        }
        themePO.setThemeID(themeID);
    }

    private void overwriteImportSubject(String spaceId, ThemePO themePO, ThemeGroupVO themeGroupVO) throws AbstractIntegratedException, SQLException {
        // Looks for the clashing theme by group, name and type; when found, its ID is reused so
        // the save updates it, and its schemas are deleted by business tag so importSchema writes
        // the package's schemas in their place.
        ThemeVO themeVO = getThemeDao().loadThemeByName(themePO.getGroupID(), themePO.getThemeName(), themePO.getThemeType());
        if (themeVO != null) {
            String themeID = themeVO.getThemeID();
            themePO.setThemeID(themeID);
            getSchemaManageDao().deleteSchemaByBizTag(themeID);
        }
        try {
            String themeID = getThemeDao().saveOrUpdateTheme(themePO);
            themePO.setThemeID(themeID);
        } catch (ThemeNameDuplicateException e) {
            // A duplicate name here is logged and the import goes on with whatever ID themePO
            // already holds; the op log is written either way.
            LogUtil.error("ThemeNameDuplicateException: ", e);
        }
        addOpLog(themeGroupVO.getThemeGroupName(), themePO.getThemeName());
    }

    /**
     *  更新看板资源引用关系
     */
    private void updateDsbRefToIdOfImport(String groupName, String groupId, String subjectName, String subjectId, String fileName) throws AbstractIntegratedException, ImportThemeException, SQLException {
        // Builds the theme path key (user namespace, group name, theme name) as JSON text. The
        // session entry stored under the package file name maps such keys to lists of
        // "fromId,uid,kind" strings, and a list is found only when its key string equals this
        // encoding exactly.
        PathModel pathModel = new PathModel();
        pathModel.setNameSpace(NameSpace.user.toPersistance());
        pathModel.setGroupName(groupName);
        pathModel.setName(subjectName);
        String themePath = JsonUtil.encodeToString(pathModel);
        Map<String, List<String>> cacheDsbId = JsonUtil.decodeFromString(SessionUtil.get(fileName), Map.class);
        if (cacheDsbId != null && cacheDsbId.containsKey(themePath)) {
            List<String> dsbIdAndUids = cacheDsbId.get(themePath);
            for (int i = 0; i < dsbIdAndUids.size(); i++) {
                // Splits one cached entry into its parts; for example "d1,u7,dsb" gives refFromId
                // "d1", uid "u7" and kind "dsb".
                String[] ids = dsbIdAndUids.get(i).split(",");
                updateRef(ids, subjectId);
            }
            // Removes the key from the decoded local map only.
            cacheDsbId.remove(themePath);
        }
        // After the cached references, the subject manage domain updates dashboard references by
        // group ID, subject ID and name; this step runs whether or not a cache entry was found.
        getSubjectManageDomain().updateDsbRefToId(groupId, subjectId, subjectName);
    }

    private void updateRef(String[] ids, String refToId) throws ImportThemeException, AbstractIntegratedException {
        // Expects at least three comma-separated parts; fewer throw
        // ArrayIndexOutOfBoundsException.
        String refFromId = ids[0];
        String uid = ids[1];
        ReferenceMap ref = new ReferenceMap();
        // Clearing the full path and setting refToId makes the reference point to the imported
        // theme by ID.
        ref.setRefToFullPath(null);
        ref.setRefToId(refToId);
        ref.setUid(uid);
        try {
            // The third part selects the table: "dsb" updates a dashboard reference keyed by
            // dsbId, "publishDsb" updates a published dashboard keyed by publishId, and any other
            // kind raises a RuntimeException.
            if("dsb".equals(ids[2])) {
                ref.put("dsbId", refFromId);
                getDashboardDao().updateRef(ref);
            } else if("publishDsb".equals(ids[2])) {
                ref.put("publishId", refFromId);
                getDashboardPublishDao().updateRef(ref);
            } else {
                throw new RuntimeException("do something.");
            }
        } catch (SQLException e) {
            // SQL failures from either DAO are wrapped in ImportThemeException.
            throw new ImportThemeException(e);
        }
    }
}
