/*
 * Publishes a dashboard and its references under a publish id, and can later delete, overwrite,
 * export or import that published copy. The public entry points write the dashboard content first,
 * then one reference row per reference picked from the model. When the publish info carries data,
 * they then copy each reference's extracted data files from the session cache into persistent
 * storage and record a row per file. Per-type behaviour is delegated to reference handlers, which
 * are cached per RefTypeEnum and called only when they implement IPublishable, IPrepareDataable or
 * IExImportPublishable. Every DAO and handler is created lazily over the executor, user context
 * and transaction passed to the constructor.
 */
package com.dornemex.abi.publish.domain;

import com.dornemex.abi.common.cache.AbstractDataSource;
import com.dornemex.abi.common.cache.MultiFileDataSource;
import com.dornemex.abi.common.cache.ReportDataSource;
import com.dornemex.abi.common.cache.SingleFileDataSource;
import com.dornemex.abi.common.cache.ThemeDataSource;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.ref.ISwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.dashboard.cache.DashboardModelBookCache;
import com.dornemex.abi.dashboard.dao.DashboardDao;
import com.dornemex.abi.dashboard.dao.DashboardSerializationUtil;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.DashboardModelUtil;
import com.dornemex.abi.dashboard.model.ModelJsonDecoder;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.reference.IExImportPublishable;
import com.dornemex.abi.dashboard.reference.IPrepareDataable;
import com.dornemex.abi.dashboard.reference.IPublishable;
import com.dornemex.abi.dashboard.reference.IRefHandler;
import com.dornemex.abi.dashboard.reference.impl.RefHandlerFactory;
import com.dornemex.abi.data.exception.ModelPersistenceException;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.exceptionlog.model.ExceptionLogCache;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.imagelibrary.exception.ImglibException;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.exception.ExportThemeException;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.exception.ThemeManagementException;
import com.dornemex.abi.manage.imexport.collector.dashboard.DsbWidgetSchemaCollecor;
import com.dornemex.abi.manage.imexport.collector.dashboard.DsbWidgetSchemaPropertyCollector;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.po.IDashboardExportFilePathGetter;
import com.dornemex.abi.manage.imexport.model.po.dashboard.AbstractExportRefProperty;
import com.dornemex.abi.manage.imexport.model.po.dashboard.ExportDsbRefProperty;
import com.dornemex.abi.manage.imexport.model.po.dashboard.ExportDsbSchemaProperty;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardPublishImportModel;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.map.dao.MapManageDao;
import com.dornemex.abi.map.model.MapVO;
import com.dornemex.abi.publish.dao.DashboardPublishDao;
import com.dornemex.abi.publish.dao.PubDsbRefExtractDataExceptionLogDao;
import com.dornemex.abi.publish.dao.PublishDsbRefBillFileDao;
import com.dornemex.abi.publish.dao.PublishDsbRefSubjectFileDao;
import com.dornemex.abi.publish.dao.PublishDsbRefSubjectModelDao;
import com.dornemex.abi.publish.exception.PublishEncryptedLicenseException;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.exception.PublishSourceDsbNotExistException;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.PubDsbRefExtractDataExceptionLog;
import com.dornemex.abi.publish.model.PublishDashboardModel;
import com.dornemex.abi.publish.model.PublishDsbRefBillFile;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PublishSubjectFilePO;
import com.dornemex.abi.publish.model.PublishVO;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.schema.domain.SchemaDomain;
import com.dornemex.abi.subject.dao.ISubjectDao;
import com.dornemex.abi.subject.dao.impl.SubjectDaoImpl;
import com.dornemex.abi.util.BoxUtil;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Every collaborator field stays null until its getter first runs, so the same instance is reused
 * for all later calls on this object.
 */
public class DashboardPublishSourceDomain extends AbstractPublishSourceDomain {
    /**
     * Map key under which a reference's type name is written to exported reference maps and read
     * back from them on export and import.
     */
    private static final String REFTYPE = "refType"; //$NON-NLS-1$
    private DashboardPublishDao dashboardPublishDao;
    private DashboardDao dashboardDao;
    private SchemaManageDao schemaManageDao;
    private IThemeDao iThemeDao;
    private ISubjectDao iSubjectDao;
    private SchemaDomain schemaDomain;
    private PublishDsbRefSubjectModelDao publishDsbRefSubjectModelDao;
    private PublishDsbRefSubjectFileDao publishDsbRefSubjectFileDao;
    private PublishDsbRefBillFileDao PublishDsbRefBillFileDao;
    private PubDsbRefExtractDataExceptionLogDao pubDsbRefExtractDataExceptionLogDao;
    /**
     * One handler per reference type, filled on demand by getRefHandler; never read directly
     * elsewhere.
     */
    private Map<RefTypeEnum, IRefHandler> refHandlerMap;
    private MapManageDao mapManageDao;

