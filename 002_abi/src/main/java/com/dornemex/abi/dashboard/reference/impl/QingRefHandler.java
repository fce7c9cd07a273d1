/*
 * Stores and moves the model-book schema behind one kind of dashboard widget reference across four
 * kinds of storage: draft dashboards through the dashboard DAO, published dashboards through the
 * publish DAO, scheduled push records through DsbTimingPushDao, and export/import zip files. A
 * schema being edited sits in DashboardModelBookCache under a file key, with its outer references
 * cached under an outer-reference key. createRefMap generates both keys and keeps them in fields,
 * so it must run before addRefContent or copySchemaToCache, which write under those keys. The
 * save, update and copy methods read the schema back from that cache, from an uploaded temp file,
 * or from stored content, and then write the reference row, its schema bytes and one row per outer
 * reference. DAOs and helper handlers are created on first use and share this instance's
 * dbExecutor, userContext and tx.
 */
package com.dornemex.abi.dashboard.reference.impl;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.ref.ISwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.dashboard.cache.DashboardModelBookCache;
import com.dornemex.abi.dashboard.exception.DashboardException;
import com.dornemex.abi.dashboard.exception.ModelBookTemporaryStorageException;
import com.dornemex.abi.dashboard.model.DashboardModelUtil;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.reference.AbstractPublishPrepareDataHandler;
import com.dornemex.abi.dashboard.reference.AbstractRefHandler;
import com.dornemex.abi.dashboard.reference.IExImportPublishable;
import com.dornemex.abi.dashboard.reference.IExImportable;
import com.dornemex.abi.dashboard.reference.IPrepareDataable;
import com.dornemex.abi.dashboard.reference.IPublishable;
import com.dornemex.abi.dashboard.reference.IRefHandler;
import com.dornemex.abi.dashboard.reference.ITimingPushable;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.imagelibrary.exception.ImglibException;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.po.IDashboardExportFilePathGetter;
import com.dornemex.abi.manage.imexport.model.po.dashboard.ExportDsbSchemaProperty;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardPublishImportModel;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.preparedata.cache.ProgressModel;
import com.dornemex.abi.preparedata.exception.PrepareDataException;
import com.dornemex.abi.preparedata.exception.PublishedDsbRefPublishNotExistPrepareDataException;
import com.dornemex.abi.preparedata.handler.AbstractPrepareDataHandler;
import com.dornemex.abi.preparedata.handler.publish.PublishPrepareDataContext;
import com.dornemex.abi.preparedata.handler.publish.PublishedPrepareDataHandler;
import com.dornemex.abi.preparedata.preparedatacontext.IPrepareDataContext;
import com.dornemex.abi.preparedata.task.FromType;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.target.dsbtimingpush.dao.DsbTimingPushDao;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.subject.dao.ISubjectDao;
import com.dornemex.abi.subject.dao.impl.SubjectDaoImpl;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 只处理轻报表保存引用操作
 */
public class QingRefHandler extends AbstractRefHandler implements IExImportable, IPublishable, IExImportPublishable, ITimingPushable , IPrepareDataable {
    /**
     * Cache key for the model book, set by createRefMap and read by copySchemaToCache. It stays
     * null until createRefMap has run on this instance.
     */
    protected String fileKey;
    /**
     * Cache key for outer references, set by createRefMap and passed by copySchemaToCache to
     * DashboardModelUtil.cacheOuterRef.
     */
    protected String outerRefKey;
    /**
     * Created on first use by getSchemaManageDao. The field has the same name as its type, and
     * Java resolves each use by context, so `new SchemaManageDao(...)` still names the class.
     */
    private SchemaManageDao SchemaManageDao;

    private PublishInfoDao publishInfoDao;
    private ISubjectDao iSubjectDao;

    /**
     * Third comma-separated part of the widget IDs that the draft import path caches, which tells
     * them apart from entries ending in CACHED_PUBLISHID_SUFFIX.
     */
    private static final String CACHED_DSBID_SUFFIX = "dsb";

    /**
     * Third comma-separated part of the widget IDs that the published import path caches in
     * createRefList.
     */
    private static final String CACHED_PUBLISHID_SUFFIX = "publishDsb";

    /**
     * 发布领域处理类，多个发布处理（导入导出发布，发布，定时推送）共享
     */
    protected CommonPublishDomain commonPublishDomain;

    /**
     * Handlers for other reference types, keyed by type. Filled by getRefHandler, so each type's
     * handler is created at most once per instance.
     */
    private Map<RefTypeEnum, IRefHandler> refHandlerMap;

    /**
     * The reference type given here is the key used to read and append this handler's lists in the
     * import models.
     */
    public QingRefHandler(RefTypeEnum refTypeEnum) {
        this.setRefType(refTypeEnum);
    }

    /**
     * Builds the DAO on the first call with the current dbExecutor and returns that same instance
     * on later calls.
     */
    private SchemaManageDao getSchemaManageDao() {
        if (this.SchemaManageDao == null) {
            this.SchemaManageDao = new SchemaManageDao(this.dbExecutor);
        }

        return this.SchemaManageDao;
    }

    /**
     * One instance, built from this handler's userContext, tx and dbExecutor, serves both
     * getPrepareDataTag and createPublishedCarryDataDataSource.
     */
    protected CommonPublishDomain getCommonPublishDomain() {
        if (this.commonPublishDomain == null) {
            this.commonPublishDomain = new CommonPublishDomain(this.userContext, this.tx, this.dbExecutor);
        }
        return this.commonPublishDomain;
    }

    /**
     * Import loops call this once per reference. The EnumMap is created on the first call and each
     * type's handler is built by RefHandlerFactory only on its first lookup.
     */
    private IRefHandler getRefHandler(RefTypeEnum refType) {
        if (refHandlerMap == null) {
            refHandlerMap = new EnumMap<>(RefTypeEnum.class);
        }
        IRefHandler refHandler = refHandlerMap.get(refType);
        if (refHandler == null) {
            refHandler = RefHandlerFactory.createHandler(refType, this.dbExecutor, this.userContext, this.tx);
            refHandlerMap.put(refType, refHandler);
        }
        return refHandler;
    }

    private ISubjectDao getSubjectDao() {
        if (iSubjectDao == null) {
            iSubjectDao = new SubjectDaoImpl(dbExecutor);
        }
        return iSubjectDao;
    }

    /**
     * Same effect as the constructor argument, for callers that set the type after construction.
     */
    public void setRefTypeEnum(RefTypeEnum refType) {
        this.setRefType(refType);
    }

