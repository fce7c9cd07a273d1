/*
 * Handles dashboard references to a subject (theme). Its DAOs, runtime domain and path/id handler
 * are each built once, on first use, from the inherited executor, transaction and user context. It
 * also supplies prepare-data tags, contexts and handlers keyed by the referenced theme id. For
 * published carry-data it loads the stored box and data-file records for the publish id and
 * reference uid. It copies each data file into a session-cached temp file, then registers a
 * ThemeDataSource in the session cache. When no box was stored, it rethrows the extraction error
 * recorded at publish time instead.
 */
package com.dornemex.abi.dashboard.reference.impl;

import com.dornemex.abi.common.cache.LinkageContext;
import com.dornemex.abi.common.cache.ThemeDataSource;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.ISwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.session.IGlobalSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.reference.ISecondPublishable;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.model.ThemeGroupVO;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.preparedata.cache.ProgressModel;
import com.dornemex.abi.preparedata.exception.PrepareDataException;
import com.dornemex.abi.preparedata.exception.PrepareEncryptedLicenseCheckException;
import com.dornemex.abi.preparedata.exception.PublishedDsbRefCarryDataPrepareDataException;
import com.dornemex.abi.preparedata.exception.SubjectNotFoundPrepareDataException;
import com.dornemex.abi.preparedata.handler.AbstractPrepareDataHandler;
import com.dornemex.abi.preparedata.handler.subject.SubjectPrepareDataHandler;
import com.dornemex.abi.preparedata.preparedatacontext.IPrepareDataContext;
import com.dornemex.abi.preparedata.preparedatacontext.SubjectPrepareDataContext;
import com.dornemex.abi.preparedata.task.FromType;
import com.dornemex.abi.publish.dao.PublishDsbRefSubjectFileDao;
import com.dornemex.abi.publish.dao.PublishDsbRefSubjectModelDao;
import com.dornemex.abi.publish.model.PubDsbRefExtractDataExceptionLog;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PublishSubjectFilePO;
import com.dornemex.abi.subject.domain.SubjectRuntimeDomain;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据表引用
 */
class SubjectHandler extends QingRefHandler implements ISecondPublishable {
    /**
     * Suffix returned by getSchemaCacheSuffix for the schema cache of subject references.
     */
    private static final String SCHEMA_CACHE_SUFFIX = "_subject";
    /**
     * This field and the three below start null and are filled by their getters on first call, so
     * read them only through those getters.
     */
    private PublishDsbRefSubjectFileDao publishDsbRefSubjectFileDao;
    private PublishDsbRefSubjectModelDao publishDsbRefSubjectModelDao;
    private ISwitchPathAndIdHandler switchPathAndIdHandler;
    private SubjectRuntimeDomain subjectDomain;