    /**
     * Builds no DAOs here; each one is created on first use by its getter.
     */
    public DashboardPublishSourceDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        super(userContext, dbExecutor, tx);
    }

    /**
     * Lazy getter: the DAO is built once over the inherited dbExecutor and then returned on every
     * call; the other DAO getters below follow the same pattern.
     */
    private DashboardPublishDao getDashboardPublishDao() {
        if (dashboardPublishDao == null) {
            dashboardPublishDao = new DashboardPublishDao(dbExecutor);
        }
        return dashboardPublishDao;
    }

    /**
     * Unlike the plain DAOs, this domain object is given the user context and the transaction as
     * well as the executor, so its work shares them with this object.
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

    private DashboardDao getDashboardDao() {
        if (dashboardDao == null) {
            dashboardDao = new DashboardDao(dbExecutor);
        }
        return dashboardDao;
    }

    private SchemaManageDao getSchemaManageDao() {
        if (schemaManageDao == null) {
            schemaManageDao = new SchemaManageDao(dbExecutor);
        }
        return schemaManageDao;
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

    /**
     * Looks up the cached handler for refType and asks RefHandlerFactory for one only on a miss,
     * so loops over many references of one type reuse a single handler. If the factory returns
     * null, the null is stored, the next get still misses, and the factory is called again.
     */
    private IRefHandler getRefHandler(RefTypeEnum refType) {
        if (refHandlerMap == null) {
           refHandlerMap = new HashMap<RefTypeEnum, IRefHandler>();
        }
        IRefHandler refHandler = refHandlerMap.get(refType);
        if (refHandler == null) {
            refHandler = RefHandlerFactory.createHandler(refType, dbExecutor, userContext, tx);
            refHandlerMap.put(refType, refHandler);
        }
        return refHandler;
    }
 
    private PublishDsbRefSubjectModelDao getPublishDsbRefSubjectModelDao() {
        if (publishDsbRefSubjectModelDao == null) {
            publishDsbRefSubjectModelDao = new PublishDsbRefSubjectModelDao(dbExecutor);
        }
        return publishDsbRefSubjectModelDao;
    }
 
    private PublishDsbRefSubjectFileDao getPublishDsbRefSubjectFileDao() {
        if (publishDsbRefSubjectFileDao == null) {
            publishDsbRefSubjectFileDao = new PublishDsbRefSubjectFileDao(dbExecutor);
        }
        return publishDsbRefSubjectFileDao;
    }
 
    private PublishDsbRefBillFileDao getPublishDsbRefBillFileDao() {
        if (PublishDsbRefBillFileDao == null) {
            PublishDsbRefBillFileDao = new PublishDsbRefBillFileDao(dbExecutor);
        }
        return PublishDsbRefBillFileDao;
    }
 
    private PubDsbRefExtractDataExceptionLogDao getPubDsbRefExtractDataExceptionLogDao() {
        if (pubDsbRefExtractDataExceptionLogDao == null) {
            pubDsbRefExtractDataExceptionLogDao = new PubDsbRefExtractDataExceptionLogDao(dbExecutor);
        }
        return pubDsbRefExtractDataExceptionLogDao;
    }

    /**
     * Protected, unlike the other getters, and builds the DAO with a no-argument constructor
     * followed by setDBExecutor.
     */
    protected MapManageDao getMapManageDao() {
        if (mapManageDao == null) {
            mapManageDao = new MapManageDao();
            mapManageDao.setDBExecutor(dbExecutor);
        }
        return mapManageDao;
    }

    /**
     * Decodes the JSON into a DashboardModel and wraps it; neither a dashboard stream nor
     * reference contents are set, so a later savePublish loads the stored stream for the dashboard
     * id instead.
     */
    @Override
    public AbstractPublishSourceModel parsePublishSourceModel(String modelJsonString) {
        DashboardModel dsbModel = ModelJsonDecoder.decode(modelJsonString);
        PublishDashboardModel importDashboardSource = new PublishDashboardModel();
        importDashboardSource.setDsbModel(dsbModel);
        return importDashboardSource;
    }

    /**
     * Order matters: the source row is checked before anything is written, then content and
     * references are saved, then data files. Only the first element of the source model list is
     * used and it must be a PublishDashboardModel. A timing push takes data through the prepared
     * tags for the push tag; any other publish uses the publish info's executing tag map. SQL and
     * model persistence failures surface as PublishException, and the same publishInfo object is
     * returned.
     */
    public PublishPO savePublish(String tag, String bizTag, PublishPO publishInfo,
            List<AbstractPublishSourceModel> abstractPublishSourceModelList, List<IFile> savedQingFiles)
            throws PublishException, AbstractIntegratedException {
        try {
            // Throws PublishSourceDsbNotExistException when no theme row exists for bizTag, before
            // any row or file is written.
            checkSourceIsExist(bizTag);
            PublishDashboardModel publishDashboardModel = (PublishDashboardModel) abstractPublishSourceModelList.get(0);
            String publishId = publishInfo.getId();
            savePublish(publishId, publishDashboardModel, publishInfo.getTagId());
            if (publishInfo.isTimingPush()) {
                saveDataSource(tag, publishInfo, publishDashboardModel.getDsbModel(), savedQingFiles);
            } else {
                savePersistentFileAndData(publishInfo, publishDashboardModel.getDsbModel(), savedQingFiles);
            }
            return publishInfo;
        } catch (SQLException e) {
            throw new PublishException(e);
        } catch (ModelPersistenceException e) {
            throw new PublishException(e);
        }
    }

    /**
     * dsbId is the dashboard the publish comes from; it is used only to load the stored dashboard
     * stream when the model carries none. Each reference returned by pickReferences gets its model
     * book from allRefContents by uid; the book is null when that map is null, empty or lacks the
     * uid. Only handlers implementing IPublishable save a reference, so other types are skipped
     * silently.
     */
    private void savePublish(String publishId, PublishDashboardModel publishDashboardModel, String dsbId)
            throws PublishException, AbstractIntegratedException {
        try {
            DashboardModel dsbModel = publishDashboardModel.getDsbModel();
            Map<String, ModelBook> allRefContents = publishDashboardModel.getAllRefContents();

            InputStream dbStream = publishDashboardModel.getDashboardStream();
            if (dbStream == null)
                dbStream = getDashboardDao().loadDashboardStream(dsbId);

            try {
                getDashboardPublishDao().saveDsbModelContent(publishId, dsbModel, dbStream);
            } catch (EncryptedLicenseCheckException e) {
                throw new PublishEncryptedLicenseException(e.getMessage(), e.getErrorCode());
            }

            List<ReferenceMap> refItems = new ArrayList<ReferenceMap>();
            refItems = dsbModel.pickReferences();

            for (int i = 0; i < refItems.size(); i++) {
                ReferenceMap refItem = refItems.get(i);
                ModelBook modelBook = null;
                if (allRefContents != null && allRefContents.size() > 0) {
                    modelBook = allRefContents.get(refItem.getUid());
                }
                // RefTypeEnum.valueOf throws IllegalArgumentException for a type name that is not
                // an enum constant, which stops the loop after the earlier references have already
                // been saved.
                IRefHandler refHandler = getRefHandler(RefTypeEnum.valueOf(refItem.getRefType()));
                if (refHandler instanceof IPublishable) {
                    ((IPublishable) refHandler).savePublishReference(dsbId, publishId, refItem, modelBook);
                }
            }
        } catch (PersistentModelParseException e) {
            // Two distinct PersistentModelParseException classes are caught here, this one and the
            // dashboard-package one below; both become PublishException.
            throw new PublishException(e);
        } catch (PersistentModelTooModernException e) {
            throw new PublishException(e);
        } catch (SQLException e) {
            throw new PublishException(e);
        } catch (com.dornemex.abi.dashboard.exception.PersistentModelParseException e) {
            throw new PublishException(e);
        }
    }

    /**
     * Timing-push path; nothing happens unless the publish carries data. Only handlers
     * implementing IPrepareDataable can map the push tag and the reference target to a cache tag,
     * and a null tag means no data was prepared for that reference, so it is skipped. One
     * distinctDiskFiles map spans all references, so a file shared by several references is copied
     * once.
     */
    private void saveDataSource(String tag, PublishPO publishInfo, DashboardModel dsbModel, List<IFile> savedQingFiles)
            throws AbstractIntegratedException, SQLException, PublishException, ModelPersistenceException {
        if (publishInfo.isCarryData()) {
            Map<String, String> distinctDiskFiles = new HashMap<String, String>();
            for (ReferenceMap referenceMap : dsbModel.pickReferences()) {
                String refType = referenceMap.getRefType();
                RefTypeEnum refTypeEnum = RefTypeEnum.valueOf(refType);
                IRefHandler refHandler = getRefHandler(refTypeEnum);
                if (refHandler instanceof IPrepareDataable) {
                    String refTag = ((IPrepareDataable) refHandler).getPrepareDataTag(tag, referenceMap.getRefToId());
                    if (refTag != null)
                        saveDsbRefDataSource(refTag, referenceMap, publishInfo, savedQingFiles, distinctDiskFiles);
                }
            }
        }
    }

    /**
     * Normal publish path; the cache tag for each reference is looked up by reference uid in the
     * executing tag map. For example, with the map {"u1": "t9"} and references u1 and u2 that both
     * have a target id, only u1 is saved, with tag t9; references without a target id are skipped
     * too.
     */
    private void savePersistentFileAndData(PublishPO publishInfo, DashboardModel dsbModel, List<IFile> savedQingFiles)
            throws AbstractIntegratedException, SQLException, PublishException, ModelPersistenceException {
        if (publishInfo.isCarryData()) {
            Map<String, String> executingTagMap = publishInfo.getExecutingTagMap();
            Map<String, String> distinctDiskFiles = new HashMap<String, String>();
            for (ReferenceMap referenceMap : dsbModel.pickReferences()) {
                String tag = executingTagMap.get(referenceMap.getUid());
                if (tag != null && referenceMap.getRefToId() != null)
                    saveDsbRefDataSource(tag, referenceMap, publishInfo, savedQingFiles, distinctDiskFiles);
            }
        }
    }

    /**
     * Finds the data source cached in the user session under the key derived from tag and
     * dispatches on its class. Theme and report sources go to the multi-file path, single-file
     * sources to the bill-file path, and any other class fails the publish. When no source is
     * cached, a cached extraction error under the same tag is recorded as a log row so the publish
     * goes on; if neither is cached, the publish fails.
     */
    private void saveDsbRefDataSource(String tag, ReferenceMap referenceMap, PublishPO publishInfo,
            List<IFile> savedQingFiles, Map<String, String> distinctDiskFiles) throws PublishException,
            AbstractIntegratedException, SQLException, ModelPersistenceException {
        String uid = referenceMap.getUid();
        String publishId = publishInfo.getId();
        IUserSession qingSession = SessionUtil.getUserSessionImpl();
        AbstractDataSource dataSource = qingSession.getCache(AbstractDataSource.getCacheKey(tag),
                AbstractDataSource.class);
        if (dataSource != null) {
            // Theme and report sources share one path, which treats the source as a
            // MultiFileDataSource.
            if (dataSource instanceof ThemeDataSource || dataSource instanceof ReportDataSource) {
                saveSubjectOrReportDataSource(dataSource, referenceMap.getRefToId(), uid, publishInfo, savedQingFiles,
                        distinctDiskFiles);
            } else if (dataSource instanceof SingleFileDataSource) {
                saveSingleFileDataSource(dataSource, uid, publishInfo, savedQingFiles, distinctDiskFiles);
            } else {
                throw new PublishException("dataSource instanceof error,publishId:" + publishId + ",uid:" + uid);
            }
        } else {
            // An extraction that failed earlier leaves an ExceptionLogCache instead of a data
            // source; its code, message and stack trace are copied into a row keyed by publish id
            // and reference uid.
            ExceptionLogCache exceptionLogCache = qingSession.getCache(
                    ExceptionLogCache.getCacheKey(tag), ExceptionLogCache.class);
            if (exceptionLogCache == null) {
                throw new PublishException("not find dataSource, publishId:" + publishId + ", uid:" + uid + ", tag:"
                        + tag);
            }

            PubDsbRefExtractDataExceptionLog exceptionLog = new PubDsbRefExtractDataExceptionLog();
            exceptionLog.setPublishId(publishId);
            exceptionLog.setRefUid(uid);
            exceptionLog.setErrorCode(exceptionLogCache.getErrorCode());
            exceptionLog.setErrorMessage(exceptionLogCache.getErrorMessage());
            exceptionLog.setErrorStackTrace(exceptionLogCache.getErrorStackTrace());
            getPubDsbRefExtractDataExceptionLogDao().insert(exceptionLog);
        }
    }

    /**
     * For each entity in the data source's file map, the file is copied into persistent storage at
     * most once per publish call and a subject-file row is inserted for this reference uid. Then
     * the Box model and the subject model stream are stored for the same publish id and uid.
     */
    private void saveSubjectOrReportDataSource(AbstractDataSource dataSource, String refToID, String uid,
            PublishPO publishInfo, List<IFile> savedQingFile, Map<String, String> distinctDiskFiles)
            throws PublishException, AbstractIntegratedException, SQLException, ModelPersistenceException {
        String publishId = publishInfo.getId();
        MultiFileDataSource multiFileDataSource = (MultiFileDataSource) dataSource;
        Map<String, String> dataFiles = multiFileDataSource.getDataFiles();
        //保存主题或报表的数据源文件
        for (Map.Entry<String, String> entry : dataFiles.entrySet()) {
            String fileName = null;
            // The entry value is both the de-duplication key and the source path, since
            // dataFiles.get(entry.getKey()) below returns this same value.
            String fileKey = entry.getValue();
            // Duplicate files are copied once but still get a row each. For example, if references
            // A and B both list file key k1, A copies it and records k1 -> n1, then B inserts its
            // row with n1 and copies nothing.
            if (distinctDiskFiles.containsKey(fileKey)) {
                fileName = distinctDiskFiles.get(fileKey);
            } else {
                String filePath = dataFiles.get(entry.getKey());
                // The source is looked up in temporary storage first; if it is not there, the
                // persistent data-modeling location is used, or the embedded-publish location for
                // a report source. That fallback is not checked for existence, so a missing file
                // surfaces through the copy as a PublishException.
                IFileVisitor qingFileVisitor = FileFactory.newFileVisitor(TempFileType.TEMP_QS, filePath);
                if (!qingFileVisitor.exists()) {
                    qingFileVisitor = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_QS, filePath);
                    if (dataSource instanceof ReportDataSource)
                        qingFileVisitor = FileFactory.newFileVisitor(PersistentFileType.EMBEDDED_PUB_QS, filePath);
                }
                FileResourceInfo resourceInfo = new FileResourceInfo();
                resourceInfo.setDisplayName(entry.getKey());
                resourceInfo.setFromId(publishId);
                resourceInfo.setSpaceId(publishInfo.getSpaceId());
                // The resource is tagged TIMINGPUSH for a timing push and PUBLISHED otherwise,
                // with the publish id as its owner and the publish's space id.
                if (publishInfo.isTimingPush())
                    resourceInfo.setFromType(ResourceFromType.TIMINGPUSH);
                else
                    resourceInfo.setFromType(ResourceFromType.PUBLISHED);
                // The destination type must match the type deletePersistentFileAndData uses for
                // the same row kind. Subject-file rows are deleted as EMBEDDED_PUB_QS when such a
                // file exists there, otherwise as DATAMODELING_QS.
                IFile qingFile = FileFactory.newPersistentFile(userContext, resourceInfo,
                        PersistentFileType.DATAMODELING_QS);
                if (dataSource instanceof ReportDataSource) {
                    qingFile = FileFactory.newPersistentFile(userContext, resourceInfo,
                            PersistentFileType.EMBEDDED_PUB_QS);
                }
                try {
                    // The new file is added to savedQingFiles only after the copy succeeds, so
                    // that list holds every persistent file written during the call.
                    FileFactory.copy(qingFileVisitor, qingFile, true);
                } catch (IOException e) {
                    throw new PublishException(e);
                }
                savedQingFile.add(qingFile);
                // The generated persistent name, not the source path, is what the row stores and
                // what deletePersistentFileAndData later deletes by.
                fileName = qingFile.getName();
                distinctDiskFiles.put(fileKey, fileName);
            }

            PublishSubjectFilePO publishSubjectFilePO = new PublishSubjectFilePO();
            publishSubjectFilePO.setFilePath(fileName);
            publishSubjectFilePO.setPublishId(publishId);
            publishSubjectFilePO.setEntityName(entry.getKey());
            // Every row from one data source gets the same extraction time, taken from the
            // source's millisecond value.
            publishSubjectFilePO.setExtractDataTime(new Date(multiFileDataSource.getExtractDataTime()));
            // 插数据库
            getPublishDsbRefSubjectFileDao().insert(publishSubjectFilePO, uid);
        }

        //保存主题Box模型和主题模型
        Box box = multiFileDataSource.getBoxModel();
        // A target that is itself a publish id is resolved to the tag id of that earlier publish,
        // so the subject model is loaded from the original theme; if that publish info is gone,
        // refToID is used as it is.
        String themeID = refToID;
        if (PublishUtil.isPublish(refToID)) {
            PublishPO oldInfo = getPublishInfoDao().getPublishInfoByInfoId(refToID);
            if (oldInfo != null)
                themeID = oldInfo.getTagId();
        }
        InputStream dbStream = getSubjectDao().loadSubjectModelStreamByThemeID(themeID);

        try {
            // As in savePublish, a license failure is rethrown as PublishEncryptedLicenseException
            // with its message and code.
            getPublishDsbRefSubjectModelDao().insert(publishId, uid, box, dbStream);
        } catch (EncryptedLicenseCheckException e) {
            throw new PublishEncryptedLicenseException(e.getMessage(), e.getErrorCode());
        }
    }

    /**
     * The cached file name is the de-duplication key, so one bill file shared by several
     * references is copied once and referenced by one row per reference. The source comes from
     * temporary storage, else from the embedded-publish location; the destination is always
     * embedded-publish, the same type deletePersistentFileAndData uses for bill-file rows. The
     * persistent file is named for display after the publish, not the reference.
     */
    private void saveSingleFileDataSource(AbstractDataSource dataSource, String uid, PublishPO publishInfo,
            List<IFile> savedQingFiles, Map<String, String> distinctDiskFiles) throws AbstractIntegratedException,
            SQLException, PublishException {

        String publishId = publishInfo.getId();
        SingleFileDataSource singleFileDataSource = (SingleFileDataSource) dataSource;
        String fileName = null;
        String qsFileName = singleFileDataSource.getFileName();
        String fileKey = qsFileName;
        if (distinctDiskFiles.containsKey(fileKey)) {
            fileName = distinctDiskFiles.get(fileKey);
        } else {
            IFileVisitor qingFileVisitor = FileFactory.newFileVisitor(TempFileType.TEMP_QS, qsFileName);
            if (!qingFileVisitor.exists()) {
                qingFileVisitor = FileFactory.newFileVisitor(PersistentFileType.EMBEDDED_PUB_QS, qsFileName);
            }
            FileResourceInfo resourceInfo = new FileResourceInfo();
            resourceInfo.setDisplayName(publishInfo.getName());
            resourceInfo.setFromId(publishId);
            resourceInfo.setSpaceId(publishInfo.getSpaceId());
            if (publishInfo.isTimingPush())
                resourceInfo.setFromType(ResourceFromType.TIMINGPUSH);
            else
                resourceInfo.setFromType(ResourceFromType.PUBLISHED);
            IFile qingFile = FileFactory.newPersistentFile(userContext, resourceInfo,
                    PersistentFileType.EMBEDDED_PUB_QS);
            try {
                FileFactory.copy(qingFileVisitor, qingFile, true);
            } catch (IOException e) {
                throw new PublishException(e);
            }
            savedQingFiles.add(qingFile);
            fileName = qingFile.getName();
            distinctDiskFiles.put(fileKey, fileName);
        }
        //插库
        PublishDsbRefBillFile fileModel = new PublishDsbRefBillFile();
        fileModel.setPublishId(publishId);
        fileModel.setRefUid(uid);
        fileModel.setQsFileName(fileName);
        fileModel.setExtractDataTime(new Date(singleFileDataSource.getExtractDataTime()));
        getPublishDsbRefBillFileDao().insertBillFile(fileModel);
    }

    /**
     * Outer references are removed for every stored reference row before those rows go, then every
     * handler implementing IPublishable deletes its content for this publish id. The loop covers
     * all RefTypeEnum values, not only those the publish uses, so a handler may be created for a
     * type that never appears. Data files and rows are removed last, only when the publish info
     * carries data.
     */
    public void deletePublishInfo(PublishPO publishInfo) throws AbstractIntegratedException, PublishException {
        try {
            String publishId = publishInfo.getId();
            List<ReferenceMap> refList = getDashboardPublishDao().getRefList(publishId);
            for (ReferenceMap refItem : refList) {
                // Both the per-user and the general outer references hang off the reference row's
                // "id", so they are deleted while that id is still at hand from the list.
                getDashboardPublishDao().deleteOuterRefOfUser(refItem.get("id"));
                getDashboardPublishDao().deleteOuterRef(refItem.get("id"));
            }

            getDashboardPublishDao().deletePublishedByPublishId(publishId);
            RefTypeEnum[] refTypes = RefTypeEnum.values();
            for (RefTypeEnum refType : refTypes) {
                IRefHandler refHandler = getRefHandler(refType);
                if (refHandler instanceof IPublishable) {
                    ((IPublishable) refHandler).deletePublishContent(publishId);
                }
            }
            deletePersistentFileAndData(publishInfo.isCarryData(), publishInfo.getId());
        } catch (SQLException e) {
            throw new PublishException(e);
        }
    }

    /**
     * Does nothing unless isCarryDataOld is true, so a publish saved without data never has files
     * looked up. Files are deleted before their rows, because the rows are the only record of the
     * persistent names; blank names are skipped.
     */
    private void deletePersistentFileAndData(boolean isCarryDataOld, String publishId)
            throws AbstractIntegratedException, SQLException {
        if (isCarryDataOld) {
            List<PublishSubjectFilePO> publishSubjectFilePOs = getPublishDsbRefSubjectFileDao()
                    .loadPublishSubjectFileByPublishId(publishId);
            for (int i = 0; i < publishSubjectFilePOs.size(); i++) {
                PublishSubjectFilePO publishSubjectFilePO = publishSubjectFilePOs.get(i);
                String qsFileName = publishSubjectFilePO.getFilePath();
                if (StringUtils.isNotBlank(qsFileName)) {
                    IFileUpdater fileUpdater = FileFactory.newFileUpdater(userContext,
                            PersistentFileType.DATAMODELING_QS, qsFileName);
                    // A subject-file row may point at either persistent type, as
                    // saveSubjectOrReportDataSource writes report files as embedded-publish and
                    // theme files as data-modeling; the embedded-publish copy is chosen when it
                    // exists.
                    if (FileFactory.newFileVisitor(PersistentFileType.EMBEDDED_PUB_QS, qsFileName).exists())
                        fileUpdater = FileFactory.newFileUpdater(userContext,
                                PersistentFileType.EMBEDDED_PUB_QS, qsFileName);
                    fileUpdater.deleteIgnoreUserId();
                }
            }
            List<PublishDsbRefBillFile> publishDsbRefBillFiles = getPublishDsbRefBillFileDao().loadBillFileByPublishId(
                    publishId);
            for (int i = 0; i < publishDsbRefBillFiles.size(); i++) {
                PublishDsbRefBillFile publishDsbRefBillFile = publishDsbRefBillFiles.get(i);
                String qsFileName = publishDsbRefBillFile.getQsFileName();
                if (StringUtils.isNotBlank(qsFileName)) {
                    IFileUpdater fileUpdater = FileFactory.newFileUpdater(userContext,
                            PersistentFileType.EMBEDDED_PUB_QS, qsFileName);
                    fileUpdater.deleteIgnoreUserId();
                }
            }

            // The three row sets for this publish id are removed only after all of their files
            // have been deleted.
            getPublishDsbRefSubjectModelDao().deleteByPublishId(publishId);
            getPublishDsbRefSubjectFileDao().deleteByPublishId(publishId);
            getPublishDsbRefBillFileDao().deleteByPublishId(publishId);
        }
    }

    /**
     * Only update types 4 and 6 do anything; every other value returns without change. Those two
     * delete the publish through deletePublish and save content and references again under the
     * same publish id, using the old info's tag id as the dashboard id. Data files are not saved
     * again on this path.
     */
    public void updatePublish(int updateType, PublishPO publishInfoNew, PublishPO publishInfoOld,
            List<AbstractPublishSourceModel> abstractPublishSourceModelList) throws AbstractIntegratedException,
            PublishException {

        AbstractPublishSourceModel abstractPublishSourceModel = abstractPublishSourceModelList.get(0);
        PublishDashboardModel dsbModel = (PublishDashboardModel) abstractPublishSourceModel;
        switch (updateType) {
        case 4:
        case 6:
            String publishId = publishInfoNew.getId();
            deletePublish(publishInfoNew);
            savePublish(publishId, dsbModel, publishInfoOld.getTagId());
            break;
        default:
            break;
        }
    }

    /**
     * Rewrites the published copy in place under the same publish id. Old references are compared
     * with the new ones by uid: those gone from the new model lose their rows, outer references,
     * schema and per-user content, while the rest are updated and new ones inserted. For example,
     * old u1 and u2 with new u2 and u3 delete u1, update u2 and insert u3. Data files are then
     * replaced and the publish info updated.
     */
    @SuppressWarnings("deprecation")
    public void overwritePublish(String tag, PublishPO publishInfoNew, PublishPO publishInfoOld,
            List<AbstractPublishSourceModel> abstractPublishSourceModelList, List<IFile> savedQingFiles)
            throws AbstractIntegratedException, PublishException {
        try {
            String publishId = publishInfoNew.getId();
            String dsbId = publishInfoNew.getTagId(); // 仪表盘id
            getDashboardPublishDao().overwriteDeletePublishedContentByPublishId(publishId);
            // The old references come from the reference rows stored for this publish id.
            List<ReferenceMap> oldRefItems = getDashboardPublishDao().getRefList(publishId);
            DashboardModel dsbModel = ((PublishDashboardModel) abstractPublishSourceModelList.get(0)).getDsbModel();
            List<ReferenceMap> newRefItems = dsbModel.pickReferences();
            for (int i = 0; i < oldRefItems.size(); i++) {
                ReferenceMap oldRefItem = oldRefItems.get(i);
                String oldRefUid = oldRefItem.getUid();
                boolean isNeedDelete = true;
                for (int j = 0; j < newRefItems.size(); j++) {
                    ReferenceMap newRefItem = newRefItems.get(j);
                    String newRefUid = newRefItem.getUid();
                    if (oldRefUid.equals(newRefUid)) {
                        isNeedDelete = false;
                        break;
                    }
                }
                // 删除旧的应用关系
                if (isNeedDelete) {
                    // The schema deleted by biz tag is keyed by the reference row id, the same id
                    // the outer references hang off.
                    String refId = oldRefItem.get("id");
                    getDashboardPublishDao().deleteRefById(refId);
                    getDashboardPublishDao().deleteOuterRef(refId);
                    getSchemaManageDao().deleteSchemaByBizTag(refId);
                    getDashboardPublishDao().deleteRefContentUser(userContext.getUserId(), publishId, oldRefUid);
                }
            }
            // The old info's carryData decides whether previous files are removed and the new
            // info's decides, at the end, whether new ones are saved, so turning data off drops
            // the files and turning it on adds them.
            deletePersistentFileAndData(publishInfoOld.isCarryData(), publishInfoNew.getId());
            // The stream is read from the same first source model whose dashboard model was picked
            // above.
            InputStream dsbStream = ((PublishDashboardModel) abstractPublishSourceModelList.get(0))
                    .getDashboardStream();
            // The stored dashboard stream is loaded by dsbId only when the model carries none
            // and dsbId is not itself a publish id.
            if (dsbStream == null && !PublishUtil.isPublish(dsbId)) {
                dsbStream = getDashboardDao().loadDashboardStream(dsbId);
            }
            getDashboardPublishDao().saveDsbModelContent(publishId, dsbModel, dsbStream);

            for (int i = 0; i < newRefItems.size(); i++) {
                ReferenceMap refItem = newRefItems.get(i);
                String refUid = refItem.getUid();
                List<OutsideReference> outsideRefList = new ArrayList<OutsideReference>();
                ModelBook modelBook = null;

                // Captured before saveRefInfo or updateRef can change the reference's "id" entry;
                // it still names the source dashboard's reference row and is used below to find
                // that row's outer references.
                String oldFId = refItem.get("id");

                boolean isExistRefInfo = getDashboardPublishDao().isExistRefInfo(refUid, publishId);
                String fId = null;
                // A new reference is inserted and its row key is read back from the reference's
                // "id" entry. An existing one is updated; its outer references are loaded before
                // being deleted so they can be saved again under the same key unless a newer
                // source replaces them.
                if (!isExistRefInfo) {
                    getDashboardPublishDao().saveRefInfo(refItem, publishId);
                    fId = refItem.get("id");
                } else {
                    refItem.put("publishId", publishId);
                    getDashboardPublishDao().updateRef(refItem);
                    fId = getDashboardPublishDao().getRefPK(publishId, refUid);
                    outsideRefList = getDashboardPublishDao().loadSchemaRef(fId);
                    getDashboardPublishDao().deleteOuterRef(fId);
                }

                // Picture references keep only their reference row; no content or outer references
                // are saved for them.
                if (RefTypeEnum.valueOf(refItem.getRefType()) != RefTypeEnum.picture) {

                    // Content is taken, in order, from the model-book cache for the reference's
                    // file key, then from an uploaded temporary file, then from the schema stored
                    // for the source dashboard. The first two take their outer references from the
                    // reference itself. The last keeps those loaded during the update and, when
                    // none were loaded, loads them from the source dashboard's reference, looking
                    // its row up by dashboard id and uid if no old id is known.
                    DashboardModelBookCache dashboardCache = new DashboardModelBookCache(refItem.getFileKey());
                    if (dashboardCache.exists()) {
                        modelBook = dashboardCache.toModelBook();
                        outsideRefList = DashboardModelUtil.getOuterRefList(refItem);
                    } else if (FileFactory.newFileVisitor(TempFileType.UPLOAD, refItem.getFileKey()).exists()) {
                        modelBook = DashboardModelUtil.getFileModelBook(refItem.getFileKey());
                        outsideRefList = DashboardModelUtil.getOuterRefList(refItem);
                    } else {
                        byte[] schemaContent = getDashboardDao().loadShemaContent(refItem.getUid(), dsbId);
                        if (outsideRefList.size() == 0) {
                            if (oldFId == null) {
                                oldFId = getDashboardDao().loadRef(dsbId, refItem.getUid()).get("id");
                            }
                            outsideRefList = getDashboardDao().loadSchemaRef(oldFId);
                        }
                        if (schemaContent != null) {
                            modelBook = DashboardModelUtil.byteToSchemaModel(schemaContent);
                        }
                    }

                    // Outer references are always saved under the publish's reference key, even
                    // when no model book was found; content is saved only when one was.
                    savePublishOuterRef(outsideRefList, fId);
                    if (modelBook != null) {
                        getDashboardPublishDao().saveRefContent(publishId, refItem.getUid(), modelBook);
                    }
                }
            }
            // Data is saved after all reference rows exist, following the new info's carryData and
            // timing-push settings.
            savePersistentFileAndData(publishInfoNew, dsbModel, savedQingFiles);
            // The publish info is updated only after all content, references and data have been
            // rewritten.
            getPublishInfoDao().updatePublishInfo(10, publishInfoNew);
        } catch (PersistentModelParseException e) {
            throw new PublishException(e);
        } catch (PersistentModelTooModernException e) {
            throw new PublishException(e);
        } catch (SQLException e) {
            throw new PublishException(e);
        } catch (com.dornemex.abi.dashboard.exception.PersistentModelParseException e) {
            throw new PublishException(e);
        } catch (EncryptedLicenseCheckException e) {
            throw new PublishEncryptedLicenseException(e.getMessage(), e.getErrorCode());
        } catch (ModelPersistenceException e) {
            throw new PublishException(e);
        }
    }

    @Override
    public void queryPublishInfo(List<PublishVO> publishVOList, boolean forDetail) throws PublishException {
    }

    /**
     * Each outside reference is copied into a fresh ReferenceMap with only its full path, target
     * id, type and uid, then saved as a reference row under fId; an empty list writes nothing.
     */
    public void savePublishOuterRef(List<OutsideReference> outsideRefList, String fId)
            throws AbstractIntegratedException, SQLException {
        for (int i = 0; i < outsideRefList.size(); i++) {
            OutsideReference outsideRef = outsideRefList.get(i);
            ReferenceMap newRefMap = new ReferenceMap();
            newRefMap.setRefToFullPath(outsideRef.getRefToFullPath());
            newRefMap.setRefToId(outsideRef.getRefToId());
            newRefMap.setRefType(outsideRef.getRefType());
            newRefMap.setUid(outsideRef.getUid());
            getDashboardPublishDao().saveRefInfo(newRefMap, fId);
        }
    }

    /**
     * Writes three kinds of zip entry: the reference list as XML, the dashboard model as XML when
     * stored content exists, then each reference's content through its handler. Each putNextEntry
     * on a ZipOutputStream closes the entry before it, so entries follow one another without
     * explicit closes.
     */
    public void doExport(ZipOutputStream zos, String publishId, String publishPrefixPath,
            IDashboardExportFilePathGetter dashboardExportFilePathGetter) throws AbstractIntegratedException,
            ThemeManagementException {
        try {
            List<ReferenceMap> refItems = getDashboardPublishDao().getRefList(publishId);
            // The maps carry resolved full paths and JSON-encoded outer references, so an import
            // can resolve targets by path.
            List<Map<String, String>> refListMap = createRefMap(refItems);

            ExportDsbRefProperty exportDsbRefProperty = new ExportDsbRefProperty();
            exportDsbRefProperty.setReference(refListMap);
            IXmlElement dsbPropertyElement = exportDsbRefProperty.toXml();
            zos.putNextEntry(new ZipEntry(dashboardExportFilePathGetter.getDsbRefInfoPath(publishPrefixPath)));
            XmlUtil.save(dsbPropertyElement, zos);

            // 2. export dashboard model
            InputStream dashboardModelContent = getDashboardPublishDao().loadDsbModelContentStream(publishId);
            if (dashboardModelContent != null) {
                DashboardModel dashboardModel = DashboardSerializationUtil.toModel(dashboardModelContent);
                // The exported model has its references fixed against the same stored reference
                // rows the exported list was built from.
                dashboardModel.fixReferences(refItems);
                IXmlElement dsbModelElement = dashboardModel.toXml();
                zos.putNextEntry(new ZipEntry(dashboardExportFilePathGetter.getDsbModelPath(publishPrefixPath)));
                XmlUtil.save(dsbModelElement, zos);
            }
            // 3. export refs
            for (int i = 0; i < refListMap.size(); i++) {
                ReferenceMap refMap = new ReferenceMap();
                refMap.putAll(refListMap.get(i));
                ReferenceMap ref = new ReferenceMap();
                ref.setUid(refMap.get("uid"));
                ref.setRefType(refMap.get(REFTYPE));
                // Each reference gets its own folder under the publish prefix named by a random
                // UUID, so folder names differ from one export to the next.
                String uuid = UUID.randomUUID().toString();
                String prefixPath = publishPrefixPath + File.separator + uuid;
                RefTypeEnum refType = RefTypeEnum.valueOf(refMap.get(REFTYPE));
                IRefHandler refHandler = getRefHandler(refType);
                // Only handlers implementing IExImportPublishable write content; other reference
                // types appear in the reference list but add no entries.
                if (refHandler instanceof IExImportPublishable) {
                    ((IExImportPublishable) refHandler).exportPublishedRefContent(publishId, prefixPath, refMap,
                            dashboardExportFilePathGetter, zos);
                }
            }
        } catch (SQLException e) {
            // Every SQL, I/O, image-library and parse failure surfaces as ExportThemeException.
            throw new ExportThemeException(e);
        } catch (IOException e) {
            throw new ExportThemeException(e);
        } catch (ImglibException e) {
            throw new ExportThemeException(e);
        } catch (com.dornemex.abi.dashboard.exception.PersistentModelParseException e) {
            throw new ExportThemeException(e);
        }

    }

    /**
     * Schema properties are first paired with their files, then every reference type named by the
     * import model or by the exported reference list is imported once through its handler. The
     * reference maps returned by all handlers are pooled and used to fix the references of the
     * dashboard model rebuilt from the imported bytes. The returned source carries both that model
     * and a stream over the original bytes.
     */
    public PublishDashboardModel getImportDashboardSource(String publishId,
            DashboardImportModel dashboardImportModel, DashboardPublishImportModel dashboardPublishImportModel,
            List<IFile> saveSuccessFiles) throws AbstractIntegratedException, ThemeManagementException {
        List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(10);
        Set<RefTypeEnum> refTypes = dashboardPublishImportModel.getImportRefTypes();
        ExportDsbRefProperty dsbRef = dashboardPublishImportModel.getDsbRefProperty();

        separateImportModel(dashboardPublishImportModel);
        // Types are copied into a new set so that adding types from the reference list leaves the
        // import model's own set unchanged, and the set keeps each type once.
        Set<RefTypeEnum> refTypesCopy = new HashSet<RefTypeEnum>(refTypes.size());
        for (RefTypeEnum refType : refTypes) {
            refTypesCopy.add(refType);
        }
        if (dsbRef != null) {
            List<Map<String, String>> ref = dsbRef.getReference();
            int c = ref.size();
            for (int i = 0; i < c; i++) {
                refTypesCopy.add(RefTypeEnum.valueOf(ref.get(i).get(REFTYPE)));
            }
        }
        for (RefTypeEnum refType : refTypesCopy) {
            IRefHandler refHandler = getRefHandler(refType);
            if (refHandler instanceof IExImportPublishable) {
                List<ReferenceMap> importResult = ((IExImportPublishable) refHandler).importPublishedRefContent(
                        publishId, dashboardImportModel, dashboardPublishImportModel, saveSuccessFiles);
                refItems.addAll(importResult);
            }
        }
        // add dashboard
        try {
            byte[] dsbModelBytes = dashboardPublishImportModel.getDsbContent();
            DashboardModel dashboardModel = DashboardSerializationUtil.toModel(BoxUtil
                    .parseByteToInputStream(dsbModelBytes));
            dashboardModel.fixReferences(refItems);

            PublishDashboardModel importDashboardSource = new PublishDashboardModel();
            importDashboardSource.setDsbModel(dashboardModel);
            // A fresh stream over the same bytes, separate from the one handed to toModel, is kept
            // as the dashboard stream for a later save.
            importDashboardSource.setDashboardStream(BoxUtil.parseByteToInputStream(dsbModelBytes));
            return importDashboardSource;
        } catch (com.dornemex.abi.dashboard.exception.PersistentModelParseException e) {
            throw new ImportThemeException(e);
        }
    }

    /**
     * Pairs the i-th schema property with the i-th schema file key by position, so both lists must
     * be in the same order and the key list at least as long as the property list. Nothing happens
     * when either list is null.
     */
    private void separateImportModel(DashboardPublishImportModel dashboardPublishImportModel) {
        // 将导入的schema属性与对应的schema文件桥接起来，交给各引用处理器处理
        RefTypeEnum typeWhenCollectProp = DsbWidgetSchemaPropertyCollector.refType;
        List<AbstractExportRefProperty> schemaPropertys = dashboardPublishImportModel
                .getContentProperties(typeWhenCollectProp);
        RefTypeEnum typeWhenCollectFile = DsbWidgetSchemaCollecor.refType;
        List<String> schemaFileKeys = dashboardPublishImportModel.getFileKeys(typeWhenCollectFile);

        if (schemaPropertys != null && schemaFileKeys != null) {
            for (int i = 0; i < schemaPropertys.size(); i++) {
                // Every property collected under the schema-property type is expected to be an
                // ExportDsbSchemaProperty, and its own ref type picks the handler.
                ExportDsbSchemaProperty dsbSchemaProperty = (ExportDsbSchemaProperty) schemaPropertys.get(i);
                RefTypeEnum refType = RefTypeEnum.valueOf(dsbSchemaProperty.getRefType());
                IRefHandler refHandler = getRefHandler(refType);
                String schemaFileKey = schemaFileKeys.get(i);
                if (refHandler instanceof IExImportPublishable) {
                    ((IExImportPublishable) refHandler).separateImportModel(dashboardPublishImportModel,
                            dsbSchemaProperty, schemaFileKey);
                }
            }
        }
    }

    /**
     * Builds one flat string map per reference holding its id, fileKey, uid, refType, refToId,
     * fullPath and outer references as JSON. fullPath is the path the handler's switch handler
     * gives for the target id when both are non-null; otherwise the stored path stays. For
     * example, stored path "a/b" with a switch result of null gives "a/b".
     */
    private List<Map<String, String>> createRefMap(List<ReferenceMap> referenceList) throws AbstractIntegratedException,
            SQLException, ImglibException {
        String userId = userContext.getUserId();

        List<Map<String, String>> listMap = new ArrayList<Map<String, String>>(referenceList.size());
        int c = referenceList.size();
        for (int j = 0; j < c; j++) {
            ReferenceMap ref = referenceList.get(j);
            Map<String, String> item = new HashMap<String, String>();

            String refType = ref.getRefType();
            String refToId = ref.getRefToId();

            String fId = ref.get("id");
            item.put("id", fId);
            item.put("fileKey", ref.getFileKey());
            item.put("uid", ref.getUid());
            item.put(REFTYPE, refType);
            item.put("refToId", ref.getRefToId());

            String fullPath = ref.getRefToFullPath();

            IRefHandler refHandler = getRefHandler(RefTypeEnum.valueOf(refType));
            ISwitchPathAndIdHandler switchPathAndIdHandler = refHandler.getSwitchPathAndIdHandler();
            if (switchPathAndIdHandler != null) {
                String path = switchPathAndIdHandler.switchRefIdToPath(refToId, userId);
                fullPath = path == null ? fullPath : path;
            }
            item.put("fullPath", fullPath);

            // Outer references are looked up by the reference row id, and blank paths are filled
            // in before encoding so the export carries a path for each.
            List<OutsideReference> outSideRefList = getDashboardPublishDao().loadSchemaRef(fId);
            setMapFullPath(outSideRefList);

            item.put("outSideRef", JsonUtil.encodeToString(ImportUtil.createRefMap(outSideRefList)));
            listMap.add(item);

        }

        return listMap;
    }

    /**
     * Outer references with a blank full path are treated as map references: the map is looked up
     * by target id and its path built as namespace/group/name. For example, a persisted namespace
     * "ns", group "g" and name "m" give "ns/g/m". The list entries are changed in place.
     */
    private void setMapFullPath(List<OutsideReference> outSideRefList) throws AbstractIntegratedException, SQLException {
        for (int j = 0; j < outSideRefList.size(); j++) {
            OutsideReference outSideRef = outSideRefList.get(j);

            if (StringUtils.isBlank(outSideRef.getRefToFullPath())) {
                String mapId = outSideRef.getRefToId();
                MapVO mapVO = getMapManageDao().getMapPath(mapId);
                String mapNameSpace = NameSpace.getNameSpace(mapVO.getNameSpace()).toPersistance();
                String mapPath = mapNameSpace + "/" + mapVO.getMapGroupName() + "/" + mapVO.getMapName();
                outSideRef.setRefToFullPath(mapPath);
            }
        }
    }

    /**
     * The publish source must exist as a theme row keyed by bizTag; otherwise
     * PublishSourceDsbNotExistException is thrown.
     */
    private void checkSourceIsExist(String bizTag) throws AbstractIntegratedException, SQLException,
            PublishSourceDsbNotExistException {
        ThemePO theme = getThemeDao().getThemeByID(bizTag);
        if (theme == null) {
            throw new PublishSourceDsbNotExistException();
        }
    }

    /**
     * Marks the schema type of the result map as a dashboard.
     */
    @Override
    public void addPublicSchemaInfo(Map<String, String> result) throws AbstractIntegratedException, SQLException {
        result.put("schemaType", "dashboard"); //$NON-NLS-1$
    }

    /**
     * Returns the theme name for bizTag, or null when no theme row exists; publishSourceType is
     * not used.
     */
    @Override
    public String getPublishSourceName(String bizTag, String publishSourceType) throws SQLException,
            AbstractIntegratedException {
        ThemePO themePO = getThemeDao().getThemeByID(bizTag);
        if (themePO != null) {
            return themePO.getThemeName();
        }
        return null;
    }

    /**
     * Same lookup as the name, returning the theme's group name, or null without a row.
     */
    @Override
    public String getPublishSourceGroupName(String bizTag, String publishSourceType) throws SQLException,
            AbstractIntegratedException {
        ThemePO themePO = getThemeDao().getThemeByID(bizTag);
        if (themePO != null) {
            return themePO.getThemeGroupName();
        }
        return null;
    }

    /**
     * Theme type "1" maps to dashboard and "0" to subject; any other type throws SQLException, and
     * a missing theme row returns null.
     */
    @Override
    public PublishSourceEnum confirmSourceTypeByPublishInfo(PublishPO publishInfo) throws AbstractIntegratedException,
            SQLException {
        String tagId = publishInfo.getTagId();
        ThemePO themePO = getThemeDao().getThemeByID(tagId);
        if (themePO != null) {
            if ("1".equals(themePO.getThemeType())) {
                return PublishSourceEnum.dashboard;
            } else if ("0".equals(themePO.getThemeType())) {
                return PublishSourceEnum.subject;
            } else {
                throw new SQLException("can't confirm SourceType");
            }
        }
        return null;
    }

    @Override
    public byte[] getAllSchemaAttrs(String bizTag, int source, String userId, boolean isEditPublishInfo) {
        return new byte[0];
    }

    @Override
    public byte[] setPublicPlanDefaultAttr(String bizTag, String modelJsonString, String userId) {
        return new byte[0];
    }

    @Override
    public byte[] getSchemaAttrByPublishId(String fid, String userId, int source) {
        return new byte[0];
    }

    @Override
    public boolean checkBeforeEditAndPublishInfo(PublishPO publishPO,
            List<AbstractPublishSourceModel> abstractPublishSourceModelList) throws SQLException, PublishException,
            AbstractIntegratedException {
        return false;
    }

    @Override
    public boolean checkBeforeMovingRight(PublishPO publishPO,
            List<AbstractPublishSourceModel> abstractPublishSourceModelList) throws AbstractIntegratedException,
            SQLException, PublishException {
        return false;
    }

    @Override
    public void checkPublishSourceExist(PublishPO publishPO) throws AbstractIntegratedException, SQLException,
            PublishException {
    }

    /**
     * The lock list holds a single key, the dashboard lock key derived from the publish id.
     */
    @Override
    protected List<String> getPublishInfoLockedKeys(PublishPO info) throws AbstractIntegratedException, SQLException {
        return Collections.singletonList(AbstractThemeManageDomain.getDashboardLockedKey(info.getId()));
    }

}