    /**
     * Checks the publish record named by refToId before loading the schema. Only a record whose
     * source is a subject is checked further: a missing theme sets "noTheme", and a subject model
     * with no entities sets "noModeling". Either flag stops the model load. When there is no
     * record, or the source is anything else, the schema is loaded into the cache and put under
     * "model".
     */
    @Override
    public void addRefContent(Map<String, String> params, Map<String, Object> result) throws AbstractException {
        String publishId = params.get("refToId");
        String schemaId = params.get("schemaId");

        // Starts as true, so a missing publish record or a non-subject source still reaches
        // copySchemaToCache.
        boolean validDataSource = true;
        try {
            PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(publishId);
            if (publishPO != null) {
                if(PublishSourceEnum.subject == publishPO.getPublishSourceType()) {
                    ThemePO themePO = getThemeDomain().getThemeByID(publishPO.getTagId());
                    if (themePO != null) {
                        Box box = getSubjectDao().loadSubjectModelIncludePreset(publishPO.getSpaceId(), publishPO.getTagId());
                        // A null box and an entity-less box are treated alike: nothing is modelled
                        // to report on.
                        if (box == null || box.getEntities().isEmpty()) {
                            // 数据集没有定义任何数据对象
                            result.put("noModeling", Boolean.TRUE);
                            validDataSource = false;
                        }
                    } else {
                        // 主题已被删除
                        result.put("noTheme", Boolean.TRUE);
                        validDataSource = false;
                    }
                }
            }
        } catch (SQLException e) {
            // SQL failures from any of the three lookups reach the caller as a DashboardException.
            throw new DashboardException(e);
        }

        if (validDataSource) {
            // copySchemaToCache returns null for an empty schemaId or empty content, so "model"
            // can be present with a null value.
            ModelBook modelBook = copySchemaToCache(schemaId);
            result.put("model", modelBook);
        }
    }

    /**
     * Creates three independent random UUIDs: one for the widget uid, one for the file key and one
     * for the outer-reference key. The two keys are also kept in fields for a later
     * copySchemaToCache. Calling this again replaces those fields, so the earlier keys can no
     * longer be reached from this instance.
     */
    @Override
    public ReferenceMap createRefMap(String refToId) {
        ReferenceMap refMap = new ReferenceMap();
        String uid = UUID.randomUUID().toString();
        refMap.setUid(uid);
        refMap.setRefToId(refToId);
        refMap.setRefType(refType.name());
        this.fileKey = UUID.randomUUID().toString();
        this.outerRefKey = UUID.randomUUID().toString();
        refMap.setFileKey(this.fileKey);
        refMap.put("outerRefKey", this.outerRefKey);
        return refMap;
    }

    /**
     * Persists a draft widget reference from the cached model book. The cache is looked up first
     * under refMap's file key, then under a fallback key. If neither exists, the method returns
     * before touching the database. Otherwise the old rows are deleted, and the reference info,
     * the outer references and the schema source are written in that order.
     */
    @Override
    public void saveOrUpdateReference(String dsbId, ReferenceMap refMap) throws AbstractIntegratedException, SQLException, DashboardException {
        DashboardModelBookCache dashboardCache = new DashboardModelBookCache(refMap.getFileKey());
        if (!dashboardCache.exists()) {
            // Fallback key built from the dashboard ID, the uid and a literal suffix; for example
            // dsbId "d1" and uid "u1" give "d1u1fileKey".
            dashboardCache =  new DashboardModelBookCache(dsbId + refMap.getUid() + "fileKey");
            if (!dashboardCache.exists()) {
                return;
            }
        }

        // The widget uid doubles as the key of the rows that are deleted and then rewritten.
        String dsbWidgetId = refMap.getUid();
        // 更新之前先把原来的删除
        this.getDashboardDao().deleteDsbRef(dsbId, dsbWidgetId);

        // 缓存成功，保存信息到数据库
        this.getDashboardDao().saveRefInfo(refMap, dsbId);
        try {
            // Outer references come from the cache under refMap's "outerRefKey". An empty list
            // triggers one retry under the dsbId + uid + "outer" key, for example "d1u1outer". A
            // null list is not retried.
            List<OutsideReference> outsideRef = DashboardModelUtil.getOuterRefList(refMap);
            if (outsideRef != null && outsideRef.size() == 0) {
                // 改用 dsbId + uid 组成的外部引用缓存键再取一次
                refMap.put("outerRefKey", dsbId + refMap.getUid() + "outer");
                outsideRef = DashboardModelUtil.getOuterRefList(refMap);
            }

            // saveOuterRef reads refMap's "id" entry as the parent key, so it runs after
            // saveRefInfo has been given the same refMap.
            this.saveOuterRef(outsideRef, refMap);
            // The schema written is the cached model book, so a parse failure here surfaces
            // through the catch blocks below after the reference rows are already written.
            this.getDashboardDao().saveRefSource(refMap, dashboardCache.toModelBook(), dsbId);
        } catch (PersistentModelParseException e) {
            // 解析模型失败
            throw com.dornemex.abi.dashboard.exception.PersistentModelParseException.createParseError(e);
        } catch (PersistentModelTooModernException e) {
            // 解析模型失败
            throw com.dornemex.abi.dashboard.exception.PersistentModelParseException.createParseError(e);
        }
    }

    /**
     * Replaces a published reference from the cached model book. It only does anything when the
     * cache exists under refMap's file key; unlike saveOrUpdateReference there is no fallback key.
     * It deletes the outer references stored under the reference's primary key and the reference
     * and content stored under its uid, then saves the info, the schema content and the outer
     * references read from the cache.
     */
    @Override
    public void updatePublishedRef(String publishId, ReferenceMap refMap) throws AbstractIntegratedException, SQLException, DashboardException {
        DashboardModelBookCache dashboardCache = new DashboardModelBookCache(refMap.getFileKey());
        if (!dashboardCache.exists()) {
            return;
        }

        String refUid = refMap.getUid();
        try {
            // 更新之前先把原来的删除
            String refFid = this.getDashboardPublishDao().getRefPK(publishId, refUid);
            this.getDashboardPublishDao().deleteOuterRef(refFid);

            // The outer references come from the cache, not the database, so reading them before
            // the deletes below does not depend on the deleted rows.
            List<OutsideReference> outsideRef = DashboardModelUtil.getOuterRefList(refMap);

            this.getDashboardPublishDao().deleteRefAndContent(publishId, refUid);

            // 缓存成功，保存信息到数据库
            this.getDashboardPublishDao().saveRefInfo(refMap, publishId);

            // 保存schema
            this.getDashboardPublishDao().saveRefContent(publishId, refUid, dashboardCache.toModelBook());
            this.savePublishOuterRef(outsideRef, refMap);
        } catch (AbstractIntegratedException e) {
            throw e;
        } catch (SQLException e) {
            throw e;
        } catch (PersistentModelParseException e) {
            // 解析模型失败
            throw com.dornemex.abi.dashboard.exception.PersistentModelParseException.createParseError(e);
        } catch (PersistentModelTooModernException e) {
            // 解析模型失败
            throw com.dornemex.abi.dashboard.exception.PersistentModelParseException.createParseError(e);
        }
    }

    /**
     * 保存外部引用
     *
     * @param outsideRefList
     * @param refMap
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void saveOuterRef(List<OutsideReference> outsideRefList, ReferenceMap refMap) throws AbstractIntegratedException, SQLException {
        for (int i = 0; i < outsideRefList.size(); i++) {
            OutsideReference outsideRef = outsideRefList.get(i);
            ReferenceMap newRefMap = this.createReferenceMap(outsideRef);
            this.getDashboardDao().saveRefInfo(newRefMap, refMap.get("id"));
        }
    }

    /**
     * Same loop as saveOuterRef, but the rows go to the published-reference DAO.
     */
    public void savePublishOuterRef(List<OutsideReference> outsideRefList, ReferenceMap refMap) throws AbstractIntegratedException, SQLException {
        for (int i = 0; i < outsideRefList.size(); i++) {
            OutsideReference outsideRef = outsideRefList.get(i);
            ReferenceMap newRefMap = this.createReferenceMap(outsideRef);
            this.getDashboardPublishDao().saveRefInfo(newRefMap, refMap.get("id"));
        }
    }

