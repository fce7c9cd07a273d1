/*
 * Assembles a PackageMeta that describes analysis themes, dashboards and their publications for
 * export. Each serialized model, schema or filter is written to an export temp file, and the meta
 * keeps only the file name. export reads theme and dashboard id lists from the request params and
 * gathers the design-time objects; when withPublish is set it also gathers publish objects,
 * sending target type 2 through LappExporter and every other type through a PublishExporterFactory
 * exporter. doHiddenExport instead builds EmbeddedPublishObject entries for chosen publish ids and
 * returns the result of exportZip. All collectors add map ids, code entries, macro uids and
 * picture names to the meta's shared Resources, and DAOs are created lazily from the inherited
 * dbExecutor, userContext and tx.
 */
package com.dornemex.abi.imexport.exporter.pkg.domain;

import com.dornemex.abi.codelibrary.model.CodeCategoryVO;
import com.dornemex.abi.codelibrary.model.CodeVO;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.ref.ISwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.PathModel;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.dashboard.dao.DashboardDao;
import com.dornemex.abi.dashboard.dao.DashboardSerializationUtil;
import com.dornemex.abi.dashboard.domain.DashboardDesignDomain;
import com.dornemex.abi.dashboard.domain.DashboardRuntimeDomain;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.reference.IRefHandler;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.exception.ModelPersistenceException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.source.IFileSavable;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.imagelibrary.exception.ImglibException;
import com.dornemex.abi.imexport.exporter.common.AbstractExportDomain;
import com.dornemex.abi.imexport.exporter.common.publishtarget.AbstractPublishExporter;
import com.dornemex.abi.imexport.exporter.common.publishtarget.PublishExporterFactory;
import com.dornemex.abi.imexport.exporter.exception.ExportException;
import com.dornemex.abi.imexport.exporter.pkg.domain.integration.IntegrationCollectHelper;
import com.dornemex.abi.imexport.model.Environment;
import com.dornemex.abi.imexport.model.MetaTypeEnum;
import com.dornemex.abi.imexport.model.PackageMeta;
import com.dornemex.abi.imexport.model.SchemaInfo;
import com.dornemex.abi.imexport.model.SchemaObject;
import com.dornemex.abi.imexport.model.dashboard.DashboardObject;
import com.dornemex.abi.imexport.model.dashboard.DsbRefObject;
import com.dornemex.abi.imexport.model.embeddeddata.EmbeddedBillInfoObject;
import com.dornemex.abi.imexport.model.publish.AbstractPublishObject;
import com.dornemex.abi.imexport.model.publish.LongerSquarePublishObject;
import com.dornemex.abi.imexport.model.publish.dashboard.DashboardQsInfo;
import com.dornemex.abi.imexport.model.publish.dashboard.DsbCarryDataInfo;
import com.dornemex.abi.imexport.model.publish.dashboard.DsbDataModelObject;
import com.dornemex.abi.imexport.model.publish.dashboard.DsbPublishObject;
import com.dornemex.abi.imexport.model.publish.embedded.EmbeddedPublishObject;
import com.dornemex.abi.imexport.model.publish.subject.SubjectCarryDataInfo;
import com.dornemex.abi.imexport.model.resource.QingCode;
import com.dornemex.abi.imexport.model.resource.Resources;
import com.dornemex.abi.imexport.model.subject.AnalysisObject;
import com.dornemex.abi.imexport.model.subject.DataModelingObject;
import com.dornemex.abi.imexport.model.subject.SubjectObject;
import com.dornemex.abi.imexport.model.subject.SubjectQsInfo;
import com.dornemex.abi.imexport.oplog.ImexportOpLogEnum;
import com.dornemex.abi.imexport.util.ImExportUtil;
import com.dornemex.abi.macro.domain.MacroCommonDomain;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.IThemeGroupDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.dao.impl.ThemeGroupDaoImpl;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.exception.ThemeManagementException;
import com.dornemex.abi.manage.exception.ThemeNotFoundException;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.model.ThemeGroupVO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.map.model.MapVO;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.publish.dao.BillManagerDao;
import com.dornemex.abi.publish.dao.DashboardPublishDao;
import com.dornemex.abi.publish.dao.PubPermissionLabelDao;
import com.dornemex.abi.publish.dao.PublishDsbRefBillFileDao;
import com.dornemex.abi.publish.dao.PublishDsbRefSubjectFileDao;
import com.dornemex.abi.publish.dao.PublishDsbRefSubjectModelDao;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.dao.PublishOperPermissionsDao;
import com.dornemex.abi.publish.dao.PublishPermissionDao;
import com.dornemex.abi.publish.dao.PublishSubjectFileDao;
import com.dornemex.abi.publish.dao.PublishSubjectModelDao;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.publish.lapp.util.LappHelper;
import com.dornemex.abi.publish.model.PermissionInfo;
import com.dornemex.abi.publish.model.PermissionObject;
import com.dornemex.abi.publish.model.PublishDsbRefBillFile;
import com.dornemex.abi.publish.model.PublishOperPermissionsPO;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSubjectFilePO;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.schema.model.SchemaBO;
import com.dornemex.abi.subject.dao.BoxSerializationUtil;
import com.dornemex.abi.subject.dao.ISubjectDao;
import com.dornemex.abi.subject.dao.impl.SubjectDaoImpl;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.OpLogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ExportPKGDomain extends AbstractExportDomain {
    /**
     * Scene type given to the Environment builder in both export paths, export and
     * executeHiddenExport.
     */
    private static final String SCENE_TYPE = "pkg";

    /**
     * Every DAO and domain field below starts null and is filled on first use by its matching
     * getter, so code in this class reads them through the getters and not the fields directly.
     */
    private IThemeDao iThemeDao;
    private ISubjectDao iSubjectDao;
    private SchemaManageDao schemaDao;
    private IThemeGroupDao themeGroupDao;

    private DashboardDao dashboardDao;
    private DashboardPublishDao dashboardPublishDao;
    private DashboardDesignDomain dashboardDesignDomain;

    private CommonPublishDomain commonPublishDomain;
    private PublishPermissionDao publishPermissionDao;
    private DashboardRuntimeDomain dashboardRuntimeDomain;
    private PublishSubjectFileDao publishSubjectFileDao;
    private PublishSubjectModelDao publishSubjectModelDao;
    private PublishInfoDao publishInfoDao;
    private LappExporter lappExporter;
    private MacroCommonDomain macroDomain;
    private PublishOperPermissionsDao publishOperPermissionsDao;
    private PublishDsbRefSubjectModelDao publishDsbRefSubjectModelDao;
    private PublishDsbRefSubjectFileDao publishDsbRefSubjectFileDao;
    private PublishDsbRefBillFileDao publishDsbRefBillFileDao;
    private BillManagerDao billManagerDao;
    private PubPermissionLabelDao permissionLabelDao;

    /**
     * Builds the DAO from the inherited dbExecutor on the first call and caches it, so every later
     * call during the same export reuses one instance; the other lazy getters below follow the
     * same pattern.
     */
    private BillManagerDao getBillManagerDao() {
        if (this.billManagerDao == null) {
            this.billManagerDao = new BillManagerDao(dbExecutor);
        }
        return this.billManagerDao;
    }

    private PublishInfoDao getPublishInfoDao() {
        if (this.publishInfoDao == null) {
            this.publishInfoDao = new PublishInfoDao(dbExecutor);
        }
        return this.publishInfoDao;
    }

    private DashboardPublishDao getDashboardPublishDao() {
        if (this.dashboardPublishDao == null) {
            this.dashboardPublishDao = new DashboardPublishDao(dbExecutor);
        }
        return this.dashboardPublishDao;
    }

    private PublishDsbRefSubjectModelDao getPublishDsbRefSubjectModelDao() {
        if (this.publishDsbRefSubjectModelDao == null) {
            this.publishDsbRefSubjectModelDao = new PublishDsbRefSubjectModelDao(dbExecutor);
        }
        return this.publishDsbRefSubjectModelDao;
    }

    private PublishDsbRefSubjectFileDao getPublishDsbRefSubjectFileDao() {
        if (this.publishDsbRefSubjectFileDao == null) {
            this.publishDsbRefSubjectFileDao = new PublishDsbRefSubjectFileDao(dbExecutor);
        }
        return this.publishDsbRefSubjectFileDao;
    }

    private PublishDsbRefBillFileDao getPublishDsbRefBillFileDao() {
        if (this.publishDsbRefBillFileDao == null) {
            this.publishDsbRefBillFileDao = new PublishDsbRefBillFileDao(dbExecutor);
        }
        return this.publishDsbRefBillFileDao;
    }

    /**
     * Copies userContext, dbExecutor, tx and scheduleEngine into the exporter only when it is
     * first created, so the cached exporter keeps the values those inherited fields held at that
     * moment.
     */
    private LappExporter getLappExporter() {
        if (this.lappExporter == null) {
            this.lappExporter = new LappExporter();
            this.lappExporter.setUserContext(userContext);
            this.lappExporter.setDBExecutor(dbExecutor);
            this.lappExporter.setTx(tx);
            this.lappExporter.setScheduleEngine(scheduleEngine);
        }
        return this.lappExporter;
    }

    private PublishSubjectModelDao getPublishSubjectModelDao() {
        if (this.publishSubjectModelDao == null) {
            this.publishSubjectModelDao = new PublishSubjectModelDao(dbExecutor);
        }
        return this.publishSubjectModelDao;
    }

    private PublishSubjectFileDao getPublishSubjectFileDao() {
        if (this.publishSubjectFileDao == null) {
            this.publishSubjectFileDao = new PublishSubjectFileDao(dbExecutor);
        }
        return this.publishSubjectFileDao;
    }

    private IThemeDao getThemeDao() {
        if (iThemeDao == null) {
            iThemeDao = new ThemeDaoImpl(dbExecutor);
        }
        return iThemeDao;
    }

    private ISubjectDao getSubjectDao() {
        if (iSubjectDao == null) {
            iSubjectDao = new SubjectDaoImpl(dbExecutor);
        }
        return iSubjectDao;
    }

    private SchemaManageDao getSchemaDao() {
        if (schemaDao == null) {
            schemaDao = new SchemaManageDao(dbExecutor);
        }
        return schemaDao;
    }

    private IThemeGroupDao getThemeGroupDao() {
        if (themeGroupDao == null) {
            themeGroupDao = new ThemeGroupDaoImpl(dbExecutor);
        }
        return themeGroupDao;
    }

    /**
     * One design domain instance serves both model loading and reference-handler lookup for every
     * dashboard handled by getDashboardObjs.
     */
    private DashboardDesignDomain getDashboardDesignDomain() {
        if (dashboardDesignDomain == null) {
            dashboardDesignDomain = new DashboardDesignDomain(userContext, tx, dbExecutor, null);
        }
        return dashboardDesignDomain;
    }

    private DashboardDao getDashboardDao() {
        if (dashboardDao == null) {
            dashboardDao = new DashboardDao(dbExecutor);
        }
        return dashboardDao;
    }

    private CommonPublishDomain getCommonPublishDomain() {
        if (this.commonPublishDomain == null) {
            this.commonPublishDomain = new CommonPublishDomain(userContext, tx, dbExecutor);
        }
        return this.commonPublishDomain;
    }

    private PublishPermissionDao getPublishPermissionDao() {
        if (this.publishPermissionDao == null) {
            this.publishPermissionDao = new PublishPermissionDao(dbExecutor);
        }
        return this.publishPermissionDao;
    }

    /**
     * Used only on the publication side, for published dashboard models, reference lists, outside
     * references and reference content keyed by publish id.
     */
    private DashboardRuntimeDomain getDashboardRuntimeDomain() {
        if (this.dashboardRuntimeDomain == null) {
            this.dashboardRuntimeDomain = new DashboardRuntimeDomain(userContext, tx, dbExecutor);
        }
        return this.dashboardRuntimeDomain;
    }

    private MacroCommonDomain getMacroDomain() {
        if (this.macroDomain == null) {
            this.macroDomain = new MacroCommonDomain(this.dbExecutor, this.userContext);
        }
        return this.macroDomain;
    }

    private PubPermissionLabelDao getPermissionLabelDao() {
        if (permissionLabelDao == null) {
            permissionLabelDao = new PubPermissionLabelDao(dbExecutor);
        }
        return permissionLabelDao;
    }

    /**
     * Unlike the cached getters, this asks the factory for a new exporter on every call and wires
     * dbExecutor, userContext and tx into it each time; callers pass the PublishPO's
     * publishTargetType as the type.
     */
    private AbstractPublishExporter getPublishExporter(int type) {
        AbstractPublishExporter abstractPublishExporter = PublishExporterFactory.getPublishExporter(type);
        abstractPublishExporter.setDBExecutor(this.dbExecutor);
        abstractPublishExporter.setUserContext(this.userContext);
        abstractPublishExporter.setTx(this.tx);
        return abstractPublishExporter;
    }

    private PublishOperPermissionsDao getPublishOperPermissionsDao() {
        if (this.publishOperPermissionsDao == null) {
            this.publishOperPermissionsDao = new PublishOperPermissionsDao(dbExecutor);
        }
        return this.publishOperPermissionsDao;
    }

    /**
     * Builds the meta for the given publish ids, zips it through exportZip and returns that
     * result. The finally block cleans the meta's files whether zipping returned or threw, and a
     * failure in that cleanup is only logged, so it cannot replace the original exception or the
     * return value. Cleanup runs only once executeHiddenExport has returned a meta.
     */
    public String doHiddenExport(List<String> selectedPublishModelIds)
            throws SQLException, AbstractException, IOException, XmlParsingException {
        PackageMeta packageMeta = null;
        try {
            packageMeta = executeHiddenExport(selectedPublishModelIds);
            return exportZip(packageMeta);
        } finally {
            try {
                if (packageMeta != null) {
                    packageMeta.endCleanFiles();
                }
            } catch (Exception e) {
                LogUtil.error("fail to endCleanFiles.", e);
            }
        }
    }

    /**
     * Unlike export, this meta holds only publish objects, with no theme or dashboard objects, and
     * its environment comes from createHasEnvironment(userContext) and not createHasProduct().
     */
    private PackageMeta executeHiddenExport(List<String> selectedPublishModelIds)
            throws SQLException, AbstractException, IOException, XmlParsingException {
        PackageMeta meta = new PackageMeta();
        meta.setType(MetaTypeEnum.pkg.name());
        meta.setVersion("20200808");
        meta.setEnvironment(new Environment.Builder().setSceneType(SCENE_TYPE).createHasEnvironment(userContext));

        List<AbstractPublishObject> publishObjs = getBillPublishObjs(selectedPublishModelIds, meta);

        meta.setPublishObjs(publishObjs);

        // Called last, once the publish objects are attached, so the helper works on the complete
        // meta.
        IntegrationCollectHelper.collect(meta);
        return meta;
    }

    /**
     * For each selected publish id this loads the PublishPO, its permissions and operation
     * permissions, and lets the exporter for its target type fill the publish target. Only after a
     * target is set are schemas and the bill control key and filter gathered. Ids appear in the
     * result in input order, and a repeated id produces a repeated object.
     */
    private List<AbstractPublishObject> getBillPublishObjs(List<String> selectedPublishModelIds, PackageMeta meta)
            throws SQLException, AbstractException, IOException {
        List<AbstractPublishObject> publishObjs = new ArrayList<AbstractPublishObject>(10);
        String userId = userContext.getUserId();
        for (String publishId : selectedPublishModelIds) {
            PublishPO publishPO = getCommonPublishDomain().loadPublishInfo(publishId);
            EmbeddedPublishObject billPublishObj = new EmbeddedPublishObject();
            billPublishObj.setPublishPO(publishPO);
            List<PermissionInfo> permissionInfos = getPublishPermissionDao().loadPublishPermissionInfo(publishId);
            List<PermissionObject> permissionObjs = ImExportUtil.getPermissionObjs(permissionInfos);
            // Called for its effect on the permission objects, since its result is not used, so
            // names must be filled before the list is attached below.
            getCommonPublishDomain().setPermissionName(permissionObjs);

            billPublishObj.setPermissionObjs(permissionObjs);

            List<PublishOperPermissionsPO> publishOperPermissionsPOList = getPublishOperPermissionsDao()
                    .loadPubOperByPubId(publishId);
            billPublishObj.setPublishOperPermissionsObjects(
                    ImExportUtil.getPublishOperObjs(publishOperPermissionsPOList));

            // exportTarget must run before the null check that follows, because it is what sets
            // the publish target; when it leaves none, the id is dropped and no schema or filter
            // temp files are written for it.
            getPublishExporter(publishPO.getPublishTargetType()).exportTarget(billPublishObj, publishPO,
                    meta);
            if (billPublishObj.getPublishTarget() == null) {
                continue;
            }

            List<SchemaObject> schemaObjs = getSchemaObjs(publishId, meta);
            billPublishObj.setSchemaObjs(schemaObjs);
            // The filter bytes are written to a temp file, and filterContent is then set to that
            // file name, so the meta carries a file reference and not the raw filter.
            EmbeddedBillInfoObject embeddedBillInfoObject = getBillManagerDao().getBillCtrlKeyAndFilter(publishId);
            String billFilterTempFileName = ImExportUtil
                    .writeBytesToExportTempFile(embeddedBillInfoObject.getFilterInfo());
            embeddedBillInfoObject.setFilterContent(billFilterTempFileName);
            billPublishObj.setEmbeddedBillInfoObject(embeddedBillInfoObject);
            publishObjs.add(billPublishObj);
        }
        return publishObjs;
    }

    /**
     * Collects every schema of one publication through getAllPublishSchemaAttrs, so a missing user
     * default is filled from the "SystemUser" list. Each schema's content goes to its own temp
     * file. Its outside references are processed before being attached, which adds maps and codes
     * to the meta's resources and rewrites each reference's full path in place.
     */
    private List<SchemaObject> getSchemaObjs(String publishId, PackageMeta meta)
            throws AbstractIntegratedException, SQLException, IOException {
        List<SchemaObject> schemaObjs = new ArrayList<SchemaObject>(10);
        ArrayList<SchemaBO> schemaList = getAllPublishSchemaAttrs(publishId, userContext.getUserId());
        for (SchemaBO schemaBO : schemaList) {
            SchemaObject schemaObj = new SchemaObject();

            SchemaInfo schemaInfo = new SchemaInfo();
            schemaInfo.setSchemaBO(schemaBO);

            byte[] schemaContent = getSchemaDao().loadSchemaContent(schemaBO.getfId());
            String schemaContentFileName = ImExportUtil.writeBytesToExportTempFile(schemaContent);
            schemaInfo.setSchemaContentFile(schemaContentFileName);

            schemaObj.setSchemaInfo(schemaInfo);

            List<OutsideReference> outSideRefList = getSchemaDao().loadSchemaRef(schemaBO.getfId());
            // A null or empty reference list leaves outSideRefs unset on the schema object and
            // adds nothing to the resources.
            if (outSideRefList != null && !outSideRefList.isEmpty()) {
                //如果是自定义地图或者自定义码本，则添加地图或者码本
                processOutSideReferences(meta, outSideRefList);
                schemaObj.setOutSideRefs(outSideRefList);
            }

            schemaObjs.add(schemaObj);
        }
        return schemaObjs;
    }

    /**
     * Reads the JSON id lists "subjectList" and "dsbList", takes "spaceId" with the current user
     * id as the default, and collects theme objects before dashboard objects. Publications are
     * gathered only when withPublish is true. An op-log entry is then written, naming the first
     * exported theme, or the first dashboard when no theme was exported.
     */
    @Override
    public PackageMeta export(Map<String, String> params)
            throws SQLException, AbstractException, IOException, XmlParsingException {
        // Both lists are decoded as JSON arrays, and the loops below treat each element as a
        // String id.
        List<String> subjectList = JsonUtil.decodeFromString(params.get("subjectList"), List.class);
        List<String> dsbList = JsonUtil.decodeFromString(params.get("dsbList"), List.class);
        String spaceId = params.getOrDefault("spaceId", userContext.getUserId());
        PackageMeta meta = new PackageMeta();
        meta.setType(MetaTypeEnum.pkg.name());
        meta.setVersion("20200808");
        meta.setEnvironment(new Environment.Builder().setSceneType(SCENE_TYPE).createHasProduct());
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing key or
        // any other value exports no publications.
        boolean withPublish = Boolean.parseBoolean(params.get("withPublish"));
        // An id with no theme makes either collector throw ThemeNotFoundException, which aborts
        // the whole export and does not just skip that id.
        List<SubjectObject> subjectObjes = getSubjectObjs(spaceId, subjectList, meta);
        List<DashboardObject> dashboardObjs = getDashboardObjs(spaceId, dsbList, meta);

        meta.setSubjectObjs(subjectObjes);
        meta.setDashboardObjs(dashboardObjs);
        if (withPublish) {
            // 查看移动端配置是否正确
            boolean connAvailable = LappHelper.isConnAvailable();

            // Keyed by publish id, which the collectors use for lookups; stays an empty map when
            // there is no connection.
            Map<String, Map<String, String>> lappAnalysisInfos = getAllLappPublishInfo(spaceId, meta, subjectList,
                    dsbList, connAvailable);

            List<AbstractPublishObject> subjectPublishObjs = getSubjectPublishObjs(spaceId, subjectList, meta,
                    lappAnalysisInfos, connAvailable);
            List<AbstractPublishObject> dsbPublishObjs = getDsbPublishObjs(spaceId, dsbList, meta, lappAnalysisInfos,
                    connAvailable);
            // Theme publications come first in the final list, and dashboard publications are
            // appended after them.
            subjectPublishObjs.addAll(dsbPublishObjs);

            meta.setPublishObjs(subjectPublishObjs);
        }
        IntegrationCollectHelper.collect(meta);
        // The log always names a theme and its group: the first theme object if any theme was
        // exported, otherwise the first dashboard. With one item in total a single-item entry is
        // logged and the method returns; otherwise the count is added as a third parameter. For
        // example, 2 themes and 1 dashboard give params [first theme name, its group name, "3"]
        // under ExportQingAnalysisGroupsDirBizTheme.
        int subjectSize = subjectObjes.size();
        int dashBoardSize = dashboardObjs.size();
        List<String> logParams = new ArrayList<>(3);
        // When both themes and dashboards were exported, themes take precedence, so the BizTheme
        // descriptions are used.
        if (subjectSize > 0) {
            ThemeVO themeVO = subjectObjes.get(0).getThemeVO();
            ThemeGroupVO groupVO = subjectObjes.get(0).getThemeGroupVO();
            logParams.add(themeVO.getThemeName());
            logParams.add(groupVO.getThemeGroupName());
            // With at least one theme present, a total of at most 1 means exactly one theme and no
            // dashboard.
            if (subjectSize + dashBoardSize <= 1) {
                OpLogUtil.addLog(new OpLogBO(OpLogActionType.EXPORT,
                        ImexportOpLogEnum.ExportQingAnalysisGroupDirBizTheme.getOpDesc(),
                        logParams));
                return meta;
            }
        } else {
            // Reached only when no theme was exported, so the first dashboard and its group name
            // the entry.
            ThemeVO themeVO = dashboardObjs.get(0).getThemeVO();
            ThemeGroupVO groupVO = dashboardObjs.get(0).getThemeGroupVO();
            logParams.add(themeVO.getThemeName());
            logParams.add(groupVO.getThemeGroupName());
            if (subjectSize + dashBoardSize <= 1) {
                OpLogUtil.addLog(new OpLogBO(OpLogActionType.EXPORT,
                        ImexportOpLogEnum.ExportQingAnalysisGroupDirDashboard.getOpDesc(),
                        logParams));
                return meta;
            }
        }
        // The total is appended as a string, for example "3", after the name and group, and both
        // plural descriptions read it at that position.
        logParams.add(subjectSize + dashBoardSize + "");
        if (subjectSize > 0) {
            OpLogUtil.addLog(new OpLogBO(OpLogActionType.EXPORT,
                    ImexportOpLogEnum.ExportQingAnalysisGroupsDirBizTheme.getOpDesc(),
                    logParams));
        } else {
            OpLogUtil.addLog(new OpLogBO(OpLogActionType.EXPORT,
                    ImexportOpLogEnum.ExportQingAnalysisGroupsDirDashboard.getOpDesc(),
                    logParams));
        }
        return meta;
    }

    /**
     * For each theme id in order, this loads the theme (which must exist) and its group, then the
     * data model box. It serializes the box to a temp file, records macro uids and file-backed
     * source names, and gathers the theme's schemas, each with its content file and processed
     * outside references.
     */
    private List<SubjectObject> getSubjectObjs(String spaceId, List<String> subjectList, PackageMeta meta)
            throws AbstractIntegratedException, SQLException, ThemeManagementException, ModelParseException,
            PersistentModelParseException, PersistentModelTooModernException, IOException, ModelPersistenceException {
        List<SubjectObject> subjectObjes = new ArrayList<>(10);
        for (int i = 0; i < subjectList.size(); i++) {
            String subjectId = subjectList.get(i);

            SubjectObject subjectObj = new SubjectObject();

            // 主题对象
            ThemeVO subjectVo = getThemeDao().loadThemeIncludePreset(spaceId, subjectId);
            if (subjectVo == null) {
                // A missing theme stops the whole export instead of skipping the id.
                throw new ThemeNotFoundException();
            }
            subjectObj.setThemeVO(subjectVo);

            //主题分组对象信息
            ThemeGroupVO themeGroupVO = getThemeGroupDao().loadSpaceThemeGroupByGroupId(spaceId,
                    subjectVo.getThemeGroupID());
            subjectObj.setThemeGroupVO(themeGroupVO);

            // 建模对象
            DataModelingObject dataModelingObj = new DataModelingObject();
            Box box = null;
            try {
                // A license failure is rethrown with a localized "unable to export" prefix plus
                // "group/theme" in quotes and the original message, so the error names the theme
                // that failed.
                box = getSubjectDao().loadSubjectModelIncludePreset(spaceId, subjectVo.getThemeID());
            } catch (EncryptedLicenseCheckException e) {
                String errorMsg = Messages.getMLS(userContext, "unableToExport", "无法导出",
                        Messages.ProjectName.ABI_THEME);
                throw new EncryptedLicenseCheckException(
                        errorMsg + "\"" + themeGroupVO.getThemeGroupName() + "/"
                                + subjectVo.getThemeName() + "\", " + e.getMessage());
            }

            // Without a box, the DataModelingObject stays empty: no box file, no macro uids and no
            // source file names are recorded for this theme.
            if (box != null) {
                // Macro uids from every theme accumulate in the shared resources, so any macro
                // used by an exported model is packaged with it.
                List<String> macroUids = box.collectMacroUid();
                for (String macroUid : macroUids) {
                    meta.getResources().addMacroUid(macroUid);
                }

                InputStream dbStream = getSubjectDao().loadSubjectModelStream(spaceId, subjectVo.getThemeID());
                // The box is serialized together with its stored stream, and only the resulting
                // temp file name is kept in the meta.
                byte[] boxBytes = BoxSerializationUtil.toBytes(box, null, dbStream);
                String boxTempFileName = ImExportUtil.writeBytesToExportTempFile(boxBytes);
                dataModelingObj.setBoxFileName(boxTempFileName);
                // 设置源文件名称
                if (box.getSources() != null && !box.getSources().isEmpty()) {
                    Set<String> dsFileNames = new HashSet<>(16);
                    for (AbstractSource source : box.getSources()) {
                        if (source instanceof IFileSavable) {
                            IFileSavable iFileSavable = (IFileSavable) source;
                            String fileUrl = ((IFileSavable) source).getFileUrl();
                            String fileName = iFileSavable.getFileName();
                            String fileExtension = "";
                            if (fileName.indexOf(".") > -1) {
                                fileExtension = fileName.substring(fileName.lastIndexOf("."));
                            }
                            dsFileNames.add(fileUrl + fileExtension);
                        }
                    }
                    dataModelingObj.setDsFileNames(dsFileNames);
                }
            }
            subjectObj.setDataModelingObj(dataModelingObj);

            // 分析对象
            AnalysisObject analysisObj = new AnalysisObject();
            List<SchemaObject> schemaObjs = new ArrayList<>(10);

            List<SchemaBO> schemaList = new ArrayList<>(10);
            //通过主题Id获取视角
            schemaList = getSchemaDao().getSchemaByBiztag(subjectVo.getThemeID(), userContext.getUserId());
            // Schemas here come by theme id for the current user, without the default-schema
            // adjustment that getAllPublishSchemaAttrs applies to publications.
            for (SchemaBO schemaBO : schemaList) {
                SchemaObject schemaObj = new SchemaObject();

                SchemaInfo schemaInfo = new SchemaInfo();
                schemaInfo.setSchemaBO(schemaBO);

                // Each schema's content is written to its own temp file, and the SchemaInfo keeps
                // that file name.
                byte[] schemaContent = getSchemaDao().loadSchemaContent(schemaBO.getfId());
                String schemaContentFileName = ImExportUtil.writeBytesToExportTempFile(schemaContent);
                schemaInfo.setSchemaContentFile(schemaContentFileName);

                schemaObj.setSchemaInfo(schemaInfo);

                // 获取视角下的外部引用
                List<OutsideReference> outSideRefList = getSchemaDao().loadSchemaRef(schemaBO.getfId());
                if (outSideRefList != null && !outSideRefList.isEmpty()) {
                    //如果是自定义地图或者自定义码本，则添加地图或者码本
                    processOutSideReferences(meta, outSideRefList);
                    schemaObj.setOutSideRefs(outSideRefList);
                }

                schemaObjs.add(schemaObj);
            }
            analysisObj.setSchemaObjs(schemaObjs);

            subjectObj.setAnalysisObj(analysisObj);
            subjectObjes.add(subjectObj);
        }
        return subjectObjes;
    }

    /**
     * For each theme, this merges its ordinary publications with the type 2 publications in the
     * space that are not on the push list. It attaches permissions, then exports each target. A
     * publication is dropped when it is type 2 with no connection or no loaded info, when no
     * target results, or when its carry data points at a missing qs file.
     */
    private List<AbstractPublishObject> getSubjectPublishObjs(String spaceId, List<String> subjectList,
                                                              PackageMeta meta, Map<String, Map<String, String>> lappAnalysisInfos,
                                                              boolean connAvailable)
            throws SQLException, ExportException, AbstractException, IOException, XmlParsingException {
        List<AbstractPublishObject> publishObjs = new ArrayList<>();
        String userId = userContext.getUserId();
        Set<String> userRoleIds = IntegratedHelper.getUserRoleIds(userId);
        for (int i = 0; i < subjectList.size(); i++) {
            String subjectId = subjectList.get(i);
            List<PublishPO> publishPOs = getCommonPublishDomain().loadAllPublishInfosWithoutPushAndLightApp(subjectId,
                    spaceId);
            // The type 2 query and push-list filter match getAllLappPublishInfo, so the
            // publications merged here are the same ones whose info was loaded there.
            List<PublishPO> lappPublishPOs = getPublishInfoDao().loadPublishInfosInSpace(spaceId, subjectId, 2);
            List<String> lappPushPublishPOs = getPublishInfoDao().loadLappPushPublishInfosInSpace(spaceId, subjectId,
                    2);
            for (PublishPO publishPO : lappPublishPOs) {
                if (!lappPushPublishPOs.contains(publishPO.getId())) {
                    publishPOs.add(publishPO);
                }
            }
            for (int j = 0; j < publishPOs.size(); j++) {
                PublishPO publishPO = publishPOs.get(j);
                String publishId = publishPO.getId();
                // 发布对象
                LongerSquarePublishObject subjectPublishObj = new LongerSquarePublishObject();
                subjectPublishObj.setPublishPO(publishPO);

                List<PermissionInfo> permissionInfos = getPublishPermissionDao().loadPublishPermissionInfo(publishId);
                List<PermissionObject> permissionObjs = ImExportUtil.getPermissionObjs(permissionInfos);
                getCommonPublishDomain().setPermissionName(permissionObjs);
                subjectPublishObj.setPermissionObjs(permissionObjs);

                List<PublishOperPermissionsPO> publishOperPermissionsPOList = getPublishOperPermissionsDao()
                        .loadPubOperByPubId(publishId);
                subjectPublishObj.setPublishOperPermissionsObjects(
                        ImExportUtil.getPublishOperObjs(publishOperPermissionsPOList));

                // Type 2 publications go to LappExporter with their preloaded info; every other
                // type goes through a factory exporter.
                if (publishPO.getPublishTargetType() == 2) {
                    if (!connAvailable) {
                        continue;
                    }
                    // A null entry means the loader returned no info for this publish id, so the
                    // publication is skipped.
                    Map<String, String> lappAnalysisInfo = lappAnalysisInfos.get(publishId);
                    if (lappAnalysisInfo == null) {
                        continue;
                    }
                    // Overwrites the name on the PublishPO itself, so the name from the loaded
                    // info is what ends up in the meta.
                    publishPO.setName(lappAnalysisInfo.get("name"));
                    getLappExporter().doExport(subjectPublishObj, publishPO, meta, lappAnalysisInfo);
                } else {
                    getPublishExporter(publishPO.getPublishTargetType()).exportTarget(subjectPublishObj,
                            publishPO,
                            meta);
                }
                // When the exporter set no target, the publication is dropped before any schema or
                // carry data is loaded.
                if (subjectPublishObj.getPublishTarget() == null) {
                    continue;
                }

                // Loaded through getAllPublishSchemaAttrs, so a publication without a user default
                // schema gets one marked from the "SystemUser" list.
                List<SchemaObject> schemaObjs = getSchemaObjs(publishId, meta);
                if (publishPO.isCarryData()) {
                    SubjectCarryDataInfo subjectCarryDataInfo = null;
                    // Only a FileNotFoundException, thrown by checkQsFileExists, drops the
                    // publication; any other IOException propagates and aborts the export.
                    try {
                        subjectCarryDataInfo = loadCarryDataInfo(publishPO);
                    } catch (IOException e) {
                        if (e instanceof FileNotFoundException) {
                            // 找不到qs文件时，有可能时之前发布的是实况数据，或者虽是趋势数据，但是却没有抽取过数据
                            continue;
                        }
                        throw e;
                    }
                    subjectPublishObj.setCarryDataInfo(subjectCarryDataInfo);
                }
                subjectPublishObj.setSchemaObjs(schemaObjs);
                publishObjs.add(subjectPublishObj);
            }
        }
        return publishObjs;
    }

    /**
     * Loads the schemas stored for the current user. When none is flagged default, it loads the
     * list stored under "SystemUser" and marks that list's default as default in the user's list,
     * matched by fId. For example, user schemas A and B with no default, and a system list where B
     * is default, leave B marked default. With no match, the list is returned unchanged.
     */
    private ArrayList<SchemaBO> getAllPublishSchemaAttrs(String publishId, String userId)
            throws AbstractIntegratedException, SQLException {
        ArrayList<SchemaBO> schemaList = getSchemaDao().loadSchemaAttrs(publishId, userContext.getUserId());
        if (findUserSetDefaultSchema(schemaList) == null) {
            // 获取出的视角中不存在用户自己默认的视角，这里把系统中给用户创建的默认视角查出来
            ArrayList<SchemaBO> parentSchemaList = getSchemaDao().loadSchemaAttrs(publishId, "SystemUser");
            SchemaBO parentSetDefaultSchema = findUserSetDefaultSchema(parentSchemaList);
            if (parentSetDefaultSchema != null) {
                adjustSchemaDefaultState(schemaList, parentSetDefaultSchema);
            }
        }
        return schemaList;
    }

    /**
     * Returns the first schema flagged default, or null for an empty list or one with no flag set.
     */
    private SchemaBO findUserSetDefaultSchema(ArrayList<SchemaBO> schemaList) {
        for (SchemaBO schemaBO : schemaList) {
            if (schemaBO.IsDefault()) {
                return schemaBO;
            }
        }
        return null;
    }

    /**
     * 将之前查出来的schemaList中的默认视角改为原有用户自己设置的默认视角
     */
    private void adjustSchemaDefaultState(ArrayList<SchemaBO> schemaList, SchemaBO parentSetDefaultSchema) {
        for (SchemaBO schemaBO : schemaList) {
            if (Objects.equals(schemaBO.getfId(), parentSetDefaultSchema.getfId())) {
                schemaBO.setIsDefault(true);
                break;
            }
        }
    }

    /**
     * 组装发布携带数据信息对象
     */
    private SubjectCarryDataInfo loadCarryDataInfo(PublishPO publishPO)
            throws AbstractIntegratedException, SQLException, ModelParseException, IOException, ModelPersistenceException,
            EncryptedLicenseCheckException {
        SubjectCarryDataInfo subjectCarryDataInfo = new SubjectCarryDataInfo();
        DataModelingObject dataModelingObj = new DataModelingObject();
        // Reads box.getSources() directly, so this relies on the DAO returning a box for every
        // carry-data publication.
        Box box = getPublishSubjectModelDao().loadBoxByPublishId(publishPO.getId());
        // 设置源文件名称
        if (box.getSources() != null && !box.getSources().isEmpty()) {
            Set<String> dsFileNames = new HashSet<>(16);
            for (AbstractSource source : box.getSources()) {
                if (source instanceof IFileSavable) {
                    IFileSavable iFileSavable = (IFileSavable) source;
                    String fileUrl = ((IFileSavable) source).getFileUrl();
                    String fileName = iFileSavable.getFileName();
                    String fileExtension = "";
                    if (fileName.indexOf(".") > -1) {
                        fileExtension = fileName.substring(fileName.lastIndexOf("."));
                    }
                    dsFileNames.add(fileUrl + fileExtension);
                }
            }
            dataModelingObj.setDsFileNames(dsFileNames);
        }
        InputStream dbStream = getPublishSubjectModelDao().loadBoxStreamByPublishId(publishPO.getId());
        byte[] boxBytes = BoxSerializationUtil.toBytes(box, null, dbStream);
        String boxTempFileName = ImExportUtil.writeBytesToExportTempFile(boxBytes);
        dataModelingObj.setBoxFileName(boxTempFileName);
        subjectCarryDataInfo.setDataModelingObj(dataModelingObj);

        List<PublishSubjectFilePO> publishSubjectFilePOs = getPublishSubjectFileDao()
                .loadPublishSubjectFile(publishPO.getId());
        // A null list yields no SubjectQsInfo; an empty list yields one with an empty map and the
        // current time as its timestamp.
        if (publishSubjectFilePOs != null) {
            SubjectQsInfo subjectQsInfo = new SubjectQsInfo();
            Map<String, String> dataPathMap = new HashMap<>(publishSubjectFilePOs.size());
            // Starts as the current time and is overwritten by every row that has an extract time,
            // so the last non-null time wins. For example, rows with t1, null and t3 give t3, and
            // all nulls keep the start time.
            long extractTimestamp = System.currentTimeMillis();
            for (int i = 0; i < publishSubjectFilePOs.size(); i++) {
                PublishSubjectFilePO publishSubjectFilePO = publishSubjectFilePOs.get(i);
                String qsFileName = publishSubjectFilePO.getFilePath();
                String entityName = publishSubjectFilePO.getEntityName();
                // Runs before the path is stored, so the first missing file throws
                // FileNotFoundException, and getSubjectPublishObjs turns that into skipping this
                // publication.
                checkQsFileExists(qsFileName);
                // Keyed by entity name, so two rows with the same entity keep only the later file
                // path.
                dataPathMap.put(entityName, qsFileName);
                if (publishSubjectFilePO.getExtractDataTime() != null) {
                    extractTimestamp = publishSubjectFilePO.getExtractDataTime().getTime();
                }
            }
            subjectQsInfo.setQs(dataPathMap);
            subjectQsInfo.setExtractTimestamp(extractTimestamp);
            subjectQsInfo.setOriginalCreatorId(publishPO.getCreatorId());
            subjectQsInfo.setOriginalCreatorName(IntegratedHelper.getUserName(publishPO.getCreatorId()));
            subjectCarryDataInfo.setSubjectQsInfo(subjectQsInfo);
        }

        return subjectCarryDataInfo;
    }

    /**
     * Checks existence through the FileFactory visitor for the QS file type. The
     * subfolder-plus-separator path is built only for the log line and the exception message.
     */
    private void checkQsFileExists(String fileName) throws FileNotFoundException {
        if (!FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_QS, fileName).exists()) {
            // 如果之前发布的时候就没有数据抽取的情况或者qs丢失会引发这个问题，暂记录日志
            String path = PersistentFileType.DATAMODELING_QS.getSubFolder() + File.separator + fileName;
            LogUtil.warn("export publish QsFile not exists" + path);
            throw new FileNotFoundException(path);
        }
    }

    /**
     * For each dashboard id, this loads the theme (which must exist), its group and its design
     * model. A dashboard with a model has it serialized to a temp file, and each reference's
     * target path is normalized. It also collects the reference's schema content, processed
     * outside references and any picture id into the meta.
     */
    private List<DashboardObject> getDashboardObjs(String spaceId, List<String> dsbList, PackageMeta meta)
            throws AbstractIntegratedException, SQLException,
            com.dornemex.abi.dashboard.exception.PersistentModelParseException, ThemeManagementException,
            ImglibException, IOException {
        List<DashboardObject> dashboardObjs = new ArrayList<>();
        String userId = userContext.getUserId();

        for (int i = 0; i < dsbList.size(); i++) {
            String dsbId = dsbList.get(i);

            // 看板对象
            DashboardObject dashboardObj = new DashboardObject();
            // 主题对象
            ThemeVO dsbVo = getThemeDao().loadThemeIncludePreset(spaceId, dsbId);
            if (dsbVo == null) {
                throw new ThemeNotFoundException();
            }
            dashboardObj.setThemeVO(dsbVo);

            //主题分组对象信息
            ThemeGroupVO themeGroupVO = getThemeGroupDao().loadSpaceThemeGroupByGroupId(spaceId,
                    dsbVo.getThemeGroupID());
            dashboardObj.setThemeGroupVO(themeGroupVO);

            DashboardModel dashboardModel = null;
            try {
                dashboardModel = getDashboardDesignDomain().loadModel(dsbId);
            } catch (EncryptedLicenseCheckException e) {
                String errorMsg = Messages.getMLS(userContext, "unableToExport", "无法导出",
                        Messages.ProjectName.ABI_THEME);
                throw new EncryptedLicenseCheckException(
                        errorMsg + "\"" + themeGroupVO.getThemeGroupName() + "/"
                                + dsbVo.getThemeName() + "\", " + e.getMessage());
            }

            // A dashboard without a model is kept in the list with only its theme and group: no
            // model file and no references.
            if (dashboardModel == null) {
                dashboardObjs.add(dashboardObj);
                continue;
            }
            InputStream dbStream = getDashboardDao().loadDashboardStream(dsbId);
            byte[] boxBytes = DashboardSerializationUtil.toBytes(dashboardModel, null, dbStream);
            String dsbModelTempFileName = ImExportUtil.writeBytesToExportTempFile(boxBytes);
            dashboardObj.setDsbModelFileName(dsbModelTempFileName);

            List<DsbRefObject> dsbRefObjs = new ArrayList<>(10);
            List<ReferenceMap> reference = getDashboardDao().getRefList(dsbId);
            int c = reference.size();
            for (int j = 0; j < c; j++) {
                ReferenceMap referenceMap = reference.get(j);
                String uid = referenceMap.getUid();
                String fullPath = referenceMap.getRefToFullPath();
                String refType = referenceMap.getRefType();
                String refToId = referenceMap.getRefToId();
                // valueOf throws IllegalArgumentException for a type string that is not a
                // RefTypeEnum constant, which aborts the export.
                RefTypeEnum refTypeEnum = RefTypeEnum.valueOf(refType);
                IRefHandler refHandler = getDashboardDesignDomain().getRefHandler(refTypeEnum);

                ISwitchPathAndIdHandler switchPathAndIdHandler = refHandler.getSwitchPathAndIdHandler();
                // Handlers without a switcher keep the stored full path unchanged. With a
                // switcher, a path derived from refToId is preferred over the stored one.
                if (switchPathAndIdHandler != null) {
                    String fullPathAfterSwitch = switchPathAndIdHandler.switchRefIdToPath(refToId, userId);
                    if (fullPathAfterSwitch != null) {
                        fullPath = fullPathAfterSwitch;
                    } else {
                        // A blank path is replaced by createEmptyPath and is not namespaced or
                        // validated here. A non-blank path gets its namespace added and is then
                        // checked as PathModel JSON.
                        try {
                            if (StringUtils.isBlank(fullPath)) {
                                fullPath = switchPathAndIdHandler.createEmptyPath();
                            } else {
                                fullPath = ImportUtil.getFullPathWithNameSpace(fullPath);
                                // The decode is only a format check and its result is discarded; a
                                // failure sends control to the legacy conversion in the catch.
                                JsonUtil.decodeFromString(fullPath, PathModel.class);
                            }
                        } catch (Exception e) {
                            // 引用路径兼容
                            String[] path = StringUtils.split(fullPath, '/');
                            if (path != null && path.length >= 3) {
                                PathModel pathModel = new PathModel();
                                pathModel.setNameSpace(path[0]);
                                pathModel.setGroupName(path[1]);
                                pathModel.setName(path[2]);
                                fullPath = JsonUtil.encodeToString(pathModel);
                            }
                        }
                    }
                }
                referenceMap.setRefToFullPath(fullPath);

                // The reference map's "id" entry selects which schema's outside references are
                // loaded.
                String fId = referenceMap.get("id");
                List<OutsideReference> outSideRefList = getDashboardDao().loadSchemaRef(fId);
                byte[] refSchemaContent = getDashboardDesignDomain().loadShemaContent(uid, dsbId);
                DsbRefObject dsbRef = new DsbRefObject();
                dsbRef.setReferenceMap(referenceMap);
                // Picture references never get a content file, even when content exists; their ids
                // go into the picture list below.
                if (refSchemaContent != null && RefTypeEnum.valueOf(
                        referenceMap.getRefType()) != RefTypeEnum.picture) {
                    String refSchemaContentFileName = ImExportUtil.writeBytesToExportTempFile(refSchemaContent);
                    dsbRef.setRefSchemaContentFileName(refSchemaContentFileName);
                }

                if (outSideRefList != null && !outSideRefList.isEmpty()) {
                    //如果是自定义地图或者自定义码本，则添加地图或者码本
                    processOutSideReferences(meta, outSideRefList);
                    dsbRef.setOuterRefs(outSideRefList);
                }

                // Picture ids accumulate in the shared resources so the referenced images travel
                // with the package.
                if (RefTypeEnum.valueOf(refType) == RefTypeEnum.picture && refToId != null) {
                    meta.getResources().getPictureFileNames().add(refToId);
                }

                dsbRefObjs.add(dsbRef);
                // Re-sets the same list on every pass, so after the loop the object holds all
                // references; a dashboard with no references never gets the list set.
                dashboardObj.setDsbRefObjs(dsbRefObjs);
            }
            dashboardObjs.add(dashboardObj);
        }
        return dashboardObjs;
    }

    /**
     * Follows the same selection, permission and target-export steps as getSubjectPublishObjs. A
     * publication that gets a target then has its published model serialized by publish id and its
     * reference paths normalized, with outside references and picture ids collected. It gets carry
     * data from loadDsbCarryDataInfo using the same reference list.
     */
    private List<AbstractPublishObject> getDsbPublishObjs(String spaceId, List<String> dsbList, PackageMeta meta,
                                                          Map<String, Map<String, String>> lappAnalysisInfos, boolean connAvailable) throws SQLException,
            ExportException, AbstractException, IOException, XmlParsingException {
        List<AbstractPublishObject> publishObjs = new ArrayList<>();
        String userId = userContext.getUserId();
        Set<String> userRoleIds = IntegratedHelper.getUserRoleIds(userId);
        for (int i = 0; i < dsbList.size(); i++) {
            String dsbId = dsbList.get(i);
            List<PublishPO> publishPOs = getCommonPublishDomain().loadAllPublishInfosWithoutPushAndLightApp(dsbId,
                    spaceId);
            List<PublishPO> lappPublishPOs = getPublishInfoDao().loadPublishInfosInSpace(spaceId, dsbId, 2);
            List<String> lappPushPublishPOs = getPublishInfoDao().loadLappPushPublishInfosInSpace(spaceId, dsbId, 2);
            for (PublishPO publishPO : lappPublishPOs) {
                if (!lappPushPublishPOs.contains(publishPO.getId())) {
                    publishPOs.add(publishPO);
                }
            }
            for (int j = 0; j < publishPOs.size(); j++) {
                PublishPO publishPO = publishPOs.get(j);
                String publishId = publishPO.getId();
                // 发布对象
                DsbPublishObject dsbPublishObj = new DsbPublishObject();
                dsbPublishObj.setPublishPO(publishPO);
                List<PermissionInfo> permissionInfos = getPublishPermissionDao().loadPublishPermissionInfo(publishId);
                List<PermissionObject> permissionObjs = ImExportUtil.getPermissionObjs(permissionInfos);
                getCommonPublishDomain().setPermissionName(permissionObjs);
                dsbPublishObj.setPermissionObjs(permissionObjs);

                List<PublishOperPermissionsPO> publishOperPermissionsPOList = getPublishOperPermissionsDao()
                        .loadPubOperByPubId(publishId);
                dsbPublishObj.setPublishOperPermissionsObjects(
                        ImExportUtil.getPublishOperObjs(publishOperPermissionsPOList));

                if (publishPO.getPublishTargetType() == 2) {
                    if (!connAvailable) {
                        continue;
                    }
                    Map<String, String> lappAnalysisInfo = lappAnalysisInfos.get(publishId);
                    if (lappAnalysisInfo == null) {
                        continue;
                    }
                    publishPO.setName(lappAnalysisInfo.get("name"));
                    getLappExporter().doExport(dsbPublishObj, publishPO, meta, lappAnalysisInfo);
                } else {
                    getPublishExporter(publishPO.getPublishTargetType()).exportTarget(dsbPublishObj, publishPO,
                            meta);
                }
                if (dsbPublishObj.getPublishTarget() == null) {
                    continue;
                }

                // The model, its stream and its references below are loaded by publish id, so they
                // reflect the published state and not the current design.
                DashboardModel dashboardModel = getDashboardRuntimeDomain().loadDsbModel(publishId);
                InputStream dbStream = getDashboardPublishDao().loadDsbModelContentStream(publishId);
                byte[] boxBytes = DashboardSerializationUtil.toBytes(dashboardModel, null, dbStream);
                String dsbModelTempFileName = ImExportUtil.writeBytesToExportTempFile(boxBytes);
                dsbPublishObj.setDsbModelFileName(dsbModelTempFileName);

                List<DsbRefObject> dsbRefObjs = new ArrayList<>(10);
                List<ReferenceMap> reference = getDashboardRuntimeDomain().getRefList(publishId);
                int c = reference.size();
                for (int k = 0; k < c; k++) {
                    ReferenceMap referenceMap = reference.get(k);
                    String fullPath = referenceMap.getRefToFullPath();
                    String refType = referenceMap.getRefType();
                    String refToId = referenceMap.getRefToId();
                    RefTypeEnum refTypeEnum = RefTypeEnum.valueOf(refType);
                    IRefHandler refHandler = getDashboardRuntimeDomain().getRefHandler(refTypeEnum);
                    ISwitchPathAndIdHandler switchPathAndIdHandler = refHandler.getSwitchPathAndIdHandler();
                    if (switchPathAndIdHandler != null) {
                        String fullPathAfterSwitch = switchPathAndIdHandler.switchRefIdToPath(refToId, userId);
                        if (fullPathAfterSwitch != null) {
                            fullPath = fullPathAfterSwitch;
                        } else {
                            try {
                                // Unlike the design-time branch, a path created by createEmptyPath
                                // here is also namespaced and validated.
                                if (StringUtils.isBlank(fullPath)) {
                                    fullPath = switchPathAndIdHandler.createEmptyPath();
                                }
                                // 为引用路径加上命名空间并校验其格式
                                fullPath = ImportUtil.getFullPathWithNameSpace(fullPath);
                                JsonUtil.decodeFromString(fullPath, PathModel.class);
                            } catch (Exception e) {
                                // 引用路径兼容
                                String[] path = StringUtils.split(fullPath, '/');
                                if (path != null && path.length >= 3) {
                                    PathModel pathModel = new PathModel();
                                    pathModel.setNameSpace(path[0]);
                                    pathModel.setGroupName(path[1]);
                                    pathModel.setName(path[2]);
                                    fullPath = JsonUtil.encodeToString(pathModel);
                                }
                            }
                        }
                    }
                    referenceMap.setRefToFullPath(fullPath);
                    String fId = referenceMap.get("id");
                    List<OutsideReference> outSideRefList = getDashboardRuntimeDomain().loadOutsideReferences(fId);
                    // Reference content is selected by publish id and the whole reference map, not
                    // by uid and dashboard id as in the design branch.
                    byte[] refSchemaContent = getDashboardRuntimeDomain().selectRefContent(publishId, referenceMap);
                    DsbRefObject dsbRef = new DsbRefObject();
                    dsbRef.setReferenceMap(referenceMap);

                    if (refSchemaContent != null && RefTypeEnum.valueOf(
                            referenceMap.getRefType()) != RefTypeEnum.picture) {
                        String refSchemaContentFileName = ImExportUtil.writeBytesToExportTempFile(refSchemaContent);
                        dsbRef.setRefSchemaContentFileName(refSchemaContentFileName);
                    }

                    if (outSideRefList != null && !outSideRefList.isEmpty()) {
                        //如果是自定义地图或者自定义码本，则添加地图或者码本
                        processOutSideReferences(meta, outSideRefList);
                        dsbRef.setOuterRefs(outSideRefList);
                    }

                    dsbRefObjs.add(dsbRef);

                    if (RefTypeEnum.valueOf(refType) == RefTypeEnum.picture && refToId != null) {
                        meta.getResources().getPictureFileNames().add(refToId);
                    }
                }

                if (publishPO.isCarryData()) {
                    // Receives the reference maps after their paths were rewritten above, and may
                    // return null when the publication has no qs rows; that null is then set as
                    // the carry data.
                    DsbCarryDataInfo subjectCarryDataInfo = loadDsbCarryDataInfo(publishPO, reference);
                    dsbPublishObj.setCarryDataInfo(subjectCarryDataInfo);
                }

                dsbPublishObj.setDsbRefObjs(dsbRefObjs);
                publishObjs.add(dsbPublishObj);
            }
        }
        return publishObjs;
    }

    /**
     * Dispatches on the exact, case-sensitive type strings "Map" and "Code"; references of any
     * other type are left untouched.
     */
    private void processOutSideReferences(PackageMeta meta, List<OutsideReference> outSideRefList)
            throws AbstractIntegratedException, SQLException {
        for (int idx = 0; idx < outSideRefList.size(); idx++) {
            OutsideReference outsideReference = outSideRefList.get(idx);
            if ("Map".equals(outsideReference.getRefType())) {
                processMapOutSideReference(meta, outsideReference);
            } else if ("Code".equals(outsideReference.getRefType())) {
                processCodeOutSideReference(meta, outsideReference);
            }
        }
    }

    /**
     * With a map id, the map is loaded and, when found, the reference's full path becomes
     * PathModel JSON of its namespace, group and name. The id is added to the resources even when
     * no map was found. Without an id, the stored path is validated and legacy slash paths are
     * converted.
     */
    private void processMapOutSideReference(PackageMeta meta, OutsideReference outsideReference)
            throws AbstractIntegratedException, SQLException {
        String mapId = outsideReference.getRefToId();
        PathModel pathModel = new PathModel();
        if (mapId != null) {
            MapVO mapVO = getMapManageDao().loadMapWithGroupName(mapId);
            if (mapVO != null) {
                pathModel.setNameSpace(NameSpace.getNameSpace(mapVO.getNameSpace()).toPersistance());
                pathModel.setGroupName(mapVO.getMapGroupName());
                pathModel.setName(mapVO.getMapName());
                outsideReference.setRefToFullPath(JsonUtil.encodeToString(pathModel));
            }
            meta.getResources().getMapIds().add(mapId);
        } else {
            try {
                // The decode serves only as a validity check, and a path that parses is left as it
                // is.
                JsonUtil.decodeFromString(outsideReference.getRefToFullPath(), PathModel.class);
            } catch (Exception e) {
                // 引用路径兼容
                String[] path = StringUtils.split(outsideReference.getRefToFullPath(), '/');
                if (path != null && path.length >= 3) {
                    pathModel.setNameSpace(path[0]);
                    pathModel.setGroupName(path[1]);
                    pathModel.setName(path[2]);
                    outsideReference.setRefToFullPath(JsonUtil.encodeToString(pathModel));
                }
            }
        }
    }

    /**
     * Skips references with an empty id or an unknown code. A found code is packaged only the
     * first time its id is seen and only when its creator is not the preset user. Its full path is
     * always rewritten with the system namespace, category name and display name, preset or not.
     */
    private void processCodeOutSideReference(PackageMeta meta, OutsideReference outsideReference)
            throws AbstractIntegratedException, SQLException {
        if (StringUtils.isEmpty(outsideReference.getRefToId())) {
            return;
        }
        CodeVO codeVO = getCodeLibDao().queryCodeById(outsideReference.getRefToId());
        if (codeVO == null) {
            return;
        }
        List<CodeCategoryVO> categories = getCodeLibDao().queryFullCategoryByCodeId(codeVO.getId());
        QingCode qingCode = new QingCode();
        qingCode.fromVO(codeVO, categories);
        Resources resources = meta.getResources();
        // The id check prevents duplicate codes when several schemas reference the same one;
        // preset-user codes get their path rewritten but are not packaged.
        if (!resources.getCodeIds().contains(codeVO.getId())
                && !IntegratedHelper.getPresetUserId().equals(codeVO.getCreatorId())) {
            resources.getCodeIds().add(codeVO.getId());
            resources.getQingCodes().add(qingCode);
        }
        PathModel pathModel = new PathModel();
        pathModel.setNameSpace(NameSpace.system.toPersistance());
        pathModel.setGroupName(qingCode.getCategoryName());
        pathModel.setName(codeVO.getDisplayName());
        outsideReference.setRefToFullPath(JsonUtil.encodeToString(pathModel));
    }

    /**
     * 组装发布携带数据信息对象
     */
    private DsbCarryDataInfo loadDsbCarryDataInfo(PublishPO publishPO, List<ReferenceMap> reference)
            throws AbstractIntegratedException, SQLException, ModelParseException, IOException, ModelPersistenceException,
            EncryptedLicenseCheckException {
        DsbCarryDataInfo dsbCarryDataInfo = new DsbCarryDataInfo();
        DashboardQsInfo dashboardQsInfo = new DashboardQsInfo();

        //用于判断看板是不是携带趋势数据,false是没有携带趋势数据,true是携带趋势数据(是趋势数据就导出引用uid)
        boolean needCarryDataInfo = false;

        // Taken once at the start and used as the fallback for every entry without an extract
        // time, and as the dashboard-level timestamp; unlike loadCarryDataInfo, no row's time
        // overrides it.
        long extractTimestamp = System.currentTimeMillis();
        List<PublishDsbRefBillFile> publishDsbRefBillFiles = getPublishDsbRefBillFileDao()
                .loadBillFileByPublishId(publishPO.getId());
        if (publishDsbRefBillFiles != null && !publishDsbRefBillFiles.isEmpty()) {
            List<Map<String, String>> billQsList = new ArrayList<>(publishDsbRefBillFiles.size());
            for (int i = 0; i < publishDsbRefBillFiles.size(); i++) {
                PublishDsbRefBillFile publishDsbRefBillFile = publishDsbRefBillFiles.get(i);
                Map<String, String> map = new HashMap<>(2);
                // Each bill entry carries "file", "refUid" and "extractTimestamp", with the time
                // stored as a decimal millisecond string.
                map.put("file", publishDsbRefBillFile.getQsFileName());
                map.put("refUid", publishDsbRefBillFile.getRefUid());
                if (publishDsbRefBillFile.getExtractDataTime() != null) {
                    map.put("extractTimestamp", String.valueOf(publishDsbRefBillFile.getExtractDataTime().getTime()));
                } else {
                    map.put("extractTimestamp", String.valueOf(extractTimestamp));
                }
                billQsList.add(map);
            }
            dashboardQsInfo.setExtractTimestamp(extractTimestamp);
            dashboardQsInfo.setBillQsList(billQsList);
            dashboardQsInfo.setOriginalCreatorId(publishPO.getCreatorId());
            dashboardQsInfo.setOriginalCreatorName(IntegratedHelper.getUserName(publishPO.getCreatorId()));
            needCarryDataInfo = true;
        }
        dsbCarryDataInfo.setDashboardQsInfo(dashboardQsInfo);

        //key:refUid
        //value:qs
        Map<String, List<String>> qsFileMap = new HashMap<>(16);
        List<PublishSubjectFilePO> publishSubjectFilePOs = getPublishDsbRefSubjectFileDao()
                .loadPublishSubjectFileByPublishId(publishPO.getId());
        if (publishSubjectFilePOs != null && !publishSubjectFilePOs.isEmpty()) {
            List<Map<String, String>> subjectQsList = new ArrayList<>(publishSubjectFilePOs.size());
            for (int i = 0; i < publishSubjectFilePOs.size(); i++) {
                PublishSubjectFilePO publishSubjectFilePO = publishSubjectFilePOs.get(i);
                Map<String, String> map = new HashMap<>(3);
                map.put("entityName", publishSubjectFilePO.getEntityName());
                String filePath = publishSubjectFilePO.getFilePath();
                map.put("file", filePath);
                String refUid = publishSubjectFilePO.getRefUid();
                map.put("refUid", publishSubjectFilePO.getRefUid());
                if (publishSubjectFilePO.getExtractDataTime() != null) {
                    map.put("extractTimestamp", String.valueOf(publishSubjectFilePO.getExtractDataTime().getTime()));
                } else {
                    map.put("extractTimestamp", String.valueOf(extractTimestamp));
                }
                subjectQsList.add(map);
                // Any theme qs row marks the dashboard as carrying data, just as any bill row
                // does.
                needCarryDataInfo = true;
                List<String> qsFileList = new ArrayList<>();
                if (qsFileMap.get(refUid) != null) {
                    //一个看板引用了同一个分析的多张卡片 key是refUid
                    qsFileList = qsFileMap.get(refUid);
                }
                qsFileList.add(filePath);
                qsFileMap.put(refUid, qsFileList);
            }
            dashboardQsInfo.setSubjectQsList(subjectQsList);
            dashboardQsInfo.setExtractTimestamp(extractTimestamp);
            dashboardQsInfo.setOriginalCreatorId(publishPO.getCreatorId());
            dashboardQsInfo.setOriginalCreatorName(IntegratedHelper.getUserName(publishPO.getCreatorId()));
        }
        List<DsbDataModelObject> dsbDataModelObjects = new ArrayList<>(10);

        //进行业务对象去重
        //key:qs
        //value:box
        Map<List<String>, String> boxFileNameMap = new HashMap<>(16);
        for (ReferenceMap referenceMap : reference) {
            DsbDataModelObject dsbDataModelObject = new DsbDataModelObject();
            String uid = referenceMap.getUid();
            dsbDataModelObject.setRefUid(uid);
            //复用qs
            String boxFileName = null;
            List<String> qsFileList = qsFileMap.get(uid);
            if (qsFileList != null) {
                for (Map.Entry<List<String>, String> map : boxFileNameMap.entrySet()) {
                    List<String> key = map.getKey();
                    // Matching needs equal size and mutual containsAll, so order does not matter.
                    // For example, u1 with [f1, f2] writes box file B, and u2 with [f2, f1] reuses
                    // B without loading its own box.
                    if (key.size() == qsFileList.size() && key.containsAll(qsFileList) && qsFileList.containsAll(key)) {
                        boxFileName = map.getValue();
                        break;
                    }
                }
            }
            if (boxFileName != null) {
                dsbDataModelObject.setBoxFileName(boxFileName);
                dsbDataModelObjects.add(dsbDataModelObject);
                continue;
            }
            // With no reusable file, the box is loaded by publish id and uid; a reference with no
            // box gets no DsbDataModelObject at all.
            Box box = getPublishDsbRefSubjectModelDao().loadBoxByPublishId(publishPO.getId(), uid);
            if (box != null) {
                InputStream dbStream = getPublishDsbRefSubjectModelDao().loadBoxStreamByPublishId(publishPO.getId(),
                        uid);
                byte[] boxBytes = BoxSerializationUtil.toBytes(box, null, dbStream);
                String boxTempFileName = ImExportUtil.writeBytesToExportTempFile(boxBytes);
                dsbDataModelObject.setBoxFileName(boxTempFileName);
                dsbDataModelObjects.add(dsbDataModelObject);

                // Only references that have qs files register their box for reuse; those without
                // always load and write their own.
                if (qsFileList != null) {
                    //第一次设置box名称
                    boxFileNameMap.put(qsFileList, boxTempFileName);
                }
            }
        }
        dsbCarryDataInfo.setDsbDataModelObjects(dsbDataModelObjects);
        // Returns null when neither qs list had rows, discarding any data model objects built
        // above.
        return needCarryDataInfo ? dsbCarryDataInfo : null;
    }

    /**
     * When the connection is available, this gathers the type 2 publications that are not on the
     * push list for all themes and then all dashboards. It has LappExporter load their info, which
     * callers look up by publish id, and downloads their images into the meta once. Without a
     * connection it returns an empty map and queries nothing.
     */
    Map<String, Map<String, String>> getAllLappPublishInfo(String spaceId, PackageMeta meta, List<String> subjectList,
                                                           List<String> dsbList, boolean connAvailable) throws
            AbstractIntegratedException, SQLException, IOException {
        List<PublishPO> allLappPublishPO = new ArrayList<>();
        Map<String, Map<String, String>> lappAnalysisInfos = new HashMap<>();
        if (connAvailable) {
            String userId = userContext.getUserId();
            for (String subjectId : subjectList) {
                List<PublishPO> lappPublishPOs = getPublishInfoDao().loadPublishInfosInSpace(spaceId, subjectId, 2);
                List<String> lappPushPublishPOs = getPublishInfoDao().loadLappPushPublishInfosInSpace(spaceId,
                        subjectId, 2);
                for (PublishPO publishPO : lappPublishPOs) {
                    if (!lappPushPublishPOs.contains(publishPO.getId())) {
                        allLappPublishPO.add(publishPO);
                    }
                }
            }
            for (String dsbId : dsbList) {
                List<PublishPO> lappPublishPOs = getPublishInfoDao().loadPublishInfosInSpace(spaceId, dsbId, 2);
                List<String> lappPushPublishPOs = getPublishInfoDao().loadLappPushPublishInfosInSpace(spaceId, dsbId,
                        2);
                for (PublishPO publishPO : lappPublishPOs) {
                    if (!lappPushPublishPOs.contains(publishPO.getId())) {
                        allLappPublishPO.add(publishPO);
                    }
                }
            }
            // Replaces the empty map with the loader's result, so the returned map is whatever
            // LappExporter built.
            lappAnalysisInfos = getLappExporter().loadAllLappPublishInfo(allLappPublishPO);
            // Images for every collected publication are fetched here once, before the
            // per-publication exports run in the two collectors.
            getLappExporter().dowmloadImage(lappAnalysisInfos, meta);
        }
        return lappAnalysisInfos;
    }
}