    public SubjectHandler() {
        super(RefTypeEnum.subject);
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

    private SubjectRuntimeDomain getSubjectRuntimeDomain() {
        if (subjectDomain == null) {
            subjectDomain = new SubjectRuntimeDomain(userContext, tx, dbExecutor);
        }
        return subjectDomain;
    }

    @Override
    public ISwitchPathAndIdHandler getSwitchPathAndIdHandler() {
        if (switchPathAndIdHandler == null) {
            switchPathAndIdHandler = new SubjectSwitchPathAndIdHandler(userContext, tx, dbExecutor);
        }
        return switchPathAndIdHandler;
    }

    /**
     * Copies the schema named by the "schemaId" parameter into the cache through the parent class
     * and returns the resulting ModelBook under "model".
     */
    @Override
    public void addRefContent(Map<String, String> params, Map<String, Object> result) throws AbstractException {
        String schemaId = params.get("schemaId");
        ModelBook modelBook = super.copySchemaToCache(schemaId);
        result.put("model", modelBook);
    }

    /**
     * The referenced theme id goes in as both "themeId" and "bizTag". "themeName" is added only
     * when the theme row still exists, so callers must allow it to be absent.
     */
    @Override
    public void collectSecondPublishInfo(ReferenceMap referenceMap, Map<String, String> collector)
            throws AbstractIntegratedException, SQLException {
        String publishSourceType = PublishSourceEnum.subject.name();
        String themeId = referenceMap.getRefToId();
        collector.put("themeId", themeId);
        collector.put("bizTag", themeId);

        ThemePO themePO = getThemeDao().getThemeByID(themeId);
        if (themePO != null) {
            String themeName = themePO.getThemeName();
            collector.put("themeName", themeName);
        }
        collector.put("publishSourceType", publishSourceType);
    }

    protected String getSchemaCacheSuffix() {
        return SCHEMA_CACHE_SUFFIX;
    }

    /**
     * Builds the tag as tag, "_subject_", refToId; for example tag "t1" and refToId "42" give
     * "t1_subject_42".
     */
    @Override
    public String getPrepareDataTag(String tag, String refToId) {
        return tag + "_" + PublishSourceEnum.subject.name() + "_" + refToId;
    }

    /**
     * publishId is ignored, so a published reference shares the prepare-data tag of a direct
     * reference to the same bizId.
     */
    @Override
    public String getPublishPrepareDataTag(String tag, String publishId, String bizId) {
        return getPrepareDataTag(tag, bizId);
    }

    /**
     * Builds a fresh context on every call, stamped with the current time and with progress
     * handling turned off. Save mode is the inverse of isStartBySchedule, so only starts that are
     * not scheduled run in save mode.
     */
    @Override
    public IPrepareDataContext getDataPrepareContext(String tag, String refToId, boolean isStartBySchedule,
            boolean isFirstFromCache, ProgressModel progressModel) {
        SubjectPrepareDataContext subjectPrepareDataContext = new SubjectPrepareDataContext();
        subjectPrepareDataContext.setUserContext(userContext);
        subjectPrepareDataContext.setDBExecutor(dbExecutor);
        subjectPrepareDataContext.setTx(tx);
        subjectPrepareDataContext.setTag(tag);
        subjectPrepareDataContext.setTimeStamp(System.currentTimeMillis());
        subjectPrepareDataContext.setFromType(FromType.subject);
        subjectPrepareDataContext.setDealProgresss(false);
        subjectPrepareDataContext.setStartBySchedule(isStartBySchedule);
        subjectPrepareDataContext.setFirstFromCache(isFirstFromCache);
        subjectPrepareDataContext.setThemeId(refToId);
        subjectPrepareDataContext.setSaveMode(!isStartBySchedule);
        subjectPrepareDataContext.setProgressModel(progressModel);
        return subjectPrepareDataContext;
    }

    @Override
    public AbstractPrepareDataHandler getDataPrepareHandler(IPrepareDataContext prepareDataContext) {
        return new SubjectPrepareDataHandler(prepareDataContext);
    }

    /**
     * Published carry-data for a subject reference is always built by the timing-push path below.
     */
    @Override
    public void createPublishedCarryDataDataSource(String tag, PublishPO publishPO, ReferenceMap referenceMap)
            throws PrepareDataException, ModelParseException, AbstractIntegratedException, SQLException, IOException {
        createSubjectTimingPushPublishedDataSource(tag, publishPO, referenceMap);
    }

    /**
     * Requires the publish to have stored either a box or an exception log for this reference uid.
     * Without either, it throws SubjectNotFoundPrepareDataException. A license failure while
     * loading the box is rethrown as PrepareEncryptedLicenseCheckException with the same message
     * and code.
     */
    public void createSubjectTimingPushPublishedDataSource(String tag, PublishPO publishPO, ReferenceMap referenceMap)
            throws PrepareDataException, ModelParseException, AbstractIntegratedException, SQLException, IOException {
        String refUid = referenceMap.getUid();
        Box box = null;
        try {
            box = getPublishDsbRefSubjectModelDao().loadBoxByPublishId(publishPO.getId(), refUid);
        } catch (EncryptedLicenseCheckException e) {
            // 将 EncryptedLicenseCheckException 封装成 PrepareEncryptedLicenseCheckException 后向外抛出
            throw new PrepareEncryptedLicenseCheckException(e.getMessage(), e.getErrorCode());
        }

        if (box != null) {
            // 准备数据使用发布后存储路径里的数据文件
            List<PublishSubjectFilePO> publishSubjectFilePOs = getPublishDsbRefSubjectFileDao()
                    .loadPublishSubjectFile(publishPO.getId(), refUid);
            // Defaults to now. Each file record with a non-null extract time overwrites it, so the
            // last such record in list order wins.
            long extractDataTime = System.currentTimeMillis();
            Map<String, String> dataPathMap = new HashMap<>(publishSubjectFilePOs.size());

            for (int i = 0; i < publishSubjectFilePOs.size(); i++) {
                PublishSubjectFilePO publishSubjectFilePO = publishSubjectFilePOs.get(i);
                // Keyed by entity name, so if two records share an entity name, the later file
                // path replaces the earlier one.
                dataPathMap.put(publishSubjectFilePO.getEntityName(), publishSubjectFilePO.getFilePath());
                if (publishSubjectFilePO.getExtractDataTime() != null) {
                    extractDataTime = publishSubjectFilePO.getExtractDataTime().getTime();
                }
            }

            // 将发布后的数据文件拷贝到临时文件夹使用，拷贝结果按会话缓存，避免重复拷贝
            Map<String, String> newTempDataFiles = new HashMap<>();
            // Each source path maps to at most one temp copy per global session. The copy is
            // reused while the cached temp file still exists and is redone if it was deleted.
            for (Map.Entry<String, String> dataTableEntry : dataPathMap.entrySet()) {
                String dataFileName = dataPathMap.get(dataTableEntry.getKey());
                IFileVisitor dataFile = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_QS, dataFileName);
                // A missing published file aborts the whole call with FileNotFoundException naming
                // the path, before any data source is cached.
                if (dataFile.exists()) {
                    IGlobalSession globalQingSession = SessionUtil.getGlobalSessionImpl();
                    String cacheKey = "TempQsFile." + dataFileName; // 以源文件路径名为key
                    String tempDataFileName = globalQingSession.get(cacheKey); // 获取之前拷贝的缓存文件，防止重复拷贝

                    // The visitor is built even when no name is cached yet; the null check on the
                    // next line decides whether to copy.
                    IFileVisitor tmpDataFile = FileFactory.newFileVisitor(TempFileType.TEMP_QS, tempDataFileName);
                    if (tempDataFileName == null || !tmpDataFile.exists()) {
                        // 创建临时文件
                        IFile tempDataFile = FileFactory.newTempFile(TempFileType.TEMP_QS);
                        // 拷贝文件
                        FileFactory.copy(dataFile, tempDataFile, true);
                        // 把临时文件名记录到session缓存
                        tempDataFileName = tempDataFile.getName();
                        // The temp name is saved right after the copy, so a later call in the same
                        // session for the same source path skips the copy.
                        globalQingSession.set(cacheKey, tempDataFileName);
                    }
                    // The map handed to the data source is keyed by entity name and points at temp
                    // copies, never at the published files.
                    newTempDataFiles.put(dataTableEntry.getKey(), tempDataFileName);
                } else {
                    throw new FileNotFoundException(dataFileName);
                }
            }
            // The data source is tied to the publish's tag id and creator and takes the extract
            // time worked out above. It carries the stored box plus the linkage form info derived
            // from that box, and it becomes visible to other code only after SessionUtil.setCache.
            ThemeDataSource dataSource = new ThemeDataSource();
            dataSource.setThemeId(publishPO.getTagId());
            dataSource.setTag(tag);
            dataSource.setOriginalCreatorId(publishPO.getCreatorId());
            dataSource.setDataFiles(newTempDataFiles);
            dataSource.setLastVisitTime(System.currentTimeMillis());
            dataSource.setExtractDataTime(extractDataTime);
            dataSource.setBox(box);
            LinkageContext linkageContext = getSubjectRuntimeDomain().getLinkageContext(box);
            dataSource.addAllLinkageFormInfo(linkageContext.getLinkageFormInfos());
            SessionUtil.setCache(dataSource);
        } else {
            // With no box stored, the exception log written at publish time for this publish id
            // and reference uid decides which error is thrown.
            PubDsbRefExtractDataExceptionLog exceptionLog = getPubDsbRefExtractDataExceptionLogDao()
                    .selectExceptionLog(publishPO.getId(), refUid);
            if (exceptionLog == null) {
                throw new SubjectNotFoundPrepareDataException();
            }

            // 这里根据发布存储时候记录的错误码和堆栈信息，生成相应的异常
            if (exceptionLog.getErrorCode() == 2101006) {
                throw new PublishedDsbRefCarryDataPrepareDataException(exceptionLog.getErrorCode(),
                        exceptionLog.getErrorStackTrace(), exceptionLog.getErrorStackTrace());
            } else {
                throw new PublishedDsbRefCarryDataPrepareDataException(exceptionLog.getErrorCode(),
                        exceptionLog.getErrorMessage(), exceptionLog.getErrorStackTrace());
            }

        }
    }

    /**
     * Returns "group name/theme name", for example group "Sales" and theme "Orders" give
     * "Sales/Orders". Returns null when the theme id no longer exists.
     */
    @Override
    public String loadRefFullPath(ReferenceMap refItem, String userId) throws AbstractIntegratedException, SQLException {

        String refToId = refItem.getRefToId();
        ThemePO themePO = getThemeDomain().getThemeByID(refToId);
        if (themePO != null) {
            ThemeGroupVO themeGroupVO = getThemeGroupDao().loadThemeGroupByGroupId(themePO.getGroupID());
            return themeGroupVO.getThemeGroupName() + "/" + themePO.getThemeName();
        }
        return null;
    }

    /**
     * A theme that cannot be found counts as not preset.
     */
    @Override
    public boolean isRefPreset(String refToId) throws AbstractIntegratedException, SQLException {
        ThemePO themePO = getThemeDomain().getThemeByID(refToId);
        if (themePO != null) {
            return themePO.isPreset();
        }
        return false;
    }

}