    /**
     * Copies only the full path, target ID, type and uid. The result has no file key or
     * outer-reference key, so it cannot be used to read the cache.
     */
    public ReferenceMap createReferenceMap(OutsideReference outsideRef) {
        ReferenceMap newRefMap = new ReferenceMap();
        newRefMap.setRefToFullPath(outsideRef.getRefToFullPath());
        newRefMap.setRefToId(outsideRef.getRefToId());
        newRefMap.setRefType(outsideRef.getRefType());
        newRefMap.setUid(outsideRef.getUid());
        return newRefMap;
    }

    /**
     * Copies a draft reference to another dashboard. The outer references are loaded through the
     * source reference's "id", the info is saved under toDsbId, the outer references are saved
     * again, and the stored schema bytes are copied. When the source has no schema content, the
     * copy gets reference rows but no source.
     */
    @Override
    public void copyReference(String fromDsbId, String toDsbId, ReferenceMap refMap, List<AbstractThemeManageDomain.IFileRollback> rollbackCollector)
            throws AbstractIntegratedException, SQLException {
        // The outer references are loaded before saveRefInfo is called with the same refMap whose
        // "id" is used for the lookup.
        List<OutsideReference> outsideRefList = this.getDashboardDao().loadSchemaRef(refMap.get("id"));
        this.getDashboardDao().saveRefInfo(refMap, toDsbId);

        this.saveOuterRef(outsideRefList, refMap);

        byte[] schemaContent = this.getDashboardDao().loadShemaContent(refMap.getUid(), fromDsbId);
        if (schemaContent != null) {
            this.getDashboardDao().saveRefSource(refMap, schemaContent, toDsbId);
        }
    }

    /**
     * Same as copyReference, except that an in-progress edit takes priority over stored content.
     * It checks the local cache first, then an uploaded temp file under the same key, and only
     * then the stored execution content selected by type.
     */
    @Override
    public void copyExecutionReference(String fromDsbId, String toDsbId, ReferenceMap refMap, List<AbstractThemeManageDomain.IFileRollback> rollbackCollector, int type)
            throws AbstractIntegratedException, SQLException, PersistentModelParseException, PersistentModelTooModernException {
        List<OutsideReference> outsideRefList = this.getDashboardDao().loadExecutionSchemaRef(refMap.get("id"), type);
        this.getDashboardDao().saveRefInfo(refMap, toDsbId);
        // These are the outer references loaded by type. The two edit branches below save a second
        // list, read from the cache, on top of these.
        this.saveOuterRef(outsideRefList, refMap);
        DashboardModelBookCache dashboardCache = new DashboardModelBookCache(refMap.getFileKey());
        if (dashboardCache.exists()) {
            // 轻报表正在编辑，缓存在本地
            outsideRefList = DashboardModelUtil.getOuterRefList(refMap);
            ModelBook modelBook = dashboardCache.toModelBook();
            modelBook.fixReferences(outsideRefList);
            this.getDashboardDao().saveRefSource(refMap, modelBook, toDsbId);
            this.saveOuterRef(outsideRefList, refMap);
        } else if (FileFactory.newFileVisitor(TempFileType.UPLOAD, refMap.getFileKey()).exists()) {
            // 轻报表正在编辑，缓存在文件存储系统
            outsideRefList = DashboardModelUtil.getOuterRefList(refMap);
            // Same steps as the cache branch, but the model book is parsed from the uploaded temp
            // file under the file key.
            ModelBook modelBook = DashboardModelUtil.getFileModelBook(refMap.getFileKey());
            modelBook.fixReferences(outsideRefList);
            this.getDashboardDao().saveRefSource(refMap, modelBook, toDsbId);
            this.saveOuterRef(outsideRefList, refMap);
        } else {
            // No edit is in progress, so the stored content for the given type is copied. A null
            // result leaves the copy without a source.
            byte[] schemaContent = this.getDashboardDao().loadExecutionShemaContent(refMap.getUid(), fromDsbId, type);
            if (schemaContent != null) {
                this.getDashboardDao().saveRefSource(refMap, schemaContent, toDsbId);
            }
        }
    }

    /**
     * 删除轻报表引用
     *
     * @param dsbId
     * @param refMap
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    @Override
    public void deleteReference(String dsbId, ReferenceMap refMap) throws AbstractIntegratedException, SQLException {
        // Removes the rows that deleteDsbRef keys by dashboard ID and widget uid.
        this.getDashboardDao().deleteDsbRef(dsbId, refMap.getUid());
    }

    /**
     * Has no path to resolve and returns null.
     */
    @Override
    public String loadRefFullPath(ReferenceMap refMap, String userId) throws AbstractIntegratedException, SQLException {
        return null;
    }

    /**
     * References of this type are never reported as preset.
     */
    @Override
    public boolean isRefPreset(String refToId) throws AbstractIntegratedException, SQLException {
        return false;
    }

    /**
     * Returns null. saveRefContent and createRefList treat a null handler as "no path-to-ID
     * conversion" and keep the exported path.
     */
    @Override
    public ISwitchPathAndIdHandler getSwitchPathAndIdHandler() {
        return null;
    }

    /**
     * Removes a published reference. Content is deleted under both the primary key and the uid,
     * then the current user's copy of the content and the user's outer references. Last, the
     * schema-library entry whose business tag is the primary key is deleted, which is the same tag
     * deletePublishContent uses.
     */
    @Override
    public void deletePublishedRef(String publishId, String refUid, String refToId) throws AbstractIntegratedException, SQLException {
        String refFid = this.getDashboardPublishDao().getRefPK(publishId, refUid);
        this.getDashboardPublishDao().deleteRefAndContent(publishId, refFid);
        this.getDashboardPublishDao().deleteRefAndContent(publishId, refUid);
        this.getDashboardPublishDao().deleteRefContentUser(this.userContext.getUserId(), publishId, refUid);
        this.getDashboardPublishDao().deleteOuterRefOfUser(publishId, refUid);
        // 删除模型库中以当前引用主键为业务标识保存的schema
        this.getSchemaManageDao().deleteSchemaByBizTag(refFid);
    }

