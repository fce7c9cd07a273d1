/*
 * Publishes report schemas for a publish record and keeps the schema rows, reference rows,
 * relation rows, bills and carried data files behind them in step. A new save first stores either
 * the carried qs files and box model or a bill row, and then packages each incoming schema under a
 * fresh id through packageInfoToSchemaModel. Editing and overwriting go through updateSchema,
 * which compares the incoming list with the stored schemas found by bizTag and then reorders,
 * deletes, updates and inserts. Export writes the current schema, its property file and any
 * carried files into a zip; import rebuilds a PublishSchemaModel or caches uploaded files and a
 * box in the session. Each DAO is built lazily over the shared executor, and several helpers
 * change the PublishPO and schema attributes passed to them, so the order of calls matters.
 */
package com.dornemex.abi.publish.domain;

import com.dornemex.abi.common.cache.AbstractDataSource;
import com.dornemex.abi.common.cache.ReportDataSource;
import com.dornemex.abi.common.cache.ThemeDataSource;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.ModelJsonDecoder;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.exception.ModelPersistenceException;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.filesystem.exception.QingFileStorageLimitException;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.exception.ExportThemeException;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.po.ISubjectExportFilePathGetter;
import com.dornemex.abi.manage.imexport.model.po.subject.ExportPublishQsFileProperty;
import com.dornemex.abi.manage.imexport.model.po.subject.ExportPublishSchemaProperty;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectPublishImportModel;
import com.dornemex.abi.map.dao.MapManageDao;
import com.dornemex.abi.map.model.MapVO;
import com.dornemex.abi.publish.dao.BillManagerDao;
import com.dornemex.abi.publish.dao.PublishSubjectFileDao;
import com.dornemex.abi.publish.dao.PublishSubjectModelDao;
import com.dornemex.abi.publish.exception.CodeNotFoundException;
import com.dornemex.abi.publish.exception.MapNotFoundException;
import com.dornemex.abi.publish.exception.PublishEncryptedLicenseException;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.exception.PublishFileLimitException;
import com.dornemex.abi.publish.exception.PublishSourcePublishNotExistException;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.BillModel;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSchemaModel;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PublishSubjectFilePO;
import com.dornemex.abi.publish.model.PublishSubjectModelPO;
import com.dornemex.abi.publish.model.PublishVO;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.schedule.model.Schedule;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.schema.domain.SchemaDomain;
import com.dornemex.abi.schema.model.SchemaAttrVO;
import com.dornemex.abi.schema.model.SchemaBO;
import com.dornemex.abi.schema.model.SchemaModel;
import com.dornemex.abi.schema.model.SchemaVO;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IOUtil;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.ModelBookUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ReportPublishSourceDomain extends AbstractPublishSourceDomain {

    /**
     * Each DAO field and schemaDomain stays null until its getter builds it over the executor
     * given to the constructor, so members read them only through the getters; after that one
     * instance is reused for the life of this object.
     */
    private SchemaManageDao schemaManageDao;
    private PublishSubjectModelDao publishSubjectModelDao;
    private PublishSubjectFileDao publishSubjectFileDao;
    private MapManageDao mapManageDao;
    private BillManagerDao billManagerDao;
    private SchemaDomain schemaDomain;

    public ReportPublishSourceDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        super(userContext, dbExecutor, tx);
    }


    private SchemaManageDao getSchemaManageDao() {
        if (schemaManageDao == null) {
            schemaManageDao = new SchemaManageDao(dbExecutor);
        }
        return schemaManageDao;
    }

    protected PublishSubjectModelDao getPublishSubjectModelDao() {
        if (publishSubjectModelDao == null) {
            publishSubjectModelDao = new PublishSubjectModelDao(dbExecutor);
        }
        return publishSubjectModelDao;
    }

    protected PublishSubjectFileDao getPublishSubjectFileDao() {
        if (publishSubjectFileDao == null) {
            publishSubjectFileDao = new PublishSubjectFileDao(dbExecutor);
        }
        return publishSubjectFileDao;
    }


    /**
     * MapManageDao is built without arguments, so the executor is attached by setter right after
     * creation.
     */
    private MapManageDao getMapManageDao() {
        if (mapManageDao == null) {
            mapManageDao = new MapManageDao();
            mapManageDao.setDBExecutor(dbExecutor);
        }
        return mapManageDao;
    }

    private BillManagerDao getBillManagerDao() {
        if (billManagerDao == null) {
            billManagerDao = new BillManagerDao(dbExecutor);
        }
        return billManagerDao;
    }

    /**
     * The schema domain gets this object's user context, transaction and executor, so schema calls
     * made through it share them.
     */
    private SchemaDomain getSchemaDomain() {
        if (schemaDomain == null) {
            schemaDomain = new SchemaDomain();
            schemaDomain.setUserContext(userContext);
            schemaDomain.setTx(tx);
            schemaDomain.setDBExecutor(dbExecutor);
        }
        return schemaDomain;
    }

    /**
     * Decodes the JSON into a SchemaVO and carries over only its schema attributes and ModelBook
     * content into a new PublishSchemaModel.
     */
    @Override
    public AbstractPublishSourceModel parsePublishSourceModel(String modelJsonString) {
        SchemaVO schemaVO = ModelJsonDecoder.decode(modelJsonString, SchemaVO.class);
        PublishSchemaModel publishSubjectModel = new PublishSchemaModel();
        publishSubjectModel.setSchemaAttr(schemaVO.getSchemaAttr());
        publishSubjectModel.setSchemaContent(schemaVO.getSchemaContent());
        return publishSubjectModel;
    }

    /**
     * 保存主题的基本信息、模型、qs文件的引用、carrydata的qs文件
     */
    @Override
    public PublishPO savePublish(String tag, String bizTag, PublishPO publishInfo,
            List<AbstractPublishSourceModel> abstractPublishSourceModelList, List<IFile> savedQingFiles)
            throws PublishException, AbstractIntegratedException {
        // Files and data are stored before schemas; saveSchema may set a new schema id on
        // publishInfo, and that same object is returned. SQL and IO failures both come out as
        // PublishException, while integrated exceptions pass through unchanged.
        try {
            savePersistentFileAndData(tag, publishInfo, savedQingFiles);
            return saveSchema(publishInfo, abstractPublishSourceModelList);
        } catch (SQLException e) {
            throw new PublishException(e);
        } catch (IOException e) {
            throw new PublishException(e);
        }
    }


    /**
     * Replaces the reference rows of one schema: every row for schemaId is deleted first, then one
     * row is saved per reference in list order. Any exception, including one from a null list, is
     * wrapped in PublishException, and by then the deletion has already run.
     */
    public void updateSchemaRef(List<OutsideReference> outerRefList, String schemaId) throws PublishException {
        try {
            getSchemaManageDao().deleteSchemaRef(schemaId);
            for (int i = 0; i < outerRefList.size(); i++) {
                OutsideReference outerRef = outerRefList.get(i);
                getSchemaManageDao().saveSchemaRef(outerRef, schemaId);
            }
        } catch (Exception e) {
            throw new PublishException(e);
        }
    }

    @Override
    public void deletePublishInfo(PublishPO info) throws AbstractIntegratedException, PublishException {
        // Bills are found by the publish id and removed together with any qs file no other bill
        // still uses; schemas are then deleted by bizTag, which packageInfoToSchemaModel stores as
        // the publish id.
        try {
            //清理模型、qs文件
            List<BillModel> billModels = getBillManagerDao().findBillsByPublishId(info.getId());
            deletePersistentFileAndData(billModels);
            // 删除schema信息
            getSchemaManageDao().deleteSchemaByBizTag(info.getId());
        } catch (SQLException e) {
            throw new PublishException(e);
        }
    }


    /**
     * Only update types 4 and 6 touch schemas here; any other type does nothing for this source,
     * and SQL errors become PublishException.
     */
    @Override
    public void updatePublish(int updateType, PublishPO publishInfoNew, PublishPO publishInfoOld,
            List<AbstractPublishSourceModel> importSubjectSourceList)
            throws AbstractIntegratedException, PublishException {
        try {
            switch (updateType) {
                case 4:
                case 6:
                    updateSchema(publishInfoNew, publishInfoOld, importSubjectSourceList);
                    break;
                default:
                    break;
            }
        } catch (SQLException e) {
            throw new PublishException(e);
        }

    }


    /**
     * Takes one of two paths. With carried data, each file listed by the session data source for
     * tag is copied into persistent storage and recorded in the subject-file table, and the
     * source's box model is stored. Without carried data only a bill row is written. Each
     * persistent file created is appended to savedQingFile, the list the caller passed in.
     */
    private void savePersistentFileAndData(String tag, PublishPO publishInfo, List<IFile> savedQingFile)
            throws PublishException, IOException, AbstractIntegratedException, SQLException {
        if (publishInfo.isCarryData()) {
            //获取用户Session
            IUserSession qingSession = SessionUtil.getUserSessionImpl();
            // The session cache must hold a ReportDataSource under this tag's key; any other
            // AbstractDataSource subtype fails the cast below.
            AbstractDataSource dataSource = qingSession
                    .getCache(AbstractDataSource.getCacheKey(tag), AbstractDataSource.class);
            ReportDataSource reportDataSource = (ReportDataSource) dataSource;
            // Keys are entity names and values are file names; each key becomes both the display
            // name and the entity name of the stored file.
            Map<String, String> dataFiles = reportDataSource.getDataFiles();
            for (Map.Entry<String, String> entity : dataFiles.entrySet()) {
                // This is the entry's value, looked up again by its key.
                String filePath = dataFiles.get(entity.getKey());
                // 从临时目录获取qs文件绝对路径
                IFileVisitor qingFileVisitor = FileFactory.newFileVisitor(TempFileType.TEMP_QS, filePath);
                // The file is looked for in the temporary qs area first and, when absent there, in
                // the published embedded area, so a file already stored by an earlier publish is
                // found as well.
                if (qingFileVisitor.exists() == false) {
                    qingFileVisitor = FileFactory.newFileVisitor(PersistentFileType.EMBEDDED_PUB_QS, filePath);
                }
                // 配置fileStorage文件类型以及存入文件夹
                FileResourceInfo resourceInfo = new FileResourceInfo();
                resourceInfo.setDisplayName(entity.getKey());
                resourceInfo.setFromId(publishInfo.getId());
                resourceInfo.setSpaceId(publishInfo.getSpaceId());
                // The resource origin records whether this is a timed push or an ordinary publish.
                if (publishInfo.isTimingPush()) {
                    resourceInfo.setFromType(ResourceFromType.TIMINGPUSH);
                } else {
                    resourceInfo.setFromType(ResourceFromType.PUBLISHED);
                }
                try {
                    // 获取储存qingFile对象，移动文件到QING中
                    IFile qingFile = FileFactory
                            .newPersistentFile(userContext, resourceInfo, PersistentFileType.EMBEDDED_PUB_QS);
                    // The copy runs before the row insert, so the file exists in storage when its
                    // name is written; the file is added to savedQingFile even if the insert then
                    // fails.
                    FileFactory.copy(qingFileVisitor, qingFile, true);
                    savedQingFile.add(qingFile);

                    // 将新主题的qs文件信息保存到数据库
                    PublishSubjectFilePO publishSubjectFilePO = new PublishSubjectFilePO();
                    // The row keeps the new persistent file's name, not the temporary path;
                    // exportSubjectQsAndBoxModel later opens that name in the EMBEDDED_PUB_QS
                    // area.
                    publishSubjectFilePO.setFilePath(qingFile.getName());
                    publishSubjectFilePO.setPublishId(publishInfo.getId());
                    publishSubjectFilePO.setEntityName(entity.getKey());
                    //保存抽取时间
                    publishSubjectFilePO.setExtractDataTime(new Date(reportDataSource.getExtractDataTime()));
                    getPublishSubjectFileDao().insert(publishSubjectFilePO);
                } catch (QingFileStorageLimitException e) {
                    // A storage quota failure on any file stops the loop, and files copied before
                    // it stay in savedQingFile.
                    throw new PublishFileLimitException(e);
                }

            }

            // 保存模型数据
            PublishSubjectModelPO publishSubjectModelPO = new PublishSubjectModelPO();
            publishSubjectModelPO.setPublishId(publishInfo.getId());
            // The box is given a fresh Schedule before it is stored, so any schedule it carried in
            // the session is not persisted.
            Box box = reportDataSource.getBoxModel();
            box.setSchedule(new Schedule());
            publishSubjectModelPO.setBox(box);
            try {
                // Stored under the publish id, the same key loadBoxByPublishId uses on export.
                getPublishSubjectModelDao().insert(publishInfo.getId(), box, null);
            } catch (ModelParseException e) {
                throw new PublishException(e);
            } catch (ModelPersistenceException e) {
                throw new PublishException(e);
            } catch (EncryptedLicenseCheckException e) {
                // The license failure keeps its message and error code, while parse and
                // persistence failures are wrapped as plain PublishException.
                throw new PublishEncryptedLicenseException(e.getMessage(), e.getErrorCode());
            }


        } else {
            // 保存账单信息
            saveBillPublisInfo(tag, publishInfo, savedQingFile);
        }
    }


    /**
     * Returns the fIds of stored schemas that no incoming model names. Stored ids go into a map
     * with value 1, ids matched by an incoming fId are set to 2, and those left at 1 are returned.
     * Example: stored A, B, C with incoming B, D give A and C, in HashMap order rather than stored
     * order; D plays no part here. Duplicate stored ids collapse into one key. Each incoming model
     * must be a PublishSchemaModel or the cast throws.
     */
    private static List<String> obtainDeletePublishSchema(List<AbstractPublishSourceModel> importSubjectSourceList,
            List<SchemaBO> existPublishSchemaList) {
        List<String> deleteSchemaIdList = new ArrayList<>(existPublishSchemaList.size());
        // 构建一个map，以主题编号为key， 1为初始值，记录已存在的数据库中的主题方案
        Map<String, Integer> existSchemaId = new HashMap<>(existPublishSchemaList.size());
        for (int i = 0; i < existPublishSchemaList.size(); i++) {
            SchemaBO schemaBO = existPublishSchemaList.get(i);
            existSchemaId.put(schemaBO.getfId(), 1);
        }
        // 遍历所传主题方案的主题编号，如果遍历到存在于数据库的主题方案，则将对应键值修改为2，代表不需要删除
        for (int i = 0; i < importSubjectSourceList.size(); i++) {
            PublishSchemaModel publishSourceModel = (PublishSchemaModel) importSubjectSourceList.get(i);
            String editPublishSchemaId = publishSourceModel.getSchemaAttr().getfId();
            if (existSchemaId.containsKey(editPublishSchemaId)) {
                existSchemaId.put(editPublishSchemaId, 2);
            }
        }
        //获取map中值仍为1的数据，即为需要删除的部分
        for (Map.Entry<String, Integer> entry : existSchemaId.entrySet()) {
            if (entry.getValue() == 1) {
                deleteSchemaIdList.add(entry.getKey());
            }
        }
        return deleteSchemaIdList;
    }

    /**
     * Writes one publish into the zip at paths from the getter: the schema property XML, then the
     * raw schema content, then, only for carried-data publishes, the qs files and box model. Each
     * putNextEntry closes the previous entry, so every write must come right after its own entry,
     * in this order.
     */
    public void doExport(ZipOutputStream zos, PublishPO publishPo, String publishPrefixPath,
            ISubjectExportFilePathGetter subjectExportFilePathGetter)
            throws ExportThemeException, AbstractIntegratedException {
        try {
            String schemaId = publishPo.getSchemaId();
            // All three loads use the publish's current schema id, so only that one schema is
            // exported.
            SchemaBO schemaBO = getSchemaManageDao().findSchemaById(schemaId);
            byte[] schemaContent = getSchemaManageDao().loadSchemaContent(schemaId);
            List<OutsideReference> outSideRefList = getSchemaManageDao().loadSchemaRef(schemaId);
            // 解析用于导出的schema属性文件
            ExportPublishSchemaProperty publishSchemaProperty = new ExportPublishSchemaProperty();
            publishSchemaProperty.setBizTag(schemaBO.getBizTag());
            publishSchemaProperty.setSchemaName(schemaBO.getSchemaName());
            publishSchemaProperty.setSource(schemaBO.getSource());
            // References are written only when there are some; setFullPath first fills in the path
            // of any reference that lacks one, so each exported reference carries a path.
            if (outSideRefList.size() > 0) {
                setFullPath(outSideRefList);
                List<Map<String, String>> outSideRefMapList = ImportUtil.createRefMap(outSideRefList);
                publishSchemaProperty.setReference(outSideRefMapList);
            }
            // 添加Schema属性文件
            zos.putNextEntry(
                    new ZipEntry(subjectExportFilePathGetter.getSchemaPropertyFilePathInZip(publishPrefixPath)));
            IXmlElement schemaPropertyElement = publishSchemaProperty.toXml();
            // The XML is saved to a buffer, and the buffer's bytes are written to the open entry.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            XmlUtil.save(schemaPropertyElement, baos);
            zos.write(baos.toByteArray());

            // 添加Schema文件
            zos.putNextEntry(new ZipEntry(subjectExportFilePathGetter.getSchemaFilePathInZip(publishPrefixPath)));
            zos.write(schemaContent);

            // 存在数据，添加qs、boxModel文件
            if (publishPo.isCarryData()) {
                exportSubjectQsAndBoxModel(zos, publishPo.getId(), publishPrefixPath,
                        subjectExportFilePathGetter.getQsFilePropertyFileNameInZip(),
                        subjectExportFilePathGetter.getQsFileNameInZip(),
                        subjectExportFilePathGetter.getBoxModelFileNameInZip());
            }
        } catch (SQLException e) {
            // Every checked failure during export becomes ExportThemeException.
            throw new ExportThemeException(e);
        } catch (IOException e) {
            throw new ExportThemeException(e);
        } catch (ModelParseException e) {
            throw new ExportThemeException(e);
        } catch (EncryptedLicenseCheckException e) {
            throw new ExportThemeException(e);
        }
    }


    /**
     * Returns the incoming models whose fId matches no stored schema, in incoming order; the flag
     * is set when a match is found, and only unmatched models are kept. Matching uses
     * Objects.equals, so a null fId matches a stored null fId. Example: stored A, B with incoming
     * B, X give X alone.
     */
    private static List<AbstractPublishSourceModel> obtainNewPublishSchema(
            List<AbstractPublishSourceModel> importSubjectSourceList, List<SchemaBO> existPublishSchemaList) {
        List<AbstractPublishSourceModel> NewSchemaList = new ArrayList<>(importSubjectSourceList.size());
        // 如果所传方案中主题方案有数据库中没有的则为新增主题
        for (int i = 0; i < importSubjectSourceList.size(); i++) {
            boolean bNewDefaultSchema = false;
            PublishSchemaModel publishSchemaModel = (PublishSchemaModel) importSubjectSourceList.get(i);
            SchemaAttrVO updatePublishSchemaAttr = publishSchemaModel.getSchemaAttr();
            for (int j = 0; j < existPublishSchemaList.size(); j++) {
                SchemaBO schemaBO = existPublishSchemaList.get(j);
                if (Objects.equals(schemaBO.getfId(), updatePublishSchemaAttr.getfId())) {
                    bNewDefaultSchema = true;
                    break;
                }
            }
            if (!bNewDefaultSchema) {
                NewSchemaList.add(publishSchemaModel);
            }
        }
        return NewSchemaList;
    }

    /**
     * Checks the references a schema is about to be saved with. Imported publishes skip the check.
     * Otherwise an empty list fails with CodeNotFoundException when the content's square chart
     * type is EChartsDisplayer, and each reference must carry a refToId: a missing one fails as
     * CodeNotFoundException for type Code and as MapNotFoundException for any other type.
     */
    private void checkOutsideReferenceExist(ModelBook schemaContent, List<OutsideReference> outerRefList,
            PublishPO publishInfo) throws PublishException {
        // 检查是否是导入导出的 主题/敏捷Portal 主题
        if (publishInfo.isImport()) {
            return;
        }
        if (CollectionUtils.isEmpty(outerRefList)
                && SquareChartType.EChartsDisplayer.equals(ModelBookUtil.getSquareChartType(schemaContent))) {
            throw new CodeNotFoundException();
        } else {
            for (int i = 0; i < outerRefList.size(); i++) {
                String refToId = outerRefList.get(i).getRefToId();
                if (refToId == null) {
                    if ("Code".equals(outerRefList.get(i).getRefType())) {
                        throw new CodeNotFoundException();
                    } else {
                        throw new MapNotFoundException();
                    }
                }
                // Each reference that passes has its full path cleared in place, so the rows
                // updateSchemaRef saves afterwards hold only the id. References before a failing
                // one are already cleared when the exception is thrown.
                outerRefList.get(i).setRefToFullPath(null);
            }
        }
    }

    /**
     * 将导入的数据文件复制到临时目录，解析模型并放入Session缓存
     * @return 缓存标识
     */
    public String cachePublishCarrayData(SubjectPublishImportModel subjectPublishImportModel)
            throws ImportThemeException {
        // A fresh UUID tag is returned on every successful call, even when nothing was cached
        // because a file list or the box file key was missing.
        String tag = UUID.randomUUID().toString();
        try {
            List<ExportPublishQsFileProperty> qsPropertyList = subjectPublishImportModel.getPublishQsFileProperties();
            List<String> qsFileKeyList = subjectPublishImportModel.getPublishQsFiles();
            String modelFileKey = subjectPublishImportModel.getBoxFile();
            // All three inputs are needed; if any of them is null, nothing is copied or cached.
            if (qsPropertyList != null && qsFileKeyList != null && modelFileKey != null) {
                Map<String, String> dataFiles = new HashMap<>(qsFileKeyList.size());
                //数据文件复制到临时目录
                for (int i = 0; i < qsFileKeyList.size(); i++) {
                    String qsFileKey = qsFileKeyList.get(i);
                    // Property and file lists are paired by index, so the property list must be at
                    // least as long as the file key list; a shorter one throws
                    // IndexOutOfBoundsException.
                    ExportPublishQsFileProperty carryDataProperty = qsPropertyList.get(i);
                    String entityName = carryDataProperty.getEntityName();
                    IFileVisitor qingFileVisitor = FileFactory.newFileVisitor(TempFileType.UPLOAD, qsFileKey);
                    IFile qingFile = FileFactory.newTempFile(TempFileType.TEMP_QS);
                    FileFactory.copy(qingFileVisitor, qingFile, true);
                    // Entity names are the map keys, so two files with the same entity name are
                    // both copied but only the later temp file stays in the map.
                    dataFiles.put(entityName, qingFile.getName());
                }
                //解析模型
                byte[] modelContent = FileFactory.getFileContent(TempFileType.UPLOAD, modelFileKey);
                IXmlElement xml = XmlUtil.loadRootElement(new ByteArrayInputStream(modelContent));
                Box box = new Box();
                box.fromXml(xml, false);
                // The parsed box and the temp file names are cached in the session as a
                // ThemeDataSource stamped with the current user and this tag.
                ThemeDataSource themeDataSource = new ThemeDataSource();
                themeDataSource.setOriginalCreatorId(userContext.getUserId());
                themeDataSource.setDataFiles(dataFiles);
                themeDataSource.setBox(box);
                themeDataSource.setTag(tag);
                SessionUtil.setCache(themeDataSource);
            }
            return tag;
        } catch (XmlParsingException e) {
            throw new ImportThemeException(e);
        } catch (ModelParseException e) {
            throw new ImportThemeException(e);
        } catch (IOException e) {
            throw new ImportThemeException(e);
        }
    }


    /**
     * Rebuilds one schema from an import package: the attribute gets the exported source and the
     * system schema type, and the content is parsed from the exported XML. Nothing else is set on
     * the attribute here. IO, XML and model version failures all become ImportThemeException.
     */
    public PublishSchemaModel getImportSubjectSource(SubjectPublishImportModel subjectPublishImportModel)
            throws ImportThemeException {
        try {
            byte[] schemaContent = subjectPublishImportModel.getSchemaContent();
            ExportPublishSchemaProperty publishSchemaProperty = subjectPublishImportModel.getPublishSchemaProperty();
            //取得的schemaSource需要去匹配当前的source
            int source = publishSchemaProperty.getSource();
            PublishSchemaModel importSubjectSource = new PublishSchemaModel();
            //Schema信息
            SchemaAttrVO schemaAttrVO = new SchemaAttrVO();
            schemaAttrVO.setSource(source);
            schemaAttrVO.setSchemaType(SchemaAttrVO.SCHEMATYPE_SYSTEM);
            importSubjectSource.setSchemaAttr(schemaAttrVO);
            //方案的转换
            IXmlElement element = XmlUtil.loadRootElement(new ByteArrayInputStream(schemaContent));
            ModelBook modelBook = new ModelBook();
            modelBook.fromXml(element);
            List<Map<String, String>> outSideRefMapList = publishSchemaProperty.getReference();
            // Exported references are rebuilt and applied to the ModelBook only when the property
            // lists some; otherwise the parsed content is used as it is.
            if (outSideRefMapList != null && outSideRefMapList.size() > 0) {
                List<OutsideReference> outSideRefList = ImportUtil.createOutSideRef(outSideRefMapList, false);
                modelBook.fixReferences(outSideRefList);
            }
            importSubjectSource.setSchemaContent(modelBook);
            return importSubjectSource;
        } catch (IOException e) {
            throw new ImportThemeException(e);
        } catch (XmlParsingException e) {
            throw new ImportThemeException(e);
        } catch (PersistentModelParseException e) {
            throw new ImportThemeException(e);
        } catch (PersistentModelTooModernException e) {
            throw new ImportThemeException(e);
        }
    }

    /**
     * Turns incoming models into SchemaModel rows for insertion, and along the way writes their
     * reference rows and, for default or user-defined schemas, their relation rows. Each entry
     * gets a new id from genSchemaId, so a model that names a stored schema is stored again under
     * a fresh id. Entries whose content cannot be found are left out of the result, yet their
     * reference rows are still written. publishInfo's schema id may change. A reference check can
     * throw partway through, after earlier entries have written rows.
     */
    public List<SchemaModel> packageInfoToSchemaModel(List<AbstractPublishSourceModel> importSubjectSourceList, PublishPO publishInfo, boolean isEditPublishInfo)
            throws SQLException, AbstractIntegratedException, PublishException {
        List<SchemaModel> schemaModelList = new ArrayList<>(importSubjectSourceList.size());
        // Both are set again on every pass of the second loop, so an entry never takes the
        // previous entry's content or references.
        byte[] modelBookContent = null;
        List<OutsideReference> outerRefList = null;
        //用于记录该主题文件顺序，首先需要判断是否是进行保存和覆盖保存的-编辑主题，如果是新增或者覆盖保存是不需要判断的
        //暂时用newPublishSchemaList的数量当做方案排吧序用的，因为通过编辑更新方案的不需要排序设置，直接采用数据库值即可，只有新增方案时排少
        int schemaSeq = importSubjectSourceList.size() - 1;

        // 针对非编辑主题的方案查找数据库中的方案内容
        List<String> schemaIdList = new ArrayList<>(importSubjectSourceList.size());
        // First pass: collect the distinct fIds of models without content, so their stored content
        // loads in one query.
        for (int i = 0; i < importSubjectSourceList.size(); i++) {
            PublishSchemaModel publishSchemaModel = (PublishSchemaModel) importSubjectSourceList.get(i);
            if (publishSchemaModel.getSchemaContent() == null) {
                SchemaAttrVO schemaAttrVO = publishSchemaModel.getSchemaAttr();
                if (!schemaIdList.contains(schemaAttrVO.getfId())) {
                    schemaIdList.add(schemaAttrVO.getfId());
                }
            }
        }
        Map<String, byte[]> existSchemaContentMap = new HashMap<>(schemaIdList.size());
        // With no stored ids the query is skipped and the empty map is used, so every lookup gives
        // null.
        if (schemaIdList.size() != 0) {
            existSchemaContentMap = getSchemaManageDao().loadSchemaContentList(schemaIdList);
        }

        for (int i = 0; i < importSubjectSourceList.size(); i++) {
            SchemaBO schemaBO = new SchemaBO();
            PublishSchemaModel publishSourceModel = (PublishSchemaModel) importSubjectSourceList.get(i);
            SchemaAttrVO schemaAttrVO = null;
            ModelBook schemaContent = null;
            // Without content, the bytes come from the stored map (null when no row was found) and
            // the references from the stored schema's rows. With content, the references are
            // picked from the ModelBook and the bytes are its serialized XML.
            if (publishSourceModel.getSchemaContent() == null) {
                schemaAttrVO = publishSourceModel.getSchemaAttr();
                modelBookContent = existSchemaContentMap.get(schemaAttrVO.getfId());
                schemaIdList.add(schemaAttrVO.getfId());
                // For stored content the references are read from the model's own fId. The model's
                // content stays null here, which checkOutsideReferenceExist receives as is.
                outerRefList = getSchemaManageDao().loadSchemaRef(schemaAttrVO.getfId());
            } else {
                schemaAttrVO = publishSourceModel.getSchemaAttr();
                schemaContent = publishSourceModel.getSchemaContent();
                outerRefList = schemaContent.pickReferences();
                modelBookContent = XmlUtil.toByteArray(schemaContent.toXml());
            }
            // 检查Code/地图是否存在，在导入情况下不检查
            this.checkOutsideReferenceExist(schemaContent, outerRefList, publishInfo);
            //更新方案外部引用
            String newSchemaFid = getSchemaManageDao().genSchemaId();
            // References are written under the new id before anything decides whether the entry is
            // kept.
            updateSchemaRef(outerRefList, newSchemaFid);
            schemaBO.setfId(newSchemaFid);
            // A null name falls back to the localized system default schema label.
            schemaBO.setSchemaName(schemaAttrVO.getSchemaName() == null ?
                    Messages.getMLS(userContext, "systemDefaultSchema", "系统默认方案", Messages.ProjectName.ABI_THEME) :
                    schemaAttrVO.getSchemaName());
            schemaBO.setSource(schemaAttrVO.getSource());
            // bizTag is set to the publish id, the key that findSchemaByBiztag and
            // deleteSchemaByBizTag later use.
            schemaBO.setBizTag(publishInfo.getId());
            //如果是新建的默认方案，方案人员设为"SystemUser"，如果编辑主题导入的方案保存在管理员
            schemaBO.setUserId(
                    schemaAttrVO.IsDefault() && schemaAttrVO.getSchemaType() == SchemaAttrVO.SCHEMATYPE_SYSTEM ? "SystemUser" : userContext
                            .getUserId());
            //是默认方案记录方案id
            schemaBO.setIsDefault(schemaAttrVO.IsDefault());
            schemaBO.setSchemaType(schemaAttrVO.getSchemaType());
            // 设置方案排序
            int seq;
            // In edit mode the attribute's own seq is kept, which adjustPublishSchemaSeq has
            // already set for updateSchema. Otherwise a countdown from size minus one is used, so
            // three new schemas get 2, 1 and 0 in list order.
            if (isEditPublishInfo) {
                seq = schemaAttrVO.getSeq();
            } else {
                seq = schemaSeq;
                schemaSeq--;
            }
            schemaBO.setSeq(seq);
            // Relation rows are written only for default or user-defined schemas that have
            // content. A default one also becomes publishInfo's schema id; with several defaults
            // the last one wins.
            if ((schemaBO.IsDefault()) || schemaBO.getSchemaType() == SchemaAttrVO.SCHEMATYPE_USERDEFINED) {
                if (modelBookContent != null) {
                    if (schemaBO.IsDefault()) {
                        publishInfo.setSchemaId(newSchemaFid);
                    }
                    getSchemaManageDao().insertSchemaRelation(schemaBO);
                }
            }
            SchemaModel schemaModel = new SchemaModel();
            schemaModel.setSchemaBO(schemaBO);
            schemaModel.setSchemaContent(modelBookContent);
            // Only entries with content are returned, so the caller never inserts a schema without
            // content.
            if (modelBookContent != null) {
                schemaModelList.add(schemaModel);
            }
        }
        // 如果没有默认方案（公共计划），设置第一个主题为默认方案。这样设置，第一个主题只能为 主题，不能是快照
        if (!schemaModelList.isEmpty() && (publishInfo.getSchemaId() == null
                || Objects.equals(publishInfo.getSchemaId(), "currentAnalysisState"))) {
            // When no default set an id, or the id equals the literal currentAnalysisState, the
            // first kept entry becomes the publish's schema id. Example: kept entries s1 and s2
            // with no default give s1.
            publishInfo.setSchemaId(schemaModelList.get(0).getSchemaBO().getfId());
        }
        return schemaModelList;
    }

    /**
     * 将主题的qs文件及其属性、box模型写入zip文件
     */
    private void exportSubjectQsAndBoxModel(ZipOutputStream zos, String publishId, String publishPrefixPath,
            String qsFilePropertyFileNameInZip, String qsFileNameInZip, String boxModelFileNameInZip)
            throws AbstractIntegratedException, SQLException, IOException, ModelParseException,
            EncryptedLicenseCheckException {
        // Writes each carried qs file of the publish together with its property XML, then the box
        // model. Each pair sits in its own random UUID folder below the prefix, so equal file
        // names from the getter never clash; ZipOutputStream rejects duplicate entry names. The
        // box goes directly under the prefix.
        List<PublishSubjectFilePO> publishSubjectFilePOs = getPublishSubjectFileDao().loadPublishSubjectFile(publishId);
        InputStream qsFileInputStream = null;
        try {
            for (int i = 0; i < publishSubjectFilePOs.size(); i++) {
                PublishSubjectFilePO publishSubjectFilePO = publishSubjectFilePOs.get(i);
                String qsFileName = publishSubjectFilePO.getFilePath();
                String entityName = publishSubjectFilePO.getEntityName();
                String qsFileFloder = UUID.randomUUID().toString();
                ExportPublishQsFileProperty carryDataProperty = new ExportPublishQsFileProperty();
                carryDataProperty.setEntityName(entityName);
                zos.putNextEntry(new ZipEntry(
                        publishPrefixPath + File.separator + qsFileFloder + File.separator + qsFilePropertyFileNameInZip));
                // The property XML is saved straight into the open entry, while doExport buffers
                // its XML first.
                XmlUtil.save(carryDataProperty.toXml(), zos);
                IFileVisitor qingFileVisitor = FileFactory.newFileVisitor(PersistentFileType.EMBEDDED_PUB_QS, qsFileName);
                // The stream is closed after each copy, and the finally block closes the last one
                // again in case a write failed partway.
                qsFileInputStream = qingFileVisitor.getInputStream();
                zos.putNextEntry(new ZipEntry(
                        publishPrefixPath + File.separator + qsFileFloder + File.separator + qsFileNameInZip));
                IOUtil.copy(qsFileInputStream, zos);
                zos.flush();
                CloseUtil.close(new Closeable[]{qsFileInputStream});
            }
        } finally {
            CloseUtil.close(new Closeable[]{qsFileInputStream});
        }
        // The box is loaded by publish id, the key savePersistentFileAndData stored it under.
        Box box = getPublishSubjectModelDao().loadBoxByPublishId(publishId);
        byte[] byteContent = XmlUtil.toByteArray(box.toXml());
        zos.putNextEntry(new ZipEntry(publishPrefixPath + File.separator + boxModelFileNameInZip));
        zos.write(byteContent);

    }

    /**
     * Replaces the content of an existing publish. Schemas are first compared with the new list
     * using the old publish's id, then the old publish's bills and unshared qs files are removed,
     * and last the new files and box model, or the new bill, are saved for the new publish info.
     */
    @Override
    public void overwritePublish(String tag, PublishPO publishInfoNew, PublishPO publishInfoOld,
            List<AbstractPublishSourceModel> abstractPublishSourceModelList, List<IFile> savedQingFiles)
            throws AbstractIntegratedException, PublishException {
        try {
            // 覆盖信息 = 删除旧主题信息 + 保存新主题信息
            //覆盖主题先更新方案
            updateSchema(publishInfoNew, publishInfoOld, abstractPublishSourceModelList);
            //删除主题数据
            //先查询账单中的模型与qs文件
            List<BillModel> billModels = getBillManagerDao().findBillsByPublishId(publishInfoOld.getId());
            //清理模型、qs文件
            deletePersistentFileAndData(billModels);
            //保存模型、qs文件
            savePersistentFileAndData(tag, publishInfoNew, savedQingFiles);
        } catch (SQLException e) {
            // SQL and IO failures from any of the steps become PublishException.
            throw new PublishException(e);
        } catch (IOException e) {
            throw new PublishException(e);
        }
    }

    @Override
    public void queryPublishInfo(List<PublishVO> publishVOList, boolean forDetail) throws PublishException {

    }


    /**
     * Deletes each non-null bill and then its qs file when no other bill still points at that
     * file.
     */
    private void deletePersistentFileAndData(List<BillModel> billModels) throws AbstractIntegratedException, SQLException {
        for (BillModel billModel : billModels) {
            // The bill row is deleted before the lookup by file name, so the lookup finds only
            // other bills. Example: bills b1 and b2 share file f; removing b1 still finds b2 and
            // keeps f, and removing b2 then finds none and deletes f. A null or empty file name
            // never deletes a file.
            if (billModel != null) {
                // 删除账单
                getBillManagerDao().deleteBillById(billModel.getId());
                String qsFileName = billModel.getQsFileName();
                // 通过账单查找账单引用的qs文件
                List<BillModel> otherBillModels = getBillManagerDao().findBillsByPath(qsFileName);
                // 数据库中无其他基于该qs文件的账单
                if (qsFileName != null && !"".equals(qsFileName) && otherBillModels.size() == 0) {
                    IFileUpdater fileUpdater = FileFactory
                            .newFileUpdater(userContext, PersistentFileType.EMBEDDED_PUB_QS, qsFileName);
                    fileUpdater.deleteIgnoreUserId();
                }
            }
        }
    }

    /**
     * 更新主题方案
     * @param publishInfoNew   主题信息
     * @param publishInfoOld   旧主题信息
     * @param abstractPublishSourceModelList  主题方案与主题方案模型
     * @throws AbstractIntegratedException
     */
    private void updateSchema(PublishPO publishInfoNew, PublishPO publishInfoOld,
            List<AbstractPublishSourceModel> abstractPublishSourceModelList)
            throws AbstractIntegratedException, SQLException, PublishException {
        //判断要删除主题方案。先查询出数据库中存在的默认主题方案
        List<SchemaBO> existPublishSchemaList = getSchemaManageDao()
                .findSchemaByBiztag(publishInfoOld.getId(), "SystemUser", 0);//暂时为主题方案
        //调整主题方案排序
        adjustPublishSchemaSeq(abstractPublishSourceModelList, existPublishSchemaList);
        //对比删除原来有的。我的遍历到数据库的方案，修改为2。数据库的默认方案外都是1。我在遍历我的方案把已有的置为2，我的里面有自定义方案 ，itemname建成功会是空
        List<String> deletePublishSchemaIdList = obtainDeletePublishSchema(abstractPublishSourceModelList,
                existPublishSchemaList);
        //从数据库删除它们
        if (deletePublishSchemaIdList.size() > 0) {
            // Stored schemas that the incoming list does not name are deleted in one batch. Seq
            // values were already reset on every incoming attribute and saved for the matching
            // ones by adjustPublishSchemaSeq.
            getSchemaManageDao().deletePublishSchemaInfoById(deletePublishSchemaIdList);
        }
        //对比更新有id相同名称不同的
        List<SchemaAttrVO> updatePublishSchemaList = obtainUpdatePublishSchema(abstractPublishSourceModelList,
                existPublishSchemaList);
        //计算当前默认的方案id
        String existDefaultSchemaId = findSetDefaultPublishSchema(existPublishSchemaList);
        // existDefaultSchemaId is the first stored default, taken from the list loaded before any
        // change. When some schemas changed, the new default is the first changed attribute
        // flagged default, falling back to the stored default.
        if (updatePublishSchemaList.size() > 0) {
            //批量更新schemaBO
            getSchemaManageDao().updateSchemaAttrList(updatePublishSchemaList);
            //默认方案可能被更改，重新计算设置，然后把方案Id设为默认方案。
            String updateDefaultSchemaId = findSetDefaultPublishSchema(updatePublishSchemaList);
            // Relation rows move only when a changed attribute is the default. If that differs
            // from the stored default, the old default's SystemUser relation is set to 0 and the
            // new one is linked; if there was no stored default, the new one is linked. Example:
            // stored default A and updated B now default give B as the schema id, with A set to 0
            // and B linked.
            publishInfoNew.setSchemaId(updateDefaultSchemaId != null ? updateDefaultSchemaId : existDefaultSchemaId);
            //修改关联表。 上面说，删除的方案只有默认方案和我的方案。1.保存的新默认方案原先不是默认方案 2.自定义方案在数据库删除和没删除的情况
            if (existDefaultSchemaId != null && updateDefaultSchemaId != null
                    && !Objects.equals(existDefaultSchemaId, updateDefaultSchemaId)) {
                //默认方案发生更改，然后把原来默认方案关系列表清除
                getSchemaManageDao().updateSchemaRelation(existDefaultSchemaId, "0", "SystemUser");
                //把当前默认方案添加关联
                updateCustomSetDefaultSchema(updateDefaultSchemaId, publishInfoNew);
            } else if (existDefaultSchemaId == null && updateDefaultSchemaId != null) {
                //原来没有默认方案，添加当前默认方案关联
                updateCustomSetDefaultSchema(updateDefaultSchemaId, publishInfoNew);
            }
        }
        //新增方案，插入它们
        List<AbstractPublishSourceModel> newPublishSchemaList = obtainNewPublishSchema(abstractPublishSourceModelList,
                existPublishSchemaList);
        // Incoming schemas with no stored match are packaged in edit mode, so they keep the seq
        // set earlier. If one of them is default, the stored default's relation is set to 0 first,
        // and packageInfoToSchemaModel then links the new default when it has content and points
        // publishInfoNew at it.
        if (newPublishSchemaList.size() > 0) {
            //找到新方案中设置成默认的人
            String newDefaultSchemaId = findSetDefaultPublishSchema(newPublishSchemaList);
            if (newDefaultSchemaId != null) {
                //更新原来默认方案人关系列表为非默认
                getSchemaManageDao().updateSchemaRelation(existDefaultSchemaId, "0", "SystemUser");
            }
            List<SchemaModel> schemaModelList = packageInfoToSchemaModel(newPublishSchemaList, publishInfoNew, true);
            if (schemaModelList.size() > 0) {
                // Only entries that had content reach the insert.
                getSchemaManageDao().insertSchemaList(schemaModelList);
            }
        }
        //如果方案都没变设置一下默认方案
        if (updatePublishSchemaList.size() == 0 && newPublishSchemaList.size() == 0) {
            // When nothing was updated or added, the publish points at the stored default or else
            // at the first stored schema; the stored list must then be non-empty, as get(0) throws
            // on an empty list.
            publishInfoNew.setSchemaId(
                    existDefaultSchemaId != null ? existDefaultSchemaId : existPublishSchemaList.get(0).getfId());
        }
    }

    /**
     * 调整主题方案排序
     * @param abstractPublishSourceModelList
     * @param existPublishSchemaList
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    private void adjustPublishSchemaSeq(List<AbstractPublishSourceModel> abstractPublishSourceModelList,
            List<SchemaBO> existPublishSchemaList) throws AbstractIntegratedException, SQLException {

        //按所传方案的顺序倒序设置排序值
        int schemaSeq = abstractPublishSourceModelList.size() - 1;
        //页面传来的方案内容重新排序
        for (AbstractPublishSourceModel abstractPublishSourceModel : abstractPublishSourceModelList) {
            // Each incoming attribute gets a seq counting down from size minus one in list order,
            // so the first listed schema has the highest value. Example: three schemas get 2, 1
            // and 0. The attributes are changed in place and are later read by
            // packageInfoToSchemaModel in edit mode.
            PublishSchemaModel publishSourceModel = (PublishSchemaModel) abstractPublishSourceModel;
            publishSourceModel.getSchemaAttr().setSeq(schemaSeq--);
        }
        //获取所传的方案之前存在数据库中的信息
        List<SchemaAttrVO> updateSchemaSeq = obtainSamePublishSchema(abstractPublishSourceModelList,
                existPublishSchemaList);
        // Only attributes that match a stored schema are saved here; new ones get their seq stored
        // when they are inserted.
        if (updateSchemaSeq.size() > 0) {
            //对存在的方案，批量更新方案设置的排序
            getSchemaManageDao().updatePublishSchemaSeq(updateSchemaSeq);
        }
    }

    /**
     * Returns incoming attributes whose fId equals a stored one but whose name or default flag
     * differs. Example: stored A named X and incoming A named Y give A's incoming attribute.
     * Matches with no change are skipped, and an fId listed twice in the incoming list is returned
     * twice when both entries differ.
     */
    private static List<SchemaAttrVO> obtainUpdatePublishSchema(
            List<AbstractPublishSourceModel> importSubjectSourceList, List<SchemaBO> existPublishSchemaList) {
        List<SchemaAttrVO> updateSchemaAttrList = new ArrayList<>(existPublishSchemaList.size());
        // 找出id相同但名称或默认属性发生变化的方案
        for (int i = 0; i < existPublishSchemaList.size(); i++) {
            SchemaBO schemaBO = existPublishSchemaList.get(i);
            for (int j = 0; j < importSubjectSourceList.size(); j++) {
                PublishSchemaModel publishSchemaModel = (PublishSchemaModel) importSubjectSourceList.get(j);
                SchemaAttrVO updatePublishSchemaAttr = publishSchemaModel.getSchemaAttr();
                if (Objects.equals(schemaBO.getfId(), updatePublishSchemaAttr.getfId()) && ((!Objects
                        .equals(schemaBO.getSchemaName(), updatePublishSchemaAttr.getSchemaName())
                        || schemaBO.IsDefault() != updatePublishSchemaAttr.IsDefault()))) {
                    updateSchemaAttrList.add(updatePublishSchemaAttr);
                }
            }
        }
        return updateSchemaAttrList;
    }

    /**
     * 获取相同的主题方案
     * @param abstractPublishSourceModelList
     * @param existPublishSchemaList
     * @return
     */
    private List<SchemaAttrVO> obtainSamePublishSchema(
            List<AbstractPublishSourceModel> abstractPublishSourceModelList, List<SchemaBO> existPublishSchemaList) {
        // For each stored schema the first incoming attribute with the same fId is collected, so
        // the result follows stored order and holds at most one attribute per stored row.
        List<SchemaAttrVO> samePublishSchema = new ArrayList<>(existPublishSchemaList.size());
        for (SchemaBO schemaBO : existPublishSchemaList) {
            for (AbstractPublishSourceModel abstractPublishSourceModel : abstractPublishSourceModelList) {
                PublishSchemaModel publishSchemaModel = (PublishSchemaModel) abstractPublishSourceModel;
                if (Objects.equals(schemaBO.getfId(), publishSchemaModel.getSchemaAttr().getfId())) {
                    samePublishSchema.add(publishSchemaModel.getSchemaAttr());
                    break;
                }
            }
        }
        return samePublishSchema;
    }

    /**
     * Returns the fId of the first element flagged default, or null when none is flagged or the
     * list is empty. Elements may be SchemaBO, SchemaAttrVO or AbstractPublishSourceModel; the
     * last kind is cast to PublishSchemaModel, and elements of other types are skipped.
     */
    private static String findSetDefaultPublishSchema(List<?> schemaList) {
        for (int i = 0; i < schemaList.size(); i++) {
            if (schemaList.get(i) instanceof SchemaBO) {
                SchemaBO schemaBO = (SchemaBO) schemaList.get(i);
                if (schemaBO.IsDefault()) {
                    return schemaBO.getfId();
                }
            }
            if (schemaList.get(i) instanceof AbstractPublishSourceModel) {
                PublishSchemaModel publishSchemaModel = (PublishSchemaModel) schemaList.get(i);
                if (publishSchemaModel.getSchemaAttr().IsDefault()) {
                    return publishSchemaModel.getSchemaAttr().getfId();
                }
            }
            if (schemaList.get(i) instanceof SchemaAttrVO) {
                SchemaAttrVO schemaAttrVO = (SchemaAttrVO) schemaList.get(i);
                if (schemaAttrVO.IsDefault()) {
                    return schemaAttrVO.getfId();
                }
            }

        }
        return null;
    }


    /**
     * Links the new default schema for SystemUser. When the publish has no default-plan user rows
     * yet, a new default relation row is inserted; otherwise the existing relation row for this
     * schema is set to 1.
     */
    private void updateCustomSetDefaultSchema(String updateDefaultSchemaId, PublishPO publishPO)
            throws AbstractIntegratedException, SQLException {
        List<String> defaultPlanUserId = getSchemaManageDao().findSetDefaultPlanUserId(publishPO);
        if (defaultPlanUserId.size() == 0) {//该主题下从没有过权限人
            //获取默认方案人大家获取到默认方案权限
            SchemaBO schemaBO = new SchemaBO();
            schemaBO.setfId(updateDefaultSchemaId);
            schemaBO.setUserId("SystemUser");
            schemaBO.setIsDefault(true);
            getSchemaManageDao().insertSchemaRelation(schemaBO);
        } else {
            //根据一个主题一次数据库对应一个默认方案人。所以这边将新的默认方案对应人更新为有权限
            getSchemaManageDao().updateSchemaRelation(updateDefaultSchemaId, "1", "SystemUser");
        }
    }


    /**
     * 设置方案所引用组件的路径
     *
     * @param outSideRefList
     * @throws AbstractIntegratedException
     */
    private void setFullPath(List<OutsideReference> outSideRefList) throws AbstractIntegratedException, SQLException {
        // Each reference without a full path is resolved through the map DAO by its refToId and
        // given the persisted namespace, map group name and map name joined by slashes. References
        // that already have a path are left unchanged.
        for (int j = 0; j < outSideRefList.size(); j++) {
            OutsideReference outSideRef = outSideRefList.get(j);
            if (outSideRef.getRefToFullPath() == null) {
                String mapId = outSideRef.getRefToId();
                MapVO mapVO = getMapManageDao().getMapPath(mapId);
                String mapNameSpace = NameSpace.getNameSpace(mapVO.getNameSpace()).toPersistance();
                String mapPath = mapNameSpace + "/" + mapVO.getMapGroupName() + "/" + mapVO.getMapName();
                outSideRef.setRefToFullPath(mapPath);
            }
        }
    }

    /**
     * 保存账单信息
     * - 如果PublishPO的tagId是一个主题，说明当前要发布的主题是从另外一个主题另存而来的，
     * 需要获取该主题以前用过的账单信息
     * - 设置ctrl_key
     * - 保存设计时传过来的filter_content
     *
     * @throws AbstractIntegratedException
     * @throws SQLException
     * @throws PublishSourcePublishNotExistException
     */
    private void saveBillPublisInfo(String tag, PublishPO publishInfo, List<IFile> savedQingFiles)
            throws AbstractIntegratedException, SQLException, PublishSourcePublishNotExistException, IOException {
        // Writes one bill row for a publish without carried data. The control key and filter come
        // from another publish's bill when the tag id names a publish, or else from session values
        // keyed by tag. No qs file name is set on the bill here.
        String publishId = publishInfo.getId();
        String bizTag = publishInfo.getTagId();//目前因为都是主题方案，所以bizTag都是要发布的主题的bizTag
        byte[] fFilter = null;
        String ctrKey = null;
        // When the tag id names a publish, that publish must exist, and the filter and control key
        // are read from its bill data.
        if (PublishUtil.isPublish(bizTag)) {//首先判断是否为从另一个主题另存而来
            PublishPO oldInfo = getPublishInfoDao().getPublishInfoByInfoId(bizTag);
            if (oldInfo == null) {
                throw new PublishSourcePublishNotExistException();
            }
            bizTag = oldInfo.getTagId();
            fFilter = getBillManagerDao().loadFilterContent(oldInfo.getId());
            ctrKey = getBillManagerDao().getBillCtrKey(oldInfo.getId());
        } else {//新建主题，针对不同的主题设置默认filter和cttKey，qs文件不做设置
            // Session keys are the fixed prefixes qing_filter_ and qing_ctrl_tag_ followed by tag;
            // a missing filter leaves the bill's filter null.
            String filterStr = SessionUtil.get("qing_filter_" + tag);
            if (filterStr != null) {
                try {
                    // UTF-8 is a charset every Java platform must support, so the catch only logs.
                    fFilter = filterStr.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    LogUtil.error(e.getMessage(), e);
                }
            }
            ctrKey = SessionUtil.get("qing_ctrl_tag_" + tag);
        }
        BillModel billModel = new BillModel();
        billModel.setCtrKey(ctrKey);
        billModel.setPublishId(publishId);
        billModel.setFilterContent(fFilter);
        getBillManagerDao().insertBill(billModel);
    }


    /**
     * 保存方案信息
     */
    private PublishPO saveSchema(PublishPO publishInfo,
            List<AbstractPublishSourceModel> abstractPublishSourceModelList)
            throws AbstractIntegratedException, SQLException, PublishException {
        // 保存方案信息
        List<SchemaModel> schemaModelList = packageInfoToSchemaModel(abstractPublishSourceModelList, publishInfo, false);
        // A new save packages in non-edit mode, so seq counts down by list position rather than
        // using the attribute's own seq; the returned publish info may now carry a new schema id.
        getSchemaManageDao().insertSchemaList(schemaModelList);
        return publishInfo;
    }

    @Override
    public void addPublicSchemaInfo(Map<String, String> result) throws AbstractIntegratedException, SQLException {
        // Reads schemaId from the map, loads that schema and adds schemaType: source 0 gives
        // longer and any other value gives square.
        String schemaId = result.get("schemaId");
        SchemaManageDao schemaDao = getSchemaManageDao();
        int schemaSource = schemaDao.findSchemaById(schemaId).getSource();
        String schemaType = schemaSource == 0? "longer":"square";
        result.put("schemaType", schemaType);
    }

    /**
     * Both name lookups ignore publishSourceType and return the form display name for bizTag.
     */
    @Override
    public String getPublishSourceName(String bizTag, String publishSourceType)
            throws SQLException, AbstractIntegratedException {
        return IntegratedHelper.queryFormDisplayName(bizTag);
    }

    /**
     * Same lookup as getPublishSourceName.
     */
    @Override
    public String getPublishSourceGroupName(String bizTag, String publishSourceType)
            throws SQLException, AbstractIntegratedException {
        return IntegratedHelper.queryFormDisplayName(bizTag);
    }

    /**
     * Returns null for every publish info.
     */
    @Override
    public PublishSourceEnum confirmSourceTypeByPublishInfo(PublishPO publishInfo)
            throws AbstractIntegratedException, SQLException {
        return null;
    }

    /**
     * Returns a serialized response instead of throwing: the schema attributes on success, or the
     * output of the caught exception. When a publish is being edited and bizTag names a publish,
     * the attributes are read under the biz tag that getLastBizTagByFId resolves.
     */
    public byte[] getAllSchemaAttrs(String bizTag, int source, String userId, boolean isEditPublishInfo) {
        try {
            //针对当主题被另存的时候，bizTag获取schema要特殊处理
            String publishSourceId = bizTag;
            //处于编辑主题情况下，另存主题是要获取原来方案，所以标识ID 和 当前用户
            if (PublishUtil.isPublish(bizTag) && isEditPublishInfo){
                //检查该方案的所有关联id，找到第一个编辑过方案最新信息的为标识ID
                publishSourceId = getSchemaDomain().getLastBizTagByFId(bizTag);
            }
            List<SchemaAttrVO> schemaAttrVOS = getSchemaDomain().loadSchemaAttrs(publishSourceId, userId, source);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(schemaAttrVOS);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 在发布主题的地方修改方案的可见性属性
     */
    @Override
    public byte[] setPublicPlanDefaultAttr(String bizTag, String modelJsonString, String userId) {
        // Decoding runs before the try, so a decoding failure reaches the caller instead of
        // becoming a response; the source passed on comes from the decoded attribute.
        SchemaAttrVO vo = JsonUtil.decodeFromString(modelJsonString, SchemaAttrVO.class);
        int source = vo.getSource();
        try {
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(getSchemaDomain()
                    .setSchemaDefaultAttr(bizTag, userId, source, vo));
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取主题下所有方案名称和id
     */
    @Override
    public byte[] getSchemaAttrByPublishId(String fid, String userId, int source) {
        // Any failure becomes an error response rather than an exception.
        try {
            List<SchemaAttrVO> schemaAttrVOList = getSchemaDomain().getSchemaAttrByPublishId(fid, userId, source);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(schemaAttrVOList);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Delegates to checkBeforeEditPublishInfo with the same arguments.
     */
    @Override
    public boolean checkBeforeEditAndPublishInfo(PublishPO publishPO, List<AbstractPublishSourceModel> abstractPublishSourceModelList) throws PublishException, SQLException, AbstractIntegratedException {
        return checkBeforeEditPublishInfo(publishPO,abstractPublishSourceModelList);
    }


    /**
     * Returns false for every input in this source.
     */
    @Override
    public boolean checkBeforeMovingRight(PublishPO publishPO, List<AbstractPublishSourceModel> list)
            throws AbstractIntegratedException, SQLException, PublishException {
        return false;
    }


    @Override
    public void checkPublishSourceExist(PublishPO publishPO)
            throws AbstractIntegratedException, SQLException, PublishException {

    }

    /**
     * 进行编辑发布时的更新前，调用检查确认update是否存在
     * @param publishInfoNew   主题信息
     * @param importSubjectSourceList  主题方案与主题方案模型
     * @throws AbstractIntegratedException
     */
    public boolean checkBeforeEditPublishInfo(PublishPO publishInfoNew, List<AbstractPublishSourceModel> importSubjectSourceList)
            throws SQLException, PublishException, AbstractIntegratedException {
        //判断要删除主题方案。先查询出数据库中存在的默认主题方案
        List<SchemaBO> existPublishSchemaList = getSchemaManageDao()
                .findSchemaByBiztag(publishInfoNew.getId(), "SystemUser", 0);//暂时为主题方案
        //对比删除原来有的。我的遍历到数据库的方案，修改为2。数据库的默认方案外都是1。我在遍历我的方案把已有的置为2，我的里面有自定义方案 ，itemname建成功会是空
        List<String> deletePublishSchemaIdList = obtainDeletePublishSchema(importSubjectSourceList,
                existPublishSchemaList);

        //新增方案
        List<AbstractPublishSourceModel> newPublishSchemaList = obtainNewPublishSchema(importSubjectSourceList,
                existPublishSchemaList);
        // Counts the new schemas that would be stored, running the same reference checks, so a
        // missing Code or map reference throws here just as it would on save.
        int newSchemaCount = countPackagedSchema(newPublishSchemaList, publishInfoNew);
        // True only when every stored schema would be deleted and no new one would be kept.
        // Example: stored A and B with incoming X, which has neither content nor a stored row,
        // delete A and B and count 0, so the result is true. Duplicate stored fIds collapse in the
        // delete map, which leaves the sizes unequal and gives false.
        return deletePublishSchemaIdList.size() == existPublishSchemaList.size() && newSchemaCount == 0;
    }

    /**
     * Counts the entries that packageInfoToSchemaModel would keep, running the same reference
     * checks, without generating ids or writing any rows.
     */
    private int countPackagedSchema(List<AbstractPublishSourceModel> importSubjectSourceList, PublishPO publishInfo)
            throws SQLException, AbstractIntegratedException, PublishException {
        // Mirrors the two passes of packageInfoToSchemaModel: one bulk content load for models
        // without content, then the same keep rule, which requires either content or stored bytes.
        List<String> schemaIdList = new ArrayList<>(importSubjectSourceList.size());
        for (AbstractPublishSourceModel model : importSubjectSourceList) {
            PublishSchemaModel publishSchemaModel = (PublishSchemaModel) model;
            if (publishSchemaModel.getSchemaContent() == null && !schemaIdList.contains(publishSchemaModel.getSchemaAttr().getfId())) {
                schemaIdList.add(publishSchemaModel.getSchemaAttr().getfId());
            }
        }
        Map<String, byte[]> existSchemaContentMap = schemaIdList.isEmpty() ? new HashMap<>() : getSchemaManageDao().loadSchemaContentList(schemaIdList);
        int count = 0;
        for (AbstractPublishSourceModel model : importSubjectSourceList) {
            PublishSchemaModel publishSchemaModel = (PublishSchemaModel) model;
            ModelBook schemaContent = publishSchemaModel.getSchemaContent();
            String fId = publishSchemaModel.getSchemaAttr().getfId();
            List<OutsideReference> outerRefList = schemaContent == null ? getSchemaManageDao().loadSchemaRef(fId) : schemaContent.pickReferences();
            // The check runs before the keep test, as on save, and clears reference paths in the
            // list it receives just as it does there.
            this.checkOutsideReferenceExist(schemaContent, outerRefList, publishInfo);
            if (schemaContent != null || existSchemaContentMap.get(fId) != null) {
                count++;
            }
        }
        return count;
    }

}