    @Override
    public void exportRefContent(String dsbId, String dsbFolderPath, boolean isPreset, ReferenceMap referenceMap, ZipOutputStream zos)
            throws IOException, AbstractIntegratedException, SQLException {
        // Each reference gets its own folder under dsbFolderPath/qing-dsb-schema/<random UUID>/,
        // so several references of one dashboard never collide in the zip.
        String schemaFolder = dsbFolderPath + File.separator + "qing-dsb-schema";
        // A reference without stored schema content is left out, as copyReference leaves out its
        // source.
        byte[] schemaContent = this.getDashboardDao().loadShemaContent(referenceMap.get("uid"), dsbId);
        if (schemaContent == null) {
            return;
        }

        // These reference-map entries become the property XML that import later reads back through
        // ExportDsbSchemaProperty.
        String fullPath = referenceMap.get("fullPath");
        String refType = referenceMap.get("refType");
        String uid = referenceMap.get("uid");

        // 保存文件属性
        ExportDsbSchemaProperty dsbSchemaProperty = new ExportDsbSchemaProperty();
        dsbSchemaProperty.setFullPath(fullPath);
        dsbSchemaProperty.setRefType(refType);
        dsbSchemaProperty.setUid(uid);
        dsbSchemaProperty.setReference(referenceMap.get("outSideRef"));
        // One UUID names the folder for both entries, which is how import pairs a property file
        // with its schema file.
        String uuid = UUID.randomUUID().toString();
        String schemaPropertyXmlPath = schemaFolder + File.separator + uuid + File.separator + "qing-dsb-schema.xml";
        // ZipOutputStream.putNextEntry closes the entry that was open before, so the XML and the
        // schema each land in their own entry without an explicit closeEntry.
        zos.putNextEntry(new ZipEntry(schemaPropertyXmlPath));
        XmlUtil.save(dsbSchemaProperty.toXml(), zos);

        // 保存文件schema
        String schemaContentPath = schemaFolder + File.separator + uuid + File.separator + "qing-dsb-schema.schema";
        zos.putNextEntry(new ZipEntry(schemaContentPath));
        // The stored schema bytes are written unchanged as the second entry.
        zos.write(schemaContent);

    }

    /**
     * Imports draft references from two lists that are filled in step by separateImportModel:
     * property i belongs to schema file key i. If either list is empty, nothing is imported.
     */
    @Override
    public void importRefContent(String dsbId, DashboardImportModel dsbImportModel, List<IFile> successImportFile)
                    throws PersistentModelTooModernException, AbstractIntegratedException, SQLException, PersistentModelParseException {
        List<ExportDsbSchemaProperty> schemaPropertys = dsbImportModel.getRefSchemaPropertyByType(this.refType);
        List<String> schemaFileKeys = dsbImportModel.getFileKeys(this.refType);
        // Namespaced full paths mapped to IDs already known to this import, used by saveRefContent
        // to retarget each reference.
        Map<String, String> qingCenterPathAndId = dsbImportModel.getPathAndIdByType(this.refType);
        if (schemaPropertys.isEmpty() || schemaFileKeys.isEmpty()) {
            return;
        }
        for (int i = 0; i < schemaPropertys.size(); i++) {
            ExportDsbSchemaProperty dsbSchemaProperty = schemaPropertys.get(i);
            String schemaFileKey = schemaFileKeys.get(i);
            this.saveRefContent(qingCenterPathAndId, dsbId, dsbSchemaProperty, schemaFileKey, dsbImportModel);
        }
    }

    /**
     * Appends to both lists in the same call, which keeps the index pairing that importRefContent
     * relies on.
     */
    @Override
    public void separateImportModel(DashboardImportModel dsbImportModel, ExportDsbSchemaProperty dsbSchemaProperty,
                    String schemaFileKey) {
        dsbImportModel.getRefSchemaPropertyByType(this.refType).add(dsbSchemaProperty);
        dsbImportModel.getFileKeys(this.refType).add(schemaFileKey);

    }

    /**
     * Exports one published reference as two zip entries named by the path getter. The property
     * file also records refToId, which exportRefContent leaves out. The schema bytes are the
     * current user's own copy when one exists, and the published content otherwise.
     */
    @Override
    public void exportPublishedRefContent(String publishId, String folderPath, ReferenceMap refMap,
                    IDashboardExportFilePathGetter dashboardExportFilePathGetter, ZipOutputStream zos) throws ImglibException, AbstractIntegratedException, IOException,
                    SQLException {
        String schemaPropertyPath = folderPath + File.separator + dashboardExportFilePathGetter.getSchemaPropertyFileNameInZip();
        String schemaPath = folderPath + File.separator + dashboardExportFilePathGetter.getSchemaFileNameInZip();
        zos.putNextEntry(new ZipEntry(schemaPropertyPath));
        ExportDsbSchemaProperty dsbSchemaProperty = new ExportDsbSchemaProperty();
        dsbSchemaProperty.setFullPath(refMap.get("fullPath"));
        dsbSchemaProperty.setRefType(refMap.get("refType"));
        dsbSchemaProperty.setUid(refMap.get("uid"));
        dsbSchemaProperty.setRefToId(refMap.get("refToId"));
        dsbSchemaProperty.setReference(refMap.get("outSideRef"));
        IXmlElement schemaPropertyElement = dsbSchemaProperty.toXml();
        // The XML is first saved into a byte buffer and then written to the zip as one block.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XmlUtil.save(schemaPropertyElement, baos);
        zos.write(baos.toByteArray());
        // Looked up first by user ID, publish ID and uid; the published content is read only when
        // this returns null.
        byte[] schemaContent = this.getDashboardPublishDao().selectRefContentUser(this.userContext.getUserId(), publishId, refMap.get("uid"));
        if (schemaContent == null) {
            schemaContent = this.getDashboardPublishDao().loadRefContent(publishId, refMap.get("uid"));
        }
        zos.putNextEntry(new ZipEntry(schemaPath));
        zos.write(schemaContent);
    }

    /**
     * Builds reference maps for a published import without writing to the database. If either list
     * from the publish import model is null, the result is an empty list.
     */
    @Override
    public List<ReferenceMap> importPublishedRefContent(String publishId, DashboardImportModel dashboardImportModel,
                    DashboardPublishImportModel dashboardPublishImportModel, List<IFile> successImportFile)
                    throws AbstractIntegratedException, ImportThemeException {
        List<ExportDsbSchemaProperty> dsbSchemaProperty = dashboardPublishImportModel.getRefByType(this.refType);
        List<String> dsbSchemaFileKey = dashboardPublishImportModel.getFileKeysByType(this.refType);
        Map<String, String> pathAndId = dashboardImportModel.getPathAndIdByType(this.refType);
        List<ReferenceMap> refItems = new ArrayList<>();
        if (dsbSchemaProperty != null && dsbSchemaFileKey != null) {
            refItems = this.createRefList(pathAndId, dsbSchemaProperty, dsbSchemaFileKey, dashboardImportModel,
                            dashboardPublishImportModel);
        }
        return refItems;
    }

    /**
     * Appends the property and its file key together, keeping the index pairing that
     * importPublishedRefContent relies on.
     */
    @Override
    public void separateImportModel(DashboardPublishImportModel dsbPublishImportModel,
                    ExportDsbSchemaProperty dsbSchemaProperty, String schemaFileKey) {
        dsbPublishImportModel.getRefByType(this.refType).add(dsbSchemaProperty);
        dsbPublishImportModel.getFileKeysByType(this.refType).add(schemaFileKey);

    }

    /**
     * 保存仪表板引用元素
     *
     * @param refPathAndId
     * @param dsbId
     * @param dsbSchemaProperty
     * @param schemaFileKey
     * @param dsbImportModel
     * @throws PersistentModelParseException
     * @throws PersistentModelTooModernException
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    protected void saveRefContent(Map<String, String> refPathAndId, String dsbId, ExportDsbSchemaProperty dsbSchemaProperty,
                    String schemaFileKey, DashboardImportModel dsbImportModel) throws PersistentModelParseException,
                    PersistentModelTooModernException, AbstractIntegratedException, SQLException {
        // Works out the target of one imported draft reference and saves it. First the namespaced
        // path is looked up in refPathAndId; a hit sets the ID and clears the path. Otherwise the
        // handler for the stored reference type converts the path. If conversion yields an ID, the
        // path is cleared; if not, the path is kept for later resolution and the widget ID is
        // cached under it.
        String fullPath = dsbSchemaProperty.getFullPath();
        String refType = dsbSchemaProperty.getRefType();
        String uid = dsbSchemaProperty.getUid();
        ReferenceMap refItem = new ReferenceMap();
        refItem.setRefType(refType);
        refItem.setUid(uid);
        // Puts the path in the namespaced form used as keys of refPathAndId; that form is also the
        // key for cacheDashboardWidgetID below.
        fullPath = ImportUtil.getFullPathWithNameSpace(fullPath);
        String newRefToId = refPathAndId.get(fullPath);
        String newFullPath = null;
        if (newRefToId != null) {
            refItem.setRefToId(newRefToId);
            refItem.setRefToFullPath(null);
        } else {
            // 路径未对应到新ID时，通过引用类型的路径与ID转换处理器查找
            RefTypeEnum refTypeEnum = RefTypeEnum.valueOf(refType);
            IRefHandler refHandler = this.getRefHandler(refTypeEnum);
            newFullPath = fullPath;
            ISwitchPathAndIdHandler switchPathAndIdHandler = refHandler.getSwitchPathAndIdHandler();
            if (switchPathAndIdHandler != null) {
                // The path must have at least three "/"-separated parts, or the indexing below
                // throws ArrayIndexOutOfBoundsException. For example "ns/g/src" gives namespace
                // "ns", group "g" and source "src".
                String[] path = fullPath.split("/");
                String nameSpace = path[0];
                String userId = this.userContext.getUserId();
                String groupName = path[1];
                String refSourceName = path[2];
                // System-namespace paths are converted only for a user in the admin role, and then
                // as the preset user. For any other user the ID stays null and the path is kept.
                if (nameSpace.equals(NameSpace.system.toPersistance())) {
                    if (IntegratedHelper.isCurrentUserInQingAdminRole()) {
                        userId = IntegratedHelper.getPresetUserId();
                        newRefToId = switchPathAndIdHandler.switchRefPathToId(groupName, refSourceName, userId);
                        if (newRefToId != null) {
                            newFullPath = null;
                        }
                    }
                } else {
                    newRefToId = switchPathAndIdHandler.switchRefPathToId(groupName, refSourceName, userId);
                    if (newRefToId != null) {
                        newFullPath = null;
                    }
                }
            }
            refItem.setRefToFullPath(newFullPath);
            refItem.setRefToId(newRefToId);

            // 将FileKey缓存起来
            this.cacheDashboardWidgetID(dsbImportModel, dsbId, uid, fullPath);
        }

        // Nothing is saved for this reference, not even its info row, unless an uploaded temp file
        // exists under the schema file key.
        IFileVisitor qingFileVisitor = FileFactory.newFileVisitor(TempFileType.UPLOAD, schemaFileKey);
        if (qingFileVisitor.exists()) {
            List<Map<String, String>> outSideRefMapList = dsbSchemaProperty.getReference();
            ModelBook modelBook = DashboardModelUtil.getFileModelBook(schemaFileKey);
            // The uploaded model book is parsed and then serialized back to XML bytes before it is
            // stored.
            byte[] dsbModelBytes = XmlUtil.toByteArray(modelBook.toXml());
            // The info row is saved before the outer references because saveOutSideRef reads
            // refItem's "id" as the parent key.
            this.getDashboardDao().saveRefInfo(refItem, dsbId);
            this.getDashboardDao().saveRefSource(refItem, dsbModelBytes, dsbId);
            // 需要导入的数据对象、报表等在model里面的位置
            if (outSideRefMapList != null && outSideRefMapList.size() > 0) {
                // Every outer reference's path is added to the import model's shared set; the
                // existing comment says this set records where imported objects sit in the model.
                Set<String> mapPaths = dsbImportModel.getMapPath();
                for (int j = 0; j < outSideRefMapList.size(); j++) {
                    Map<String, String> outSideRef = outSideRefMapList.get(j);
                    String mapPath = outSideRef.get("fullPath");
                    mapPaths.add(mapPath);
                }
                this.saveOutSideRef(outSideRefMapList, refItem);
            }
        }
    }

    /**
     * 保存外部引用
     *
     * @param outSideRefMapList
     * @param refItem
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    private void saveOutSideRef(List<Map<String, String>> outSideRefMapList, ReferenceMap refItem)
                    throws AbstractIntegratedException, SQLException {
        String fId = refItem.get("id");
        for (int i = 0; i < outSideRefMapList.size(); i++) {
            Map<String, String> refMap = outSideRefMapList.get(i);
            ReferenceMap newRefItem = new ReferenceMap();
            newRefItem.setRefToFullPath(refMap.get("fullPath"));
            newRefItem.setRefType(refMap.get("refType"));
            newRefItem.setUid(refMap.get("uid"));
            this.getDashboardDao().saveRefInfo(newRefItem, fId);
        }
    }

    /**
     * 构造引用集合
     *
     * @param refPathAndId
     * @param dsbSchemaProperty
     * @param dsbSchemaFileKey
     * @param dashboardImportModel
     * @param dashboardPublishImportModel
     * @return
     * @throws AbstractIntegratedException
     */
    protected List<ReferenceMap> createRefList(Map<String, String> refPathAndId,
                    List<ExportDsbSchemaProperty> dsbSchemaProperty, List<String> dsbSchemaFileKey, DashboardImportModel dashboardImportModel,
                    DashboardPublishImportModel dashboardPublishImportModel) throws AbstractIntegratedException, ImportThemeException {
        // Builds one reference map per exported property for a published import. Each map carries
        // its schema file key and a fresh outer-reference key, and the exported outer references
        // are cached under that key. The target is resolved as in saveRefContent, with two
        // differences: when the type has no conversion handler, the exported refToId is used; and
        // SQL errors become ImportThemeException. The widget ID is cached for every item, resolved
        // or not.
        List<ReferenceMap> refItems = new ArrayList<>(dsbSchemaProperty.size());
        for (int j = 0; j < dsbSchemaProperty.size(); j++) {
            ExportDsbSchemaProperty schemaProperty = dsbSchemaProperty.get(j);
            String schemaFileKey = dsbSchemaFileKey.get(j);
            ReferenceMap refItem = new ReferenceMap();
            String refType = schemaProperty.getRefType();
            String fullPath = schemaProperty.getFullPath();
            refItem.setRefType(refType);
            refItem.setUid(schemaProperty.getUid());
            refItem.setFileKey(schemaFileKey);
            // A fresh key per item keeps each reference's cached outer references apart; later
            // readers find them through getOuterRefList(refItem).
            String outSideRefKey = UUID.randomUUID().toString();
            refItem.put("outerRefKey", outSideRefKey);

            List<Map<String, String>> outSideRefMapList = schemaProperty.getReference();
            fullPath = ImportUtil.getFullPathWithNameSpace(fullPath);
            String newRefToId = refPathAndId.get(fullPath);
            if (outSideRefMapList != null && outSideRefMapList.size() > 0) {
                // 获取引用集合
                List<Map<String, String>> outSideRefList = schemaProperty.getReference();
                // 添加所有外部引用的位置，后面判断
                Set<String> mapPaths = dashboardImportModel.getMapPath();
                for (int i = 0; i < outSideRefList.size(); i++) {
                    Map<String, String> outSideRef = outSideRefList.get(i);
                    String mapPath = outSideRef.get("fullPath");
                    mapPaths.add(mapPath);
                }

                // The property maps are turned into OutsideReference objects before caching,
                // because cacheOuterRef takes that type.
                List<OutsideReference> outerRefList = ImportUtil.createOutSideRef(outSideRefMapList, false);
                // 缓存外部引用
                DashboardModelUtil.cacheOuterRef(refItem, outerRefList);
            }
            if (newRefToId != null) {
                refItem.setRefToId(newRefToId);
                refItem.setRefToFullPath(null);
            } else {
                RefTypeEnum refTypeEnum = RefTypeEnum.valueOf(refType);
                IRefHandler refHandler = this.getRefHandler(refTypeEnum);
                ISwitchPathAndIdHandler switchPathAndIdHandler = refHandler.getSwitchPathAndIdHandler();
                if (switchPathAndIdHandler != null) {
                    // Requires at least three "/"-separated parts, as in saveRefContent; for
                    // example "ns/g/src" splits into "ns", "g" and "src".
                    String[] path = fullPath.split("/");
                    String nameSpace = path[0];
                    String groupName = path[1];
                    String refSourceName = path[2];
                    String userId = this.userContext.getUserId();
                    try {
                        // As in saveRefContent, system-namespace paths are converted only for an
                        // admin and as the preset user; other users keep the path and get a null
                        // ID.
                        if (nameSpace.equals(NameSpace.system.toPersistance())) {
                            if (IntegratedHelper.isCurrentUserInQingAdminRole()) {
                                userId = IntegratedHelper.getPresetUserId();
                                newRefToId = switchPathAndIdHandler.switchRefPathToId(groupName, refSourceName, userId);
                                if (newRefToId != null) {
                                    fullPath = null;
                                }
                            }
                        } else {
                            newRefToId = switchPathAndIdHandler.switchRefPathToId(groupName, refSourceName, userId);
                            if (newRefToId != null) {
                                fullPath = null;
                            }
                        }
                    } catch (SQLException e) {
                        throw new ImportThemeException(e);
                    }
                } else {
                    // Without a conversion handler, the ID recorded at export is used and the path
                    // is kept as well.
                    newRefToId = schemaProperty.getRefToId();
                }

                refItem.setRefToFullPath(fullPath);
                refItem.setRefToId(newRefToId);
            }
            // Unlike saveRefContent, the cache call below runs for every item and uses the
            // exported path as stored, not the namespaced form.
            refItems.add(refItem);
            // 将FileKey缓存起来
            this.cacheDashboardWidgetID(dashboardImportModel, dashboardPublishImportModel, schemaProperty.getUid(),
                            schemaProperty.getFullPath());
        }
        return refItems;
    }

    /**
     * 缓存发布的DashboardWidget
     *
     * @param dashboardImportModel
     * @param dashboardPublishImportModel
     * @param uid
     * @param fullPath
     */
    private void cacheDashboardWidgetID(DashboardImportModel dashboardImportModel,
                    DashboardPublishImportModel dashboardPublishImportModel, String uid, String fullPath) {
        Map<String, List<String>> cacheDsbIdAndUid = dashboardImportModel.getCacheDsbIdAndUid();
        String publishId = dashboardPublishImportModel.getPublishModel().getPublishId();
        String publishIdAndUid = publishId + "," + uid + "," + CACHED_PUBLISHID_SUFFIX;
        List<String> publishIdAndUids = cacheDsbIdAndUid.get(fullPath);
        if (null != publishIdAndUids) {
            // 可能有多个相同的路径
            publishIdAndUids.add(publishIdAndUid);
        } else {
            publishIdAndUids = new ArrayList<>();
            publishIdAndUids.add(publishIdAndUid);
            cacheDsbIdAndUid.put(fullPath, publishIdAndUids);
        }
    }

    /**
     * Saves a published reference: the info row first, then the schema content, then the outer
     * references. A given model book is used directly. Otherwise the schema comes from the local
     * cache, then an uploaded temp file, then the stored draft content. The outer references
     * written at the end are the ones pickReferences returns from the final model book, so the
     * lists gathered below reach the database only through fixReferences.
     */
    @Override
    public void savePublishReference(String dsbId, String publishId, ReferenceMap refMap, ModelBook modelBook)
                    throws PersistentModelParseException, PersistentModelTooModernException, SQLException, AbstractIntegratedException {
        String fId = refMap.get("id");
        List<OutsideReference> outsideRefList = new ArrayList<>();
        // 保存引用信息
        this.getDashboardPublishDao().saveRefInfo(refMap, publishId);

        if (modelBook == null) {
            // 如果model不存在，需要做特别判断
            DashboardModelBookCache dashboardCache = new DashboardModelBookCache(refMap.getFileKey());
            if (dashboardCache.exists()) {
                // 轻报表正在编辑，缓存在本地
                outsideRefList = DashboardModelUtil.getOuterRefList(refMap);
                modelBook = dashboardCache.toModelBook();
                modelBook.fixReferences(outsideRefList);
            } else if (FileFactory.newFileVisitor(TempFileType.UPLOAD, refMap.getFileKey()).exists()) {
                // 轻报表正在编辑，缓存在文件存储系统
                outsideRefList = DashboardModelUtil.getOuterRefList(refMap);
                modelBook = DashboardModelUtil.getFileModelBook(refMap.getFileKey());
                modelBook.fixReferences(outsideRefList);
            } else {
                // 轻报表已经编辑完成
                byte[] schemaContent = this.getDashboardDao().loadShemaContent(refMap.getUid(), dsbId);
                // When refMap has no "id", the draft reference row is loaded by dashboard ID and
                // uid to get the key for its stored outer references.
                if (fId == null) {
                    // 获取轻报表引用ID
                    fId = this.getDashboardDao().loadRef(dsbId, refMap.getUid()).get("id");
                }
                // 获取外部引用
                outsideRefList = this.getDashboardDao().loadSchemaRef(fId);
                if (schemaContent != null) {
                    // A null schema leaves modelBook null, in which case only the info row is
                    // saved, with no content and no outer references.
                    modelBook = DashboardModelUtil.byteToSchemaModel(schemaContent);
                    modelBook.fixReferences(outsideRefList);
                }
            }

            if (modelBook != null) {
                // 保存schema
                this.getDashboardPublishDao().saveRefContent(publishId, refMap.getUid(), modelBook);
            }
        } else {
            // 保存schema
            this.getDashboardPublishDao().saveRefContent(publishId, refMap.getUid(), modelBook);
        }

        // 保存轻分析外部引用
        if (modelBook != null) {
            this.savePublishOuterRef(modelBook.pickReferences(), refMap);
        }
    }

    /**
     * Deletes all schema content of a publish, then each schema-library entry whose business tag
     * is one of the publish's reference primary keys.
     */
    @Override
    public void deletePublishContent(String publishId) throws AbstractIntegratedException, SQLException {
        // 删除发布schema内容
        this.getDashboardPublishDao().deletePublishedSchemaContent(publishId);

        // 删除模型库schema
        List<String> refPKs = this.getDashboardPublishDao().getRefPKList(publishId);
        for (String refPk : refPKs) {
            this.getSchemaManageDao().deleteSchemaByBizTag(refPk);
        }
    }

    /**
     * 缓存仪表板widget id,填充importModel的cacheDsbIdAndUid
     *
     * @param dashboardImportModel
     * @param dsbId
     * @param uid
     * @param fullPath
     */
    private void cacheDashboardWidgetID(DashboardImportModel dashboardImportModel, String dsbId, String uid,
                    String fullPath) {

        // Appends "dsbId,uid,dsb" to the list under fullPath, for example "d1,u1,dsb", creating
        // the list on first use. Repeated paths share one list.
        Map<String, List<String>> cacheDsbIdAndUid = dashboardImportModel.getCacheDsbIdAndUid();
        String dashboardWidgetID = dsbId + "," + uid + "," + CACHED_DSBID_SUFFIX;
        List<String> dsbIdAndUids = cacheDsbIdAndUid.get(fullPath);
        if (null != dsbIdAndUids) {
            // 可能有多个相同的路径
            dsbIdAndUids.add(dashboardWidgetID);

        } else {
            dsbIdAndUids = new ArrayList<>();
            dsbIdAndUids.add(dashboardWidgetID);
            cacheDsbIdAndUid.put(fullPath, dsbIdAndUids);
        }
    }

    /**
     * Loads a stored schema and its outer references into the edit caches under the keys from
     * createRefMap. The outer references go under outerRefKey and the bytes under fileKey. Returns
     * the parsed model book, or null for an empty schemaId or empty content. SQL errors become
     * DashboardException and IO errors become ModelBookTemporaryStorageException.
     */
    protected ModelBook copySchemaToCache(String schemaId) throws AbstractException {
        try {
            if (!StringUtils.isNotEmpty(schemaId)) {
                return null;
            }
            byte[] schemaContent = this.getSchemaManageDao().loadSchemaContent(schemaId);

            // 获取外部引用
            List<OutsideReference> outerRef = this.getSchemaManageDao().loadSchemaRef(schemaId);
            // A null reference list skips caching; an empty list is still cached under
            // outerRefKey.
            if (outerRef != null) {
                ReferenceMap referenceMap = new ReferenceMap();
                referenceMap.put("outerRefKey", this.outerRefKey);
                DashboardModelUtil.cacheOuterRef(referenceMap, outerRef);
            }

            if (schemaContent.length > 0) {
                // The cache is saved only after parsing and fixReferences, so an exception thrown
                // while parsing leaves nothing stored under fileKey.
                DashboardModelBookCache dashboardCache = new DashboardModelBookCache(this.fileKey);
                dashboardCache.setValue(schemaContent);
                ModelBook modelBook = DashboardModelUtil.byteToSchemaModel(schemaContent);
                modelBook.fixReferences(outerRef);
                dashboardCache.save();

                return modelBook;
            }
            return null;
        } catch (SQLException e) {
            // 更新DASHBOARD数据库异常
            throw new DashboardException(e);
        } catch (IOException e) {
            throw new ModelBookTemporaryStorageException(e);
        }

    }

    /**
     * 保存轻报表引用
     */
    @Override
    public void saveTimingPushReference(String dashboardUniqueId, String sourceId, int sourceType, ReferenceMap refItem)
                    throws AbstractIntegratedException, SQLException, PersistentModelParseException,
                    PersistentModelTooModernException {
        // 保存引用信息
        String fId = this.getDsbTimingPushDao().saveRefInfo(sourceId, sourceType, refItem);
        // The primary key returned by saveRefInfo becomes the parent of the outer-reference rows
        // written in saveTimingPushRefContent.
        this.saveTimingPushRefContent(sourceId, sourceType, dashboardUniqueId, refItem, fId);
    }

    /**
     * @param sourceId
     * @param sourceType
     * @param dashboardUniqueId
     * @param refItem
     * @param fId
     * @throws PersistentModelParseException
     * @throws PersistentModelTooModernException
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    private void saveTimingPushRefContent(String sourceId, int sourceType, String dashboardUniqueId,
                    ReferenceMap refItem, String fId) throws PersistentModelParseException,
                    PersistentModelTooModernException, AbstractIntegratedException, SQLException {
        // Takes the model book from the cache under the file key, with outer references from the
        // cache. Otherwise it parses the stored draft schema of dashboardUniqueId and loads its
        // outer references through the reference's "id", reading the reference row when that entry
        // is missing. The outer references are saved under fId before the content.
        ModelBook modelBook = new ModelBook();
        DashboardModelBookCache dashboardCache = new DashboardModelBookCache(refItem.getFileKey());
        List<OutsideReference> outSideRef = new ArrayList<>();
        if (dashboardCache.exists()) {
            modelBook = dashboardCache.toModelBook();
            outSideRef = DashboardModelUtil.getOuterRefList(refItem);
        } else {
            byte[] schemaContent = this.getDashboardDao().loadShemaContent(refItem.getUid(), dashboardUniqueId);
            modelBook = DashboardModelUtil.byteToSchemaModel(schemaContent);
            String refToId = refItem.get("id");
            if (refToId == null) {
                refToId = this.getDashboardDao().loadRef(dashboardUniqueId, refItem.getUid()).get("id");
            }
            outSideRef = this.getDashboardDao().loadSchemaRef(refToId);

        }
        // 保存轻分析外部引用
        this.saveTimingPushOutSideRef(outSideRef, fId, sourceType);
        this.getDsbTimingPushDao().saveRefContent(sourceId, sourceType, refItem, modelBook);
    }

    /**
     * 保存SchemaRef,并更新当前引用内容
     */
    @Override
    public void updateTimingPushReference(String sourceId, int sourceType, ReferenceMap refItem)
                    throws AbstractIntegratedException, SQLException,
                    com.dornemex.abi.dashboard.exception.PersistentModelParseException {
        // 保存轻报表口径信息
        DashboardModelBookCache dashboardCache = new DashboardModelBookCache(refItem.getFileKey());
        // Does nothing unless the cache exists under refItem's file key.
        if (!dashboardCache.exists()) {
            return;
        }

        String refUid = refItem.getUid();
        try {
            DsbTimingPushDao dsbTimingPushDao = this.getDsbTimingPushDao();
            // 更新之前先把原来的数据删除
            String refFid = dsbTimingPushDao.loadRefPkId(sourceId, refUid, sourceType);
            dsbTimingPushDao.deleteRefAndContent(sourceId, refFid, sourceType);
            List<OutsideReference> outsideRef = DashboardModelUtil.getOuterRefList(refItem);

            // 先删除外部引用，重新保存引用信息主要是refUid 和轻分析外部关系
            dsbTimingPushDao.deleteRefAndContent(sourceId, refUid, sourceType);
            // The new key returned here is the parent of the outer references saved next.
            String fId = dsbTimingPushDao.saveRefInfo(sourceId, sourceType, refItem);

            // 保存轻分析外部引用
            this.saveTimingPushOutSideRef(outsideRef, fId, sourceType);
            // 保存schema
            dsbTimingPushDao.saveRefContent(sourceId, sourceType, refItem, dashboardCache.toModelBook());
        } catch (PersistentModelParseException e) {
            // 解析模型失败
            throw com.dornemex.abi.dashboard.exception.PersistentModelParseException.createParseError(e);
        } catch (PersistentModelTooModernException e) {
            // 解析模型失败
            throw com.dornemex.abi.dashboard.exception.PersistentModelParseException.createParseError(e);
        }

        // The cache is deleted only after every write succeeded. A failure keeps it for a retry,
        // and a second call with the same key returns early.
        dashboardCache.delete();
    }

    /**
     * 删除轻报表引用
     */
    @Override
    public void deleteTimingPushReference(String sourceId, ReferenceMap refMap, int sourceType)
                    throws AbstractIntegratedException, SQLException {
        // Deletes in two steps, first by the primary key looked up from the uid and then by the
        // uid itself, as updateTimingPushReference does.
        DsbTimingPushDao dsbTimingPushDao = this.getDsbTimingPushDao();

        String refFid = this.getDsbTimingPushDao().loadRefPkId(sourceId, refMap.getUid(), sourceType);
        dsbTimingPushDao.deleteRefAndContent(sourceId, refFid, sourceType);
        dsbTimingPushDao.deleteRefAndContent(sourceId, refMap.getUid(), sourceType);
    }

    /**
     * 保存外部引用
     *
     * @param outsideRefList 外部引用集合
     * @param fId            对应定时推送主键id
     * @param sourceType     定时推送来源类型
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    private void saveTimingPushOutSideRef(List<OutsideReference> outsideRefList, String fId, int sourceType)
                    throws AbstractIntegratedException, SQLException {
        // Each outer reference is saved as a separate reference row under the given parent key and
        // source type.
        DsbTimingPushDao dsbTimingPushDao = this.getDsbTimingPushDao();
        for (int i = 0; i < outsideRefList.size(); i++) {
            OutsideReference outsideRef = outsideRefList.get(i);
            ReferenceMap newRefMap = this.createReferenceMap(outsideRef);
            dsbTimingPushDao.saveRefInfo(fId, sourceType, newRefMap);
        }
    }

    /**
     * For a publish that carries data, the tag is built here; for example tag "t" and refToId "p1"
     * give "t_publishCarryData_p1". Otherwise the tag comes from the handler for the publish's
     * source type, using the publish's tag ID. A missing publish is logged and gives null.
     */
    @Override
    public String getPrepareDataTag(String tag, String refToId) throws AbstractIntegratedException, SQLException {
        // 携带数据时按发布id生成标签，否则交由发布来源对应的处理器生成
        PublishPO refSourcePublishInfo = this.getCommonPublishDomain().loadPublishInfo(refToId);
        if(refSourcePublishInfo != null) {
            if (!refSourcePublishInfo.isCarryData()) {
                PublishSourceEnum publishSourceEnum = refSourcePublishInfo.getPublishSourceType();
                AbstractPublishPrepareDataHandler refHandler = RefPublishPrepareDataHandlerFactory
                        .createPublishHandler(publishSourceEnum, this.dbExecutor, this.userContext);
                return refHandler.getPublishPrepareDataTag(tag, refToId, refSourcePublishInfo.getTagId());
            }

            return tag + "_publishCarryData_" + refToId;
        } else {
            LogUtil.warn("publishInfo not find publishId:" + refToId);
            return null;
        }
    }

    /**
     * Builds a context for preparing data from a publish. It has this handler's user, executor and
     * transaction, the current time as its timestamp, progress handling turned off, and refToId as
     * the publish ID.
     */
    @Override
    public IPrepareDataContext getDataPrepareContext(String tag, String refToId, boolean isStartBySchedule, boolean isFirstFromCache,
            ProgressModel progressModel) {
        PublishPrepareDataContext prepareDataContext = new PublishPrepareDataContext();
        prepareDataContext.setUserContext(this.userContext);
        prepareDataContext.setDBExecutor(this.dbExecutor);
        prepareDataContext.setTx(this.tx);
        prepareDataContext.setTag(tag);
        prepareDataContext.setTimeStamp(System.currentTimeMillis());
        prepareDataContext.setFromType(FromType.publish);
        prepareDataContext.setDealProgresss(false);
        prepareDataContext.setStartBySchedule(isStartBySchedule);
        prepareDataContext.setFirstFromCache(isFirstFromCache);
        prepareDataContext.setProgressModel(progressModel);
        prepareDataContext.setPublishId(refToId);
        return prepareDataContext;
    }

    /**
     * The returned handler works from the context given here, such as the one
     * getDataPrepareContext builds.
     */
    @Override
    public AbstractPrepareDataHandler getDataPrepareHandler(IPrepareDataContext prepareDataContext) {
        return new PublishedPrepareDataHandler(prepareDataContext);
    }

    /**
     * Hands the carry-data data source to the handler for the source publish's type. The type is
     * confirmed through confirmSourceTypeByPublishInfo rather than read directly as in
     * getPrepareDataTag. A missing source publish raises an exception that names the reference
     * uid.
     */
    @Override
    public void createPublishedCarryDataDataSource(String tag, PublishPO publishPO, ReferenceMap referenceMap)
            throws ModelParseException, AbstractIntegratedException, SQLException, IOException, PrepareDataException {

        String refToId = referenceMap.getRefToId();
        String refUid = referenceMap.getUid();

        PublishPO sourcePublishPO = this.getCommonPublishDomain().loadPublishInfo(refToId);
        if(sourcePublishPO == null) {
            throw new PublishedDsbRefPublishNotExistPrepareDataException(refUid);
        } else {
            PublishSourceEnum publishSourceEnum = this.getCommonPublishDomain().confirmSourceTypeByPublishInfo(sourcePublishPO);
            AbstractPublishPrepareDataHandler refHandler = RefPublishPrepareDataHandlerFactory
                    .createPublishHandler(publishSourceEnum, this.dbExecutor, this.userContext);

            if(refHandler instanceof AbstractPublishPrepareDataHandler) {
                AbstractPublishPrepareDataHandler prepareDataable = refHandler;
                prepareDataable.createPublishedCarryDataDataSource(tag, publishPO, referenceMap);
            }
        }
    }

    /**
     * Built on the first call with the current dbExecutor and reused afterwards.
     */
    private PublishInfoDao getPublishInfoDao() {
        if(publishInfoDao == null) {
            publishInfoDao = new PublishInfoDao(dbExecutor);
        }

        return publishInfoDao;
    }
}
