/*
 * Extracts the data of a theme's box of entities into files and turns the result into a cached
 * ThemeDataSource, reporting progress and outcome through callBackFunction. The constructor merges
 * any outside entity filters into the box and derives a share tag that keys the shared progress
 * and data source caches. Before a real run, tryToGetDataSourceFromTemp can finish the request
 * from the newest scheduled data or from a shared data source visited within the last 3 seconds.
 * Otherwise prepareData() runs direct entities, then extract entities, records the produced files
 * on a new ThemeDataSource, hands it to the subclass's saveDataSourceToSession and maps every
 * failure to a subject-level exception. callBackFunction must be set before either entry point,
 * since both call it without a null check.
 */
package com.dornemex.abi.preparedata.handler.subject;

import com.dornemex.abi.collaboration.access.SpaceAccessUtil;
import com.dornemex.abi.common.cache.AbstractDataSource;
import com.dornemex.abi.common.cache.LinkageContext;
import com.dornemex.abi.common.cache.ThemeDataSource;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.common.session.IGlobalSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.common.trace.TracerUtil;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.exception.SubjectDataModelingException;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.exception.db.DBCenterNoPermissionException;
import com.dornemex.abi.data.exception.db.DBCenterOwnerNoPermissionException;
import com.dornemex.abi.data.exception.dmo.DmoNoPermissionException;
import com.dornemex.abi.data.exception.dmo.DmoOwnerNoPermissionException;
import com.dornemex.abi.data.exception.dmo.DmoPermissionException;
import com.dornemex.abi.data.exception.entity.EntityMySQLMoreThan61TableException;
import com.dornemex.abi.data.exception.superquery.SuperQueryExecuteException;
import com.dornemex.abi.data.exception.superquery.SuperQueryNoPhysicalTableException;
import com.dornemex.abi.data.exception.superquery.SuperQueryNoSchemaAuthException;
import com.dornemex.abi.data.exception.superquery.SuperQueryOwnerMissTableException;
import com.dornemex.abi.data.exception.superquery.SuperQueryTableNotFoundException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.ExtractConfig;
import com.dornemex.abi.data.model.designtime.ExtractPolicy;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.runtime.IMultiFilePrepareDataCallBack;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceNoSpaceException;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceSizeLimitedException;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.api.IWriteCall;
import com.dornemex.abi.filesystem.manager.heartbeat.FileHeartbeatManager;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.message.model.BizTypeEnum;
import com.dornemex.abi.preparedata.cache.ProgressModel;
import com.dornemex.abi.preparedata.exception.DeviceNoSpacePrepareDataException;
import com.dornemex.abi.preparedata.exception.FileSizeLimitPrepareDataException;
import com.dornemex.abi.preparedata.exception.PrepareDataException;
import com.dornemex.abi.preparedata.exception.SubjectDBCenterNoPermissionException;
import com.dornemex.abi.preparedata.exception.SubjectDBCenterOwnerNoPermissionException;
import com.dornemex.abi.preparedata.exception.SubjectDBDataSourceException;
import com.dornemex.abi.preparedata.exception.SubjectDataSourceException;
import com.dornemex.abi.preparedata.exception.SubjectDmoNoPermissionException;
import com.dornemex.abi.preparedata.exception.SubjectDmoOwnerNoPermissionException;
import com.dornemex.abi.preparedata.exception.SubjectDmoPermissionException;
import com.dornemex.abi.preparedata.exception.SubjectEntityMySQLMoreThan61TableException;
import com.dornemex.abi.preparedata.exception.SubjectEntityNoPermissionException;
import com.dornemex.abi.preparedata.exception.SubjectEntityNotSupportAnalysisException;
import com.dornemex.abi.preparedata.exception.SubjectModelEntityDestroyedException;
import com.dornemex.abi.preparedata.exception.SubjectModelEntityDestroyedOwnerException;
import com.dornemex.abi.preparedata.exception.SubjectModelParseException;
import com.dornemex.abi.preparedata.exception.SubjectPrepareDataException;
import com.dornemex.abi.preparedata.exception.SubjectSuperQueryMissTableException;
import com.dornemex.abi.preparedata.exception.SubjectSuperQueryNoSchemaAuthException;
import com.dornemex.abi.preparedata.exception.SubjectSuperQueryNoSchemaPermException;
import com.dornemex.abi.preparedata.exception.SubjectSuperQueryOwnerMissTableException;
import com.dornemex.abi.preparedata.handler.AbstractMutilFileDataExtractor;
import com.dornemex.abi.preparedata.model.MultiFileDataBO;
import com.dornemex.abi.preparedata.model.OutsideEntityFilter;
import com.dornemex.abi.preparedata.task.AbstractMultiFileExtractTask;
import com.dornemex.abi.preparedata.task.SubjectEntityExtractTask;
import com.dornemex.abi.subject.domain.SubjectRuntimeDomain;
import com.dornemex.abi.subject.model.SubjectBO;
import com.dornemex.abi.subject.model.SubjectDataBO;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Subclasses supply extract() and saveDataSourceToSession; the file creation and per-entity task
 * hooks of the parent are overridden here.
 */
public abstract class AbstractSubjectDataExtractor extends AbstractMutilFileDataExtractor {

    /**
     * Global session that maps a persistent data file name to the name of its temp copy, so
     * separate requests reuse one copy instead of copying the file again.
     */
    protected IGlobalSession globalSession = SessionUtil.getGlobalSessionImpl();

    static {
        //启动心跳服务
        FileHeartbeatManager.start();
    }

    protected SubjectRuntimeDomain subjectDomain;

    /**
     * Supplies the run's tag in the constructor and receives the share tag back, so later steps
     * can find the shared caches.
     */
    protected ProgressModel progressModel;

    protected ThemePO themePO;

    protected Box box;

    protected String creatorId;

    /**
     * True when the scheduler itself started this run; a manual run of a scheduled theme has this
     * false but isSchedule true.
     */
    protected boolean startBySchedule;

    /**
     * Decides, together with isSchedule, whether extracted files are persistent and whether the
     * data record is saved; forced false when outside filters are given.
     */
    protected boolean isSaveModel;

    //回调的函数
    protected IMultiFileCallbackFunction callBackFunction;

    // 取数完成后执行的定制任务
    private ICustomPrepareDataCallBack customPrepareDataCallBack;

    /**
     * Tag of this run, taken from the progress model; the session data source is stored and looked
     * up under it.
     */
    protected String tag;

    /**
     * Key shared by every run of the same theme, user, theme version, filters and schema, so
     * concurrent equal requests can reuse one result.
     */
    protected String shareTag;

    protected String shareProgressCacheKey;

    protected String shareDatasourceCacheKey;

    protected String ownerId;

    protected String themeId;

    protected boolean isSchedule;

    protected String schemaId;

    /**
     * False when outside filters are given, because scheduled data was built without them.
     */
    protected boolean useScheduleData;

    /**
     * 主题的space id
     */
    private String spaceId;

    /**
     * The order matters: themeId and schemaId are assigned before createShareTag reads them, and
     * the box is merged before anything else uses it.
     */
    public AbstractSubjectDataExtractor(UserContext userContext, SubjectRuntimeDomain subjectDomain,
            ProgressModel progressModel, ThemePO themePO, Box box, boolean startBySchedule, boolean isSaveModel,
            String creatorId, String schemaId, List<OutsideEntityFilter> outsideEntityFilters, String ownerId) {
        super(userContext);
        this.subjectDomain = subjectDomain;
        this.progressModel = progressModel;
        this.themePO = themePO;
        // Merging changes the given box in place and returns the same instance.
        this.box = getAppendOutsideFiltersBox(box, outsideEntityFilters);
        this.startBySchedule = startBySchedule;
        this.isSaveModel = isSaveModel;
        // Filtered results are partial, so they are kept out of persistent files and out of the
        // saved scheduled data.
        if (CollectionUtils.isNotEmpty(outsideEntityFilters)) {
            this.isSaveModel = false;
        }
        this.creatorId = creatorId;
        this.schemaId = schemaId;
        this.tag = progressModel.getTag();
        this.ownerId = ownerId;
        this.themeId = themePO.getThemeID();
        // The share tag is written back into the progress model so code holding only the model can
        // reach the shared caches.
        this.shareTag = createShareTag(outsideEntityFilters);
        //将share tag设置到模型中，后续使用。
        progressModel.setShareTag(shareTag);
        this.shareProgressCacheKey = ProgressModel.getCacheKey(shareTag);
        this.shareDatasourceCacheKey = ThemeDataSource.getCacheKey(shareTag);
        // A theme counts as scheduled only when its schedule has a period; a schedule with a null
        // period is treated as no schedule.
        this.isSchedule = box.getSchedule() != null && box.getSchedule().getPeriod() != null;
        //如果带有外部过滤则不要使用调度产生的数据
        this.useScheduleData = CollectionUtils.isEmpty(outsideEntityFilters);
    }

    /**
     * Appends outside filters to the entity of the same name, in place. Example: existing [A, B]
     * and outside [C]: A gets one more left bracket, B one more right bracket and an AND, C gets
     * one left and one right bracket, giving (A … B) AND (C). Filters naming no box entity, and
     * empty filter lists, are skipped.
     */
    private Box getAppendOutsideFiltersBox(Box box, List<OutsideEntityFilter> outsideEntityFilters) {
        if (CollectionUtils.isEmpty(outsideEntityFilters)) {
            return box;
        }
        //如果提供外部实体过滤则：1）用括号包住原有过滤条件，使用and连接 2）将外部过滤追加到同名实体的过滤条件中。
        Map<String, AbstractEntity> boxEntityMap = getBoxEntityMap(box.getEntities());
        for (OutsideEntityFilter outsideEntityFilter : outsideEntityFilters) {
            List<FilterItem> needAddFilters = outsideEntityFilter.getFilters();
            if (CollectionUtils.isEmpty(needAddFilters)) {
                continue;
            }
            String name = outsideEntityFilter.getName();
            AbstractEntity entity = boxEntityMap.get(name);
            if (entity == null) {
                continue;
            }
            List<FilterItem> filters = entity.getFilters();
            // With no existing filters nothing needs bracketing or joining, so only the outside
            // filters are bracketed and added.
            if (CollectionUtils.isNotEmpty(filters)) {
                FilterItem startFilterItem = filters.get(0);
                startFilterItem.setLeftBracketCount(startFilterItem.getLeftBracketCount() + 1);
                FilterItem endFilterItem = filters.get(filters.size() - 1);
                endFilterItem.setRightBracketCount(endFilterItem.getRightBracketCount() + 1);
                // The last existing item's operator joins the old group to the appended group.
                endFilterItem.setLogicOp(FilterItem.LogicOp.AND);
            }
            FilterItem startFilterItem = needAddFilters.get(0);
            startFilterItem.setLeftBracketCount(startFilterItem.getLeftBracketCount() + 1);
            FilterItem endFilterItem = needAddFilters.get(needAddFilters.size() - 1);
            endFilterItem.setRightBracketCount(endFilterItem.getRightBracketCount() + 1);
            // The outside FilterItem objects themselves are added, so the bracket counts changed
            // above stay on the caller's items.
            filters.addAll(needAddFilters);
        }
        return box;
    }

    /**
     * Entities with the same name collapse to the last one listed.
     */
    private Map<String, AbstractEntity> getBoxEntityMap(List<AbstractEntity> entities) {
        Map<String, AbstractEntity> boxEntityMap = new HashMap<String, AbstractEntity>(entities.size());
        for (AbstractEntity entity : entities) {
            boxEntityMap.put(entity.getName(), entity);
        }
        return boxEntityMap;
    }

    /**
     * Builds themeId.userId.updateTimeMillis, e.g. "t1.u1.5000", so a theme edit yields a new tag.
     * With outside filters the tag becomes an MD5 hex of that text plus the MD5 hex of the
     * filters' JSON, so equal filters share a tag and different filters do not. A non-null
     * schemaId is then folded in by createShareTagWithSchemaId.
     */
    private String createShareTag(List<OutsideEntityFilter> outsideEntityFilters) {
        String shareTag = themeId + "." + userContext.getUserId() + "." + themePO.getUpdateTime().getTime();
        if (CollectionUtils.isNotEmpty(outsideEntityFilters)) {
            shareTag = DigestUtils
                    .md5Hex(shareTag + "." + DigestUtils.md5Hex(JsonUtil.encodeToString(outsideEntityFilters)));
        }
        //加入schemaId标识
        if (schemaId != null) {
            shareTag = createShareTagWithSchemaId(shareTag, schemaId);
        }
        return shareTag;
    }

    /**
     * @return schemaId存在时返回shareTag，否则返回null。
     */
    public String getSharedTagWhenExistSchemaId() {
        if (schemaId != null) {
            return shareTag;
        }
        return null;
    }

    /**
     * Creates the data source for this run: the original creator falls back to ownerId when
     * creatorId is null, linkage form info comes from the domain for this box, and the caller's
     * root trace spans are attached.
     */
    private ThemeDataSource initDataSource() {
        ThemeDataSource themeDataSource = new ThemeDataSource();
        themeDataSource.setOriginalCreatorId(null == creatorId ? ownerId : creatorId);
        themeDataSource.setTag(tag);
        themeDataSource.setThemeId(themeId);
        themeDataSource.setBox(box);
        LinkageContext linkageContext = subjectDomain.getLinkageContext(box);
        themeDataSource.addAllLinkageFormInfo(linkageContext.getLinkageFormInfos());
        //设置调用者TraceSpan
        themeDataSource.setExtractDataTraceSpans(TracerUtil.getRootTraceSpans());
        return themeDataSource;
    }

    public void setCallBackFunction(IMultiFileCallbackFunction callBackFunction) {
        this.callBackFunction = callBackFunction;
    }

    public void setCustomPrepareDataCallBack(ICustomPrepareDataCallBack customPrepareDataCallBack) {
        this.customPrepareDataCallBack = customPrepareDataCallBack;
    }

    /**
     * 校验权限。
     */
    protected String checkPermission(Box box) throws AbstractException {
        // Returns a message when the owner lacks rights to the box; a null result means the check
        // passed, as tryToGetDataSourceFromTemp relies on.
        return subjectDomain.checkPermission(box, ownerId, isSchedule);
    }

    /**
     * 校验是否支持分析。
     */
    protected String checkSupportQingAnalysis(Box box) throws AbstractException {
        // Same contract as checkPermission: non-null text describes why the box cannot be
        // analysed.
        return subjectDomain.checkSupportQingAnalysis(box, isSchedule);
    }

    public abstract void saveDataSourceToSession(ThemeDataSource themeDataSource) throws AbstractDataSourceException;

    public abstract void extract();


    /**
     * Full extraction path: on success the data source is cached, the optional custom task runs
     * and finishAll(null) reports completion. Each caught failure is reported through finishAll as
     * a subject-level exception instead of being thrown. Catch clauses are matched top to bottom,
     * so a new specific mapping must sit above any broader type it extends.
     */
    protected void prepareData() {
        try {
            //1. 初始化现在的缓存，设置其中的一些值。
            ThemeDataSource themeDataSource = initDataSource();
            // The progress model counts every entity of the box, direct ones included.
            progressModel.setTotalEntity(box.getEntities().size());
            callBackFunction.start();
            //2. 提取主题的数据。
            SubjectDataBO subjectDataBO = (SubjectDataBO) prepareData(box, callBackFunction);
            //3. 记录本次使用了哪些数据文件。
            buildFromSubjectDataBO(themeDataSource, subjectDataBO);
            //4. 缓存本次取数的结果。
            saveDataSourceToSession(themeDataSource);
            //5. 执行定制的取数方法
            if (customPrepareDataCallBack != null) {
                customPrepareDataCallBack.finishCustomTask(themeDataSource);
            }
            // 结束回调
            callBackFunction.finishAll(null);
        } catch (PrepareDataException e) {
            callBackFunction.finishAll(e);
        } catch (ModelParseException e) {
            callBackFunction.finishAll(new SubjectModelParseException(e));
        } catch (DataSourcePersistenceSizeLimitedException e) {
            callBackFunction.finishAll(new FileSizeLimitPrepareDataException(e));
        } catch (DataSourcePersistenceNoSpaceException e) {
            callBackFunction.finishAll(new DeviceNoSpacePrepareDataException(e));
        } catch (DBCenterNoPermissionException e) {
            callBackFunction.finishAll(new SubjectDBCenterNoPermissionException(e));
        } catch (DBCenterOwnerNoPermissionException e) {
            callBackFunction.finishAll(new SubjectDBCenterOwnerNoPermissionException(e, e.getOwnerName()));
        } catch (SuperQueryNoSchemaAuthException e) {
            // 对该方案无使用权限
            callBackFunction.finishAll(new SubjectSuperQueryNoSchemaAuthException(e));
        } catch (SuperQueryExecuteException e) {
            callBackFunction.finishAll(new SubjectSuperQueryNoSchemaPermException(e, e.getOwnerName()));
        } catch (SuperQueryTableNotFoundException e) {
            callBackFunction.finishAll(new SubjectSuperQueryMissTableException(e, e.getSchemaName()));
        } catch (SuperQueryOwnerMissTableException e) {
            callBackFunction.finishAll(new SubjectSuperQueryOwnerMissTableException(e, e.getSchemaName()));
        } catch (SuperQueryNoPhysicalTableException e) {
            callBackFunction.finishAll(new SubjectModelEntityDestroyedOwnerException());
        } catch (DmoNoPermissionException e) {
            callBackFunction.finishAll(new SubjectDmoNoPermissionException(e));
        } catch (DmoOwnerNoPermissionException e) {
            callBackFunction.finishAll(new SubjectDmoOwnerNoPermissionException(e, e.getMessage()));
        } catch (DmoPermissionException e) {
            callBackFunction.finishAll(new SubjectDmoPermissionException(e, e.getMessage()));
        } catch (EntityMySQLMoreThan61TableException e) {
            callBackFunction.finishAll(new SubjectEntityMySQLMoreThan61TableException(e));
        } catch (AbstractDBSourceException e) {
            callBackFunction.finishAll(new SubjectDBDataSourceException(e));
        } catch (AbstractSourceException e) {
            callBackFunction.finishAll(new SubjectDataSourceException(e));
        } catch (Exception e) {
            callBackFunction.finishAll(new SubjectPrepareDataException(e));
        }
    }

    /**
     * Extracts all entities of the box and returns a SubjectDataBO stamped with the current time
     * and theme id. A box with no entities fails at once: space members of spaceId get the owner
     * variant, others the plain one. On any listed failure the files gathered so far are deleted
     * before the exception is rethrown, and the trace span is closed on every path.
     */
    @Override
    protected MultiFileDataBO prepareData(Box box, IMultiFilePrepareDataCallBack backFunction)
            throws SubjectModelEntityDestroyedOwnerException, SubjectModelEntityDestroyedException, SQLException,
            InterruptedException, AbstractIntegratedException, AbstractDataSourceException, SubjectDataModelingException, LockRequireException {
        String userId = userContext.getUserId();
        SubjectDataBO dataBO = new SubjectDataBO();
        dataBO.setCreateTime(new Date());
        dataBO.setThemeID(themeId);
        // A null callback is allowed here; progress is then simply not reported.
        if (backFunction != null) {
            backFunction.setTotalEntity(box.getEntities().size());
        }
        // 主题中没有实体
        if (box.getEntities().isEmpty()) {
            // Relies on setSpaceId having been called; the owner variant of the error is kept for
            // space members.
            if (SpaceAccessUtil.isSpaceMember(userId, spaceId)) {
                throw new SubjectModelEntityDestroyedOwnerException();
            }
            throw new SubjectModelEntityDestroyedException();
        }
        List<IFile> dataFileAccesses = new ArrayList<>();
        TraceSpan traceSpan = null;
        try {
            // The span's label is a localized message with a built-in default.
            traceSpan = TracerUtil
                    .create(Messages.getMLS(userContext, "subjectExtractData", "业务主题取数", Messages.ProjectName.ABI_THEME));
            traceSpan.addClassMethodAttribute(this.getClass().getName() + ".prepareData");
            // 执行直连实体，再执行取数实体
            doExecuteDirectModelEntity(box, backFunction);
            doExecuteExtractEntity(box, dataBO, dataFileAccesses, backFunction);
            // 调度需要缓存Box
            saveDataBoWhenSchedule(box, dataBO, dataFileAccesses);
        } catch (SQLException e) {
            // 如果有异常，那么就删除然后抛出
            FileFactory.clearFile(dataFileAccesses);
            throw e;
        } catch (InterruptedException e) {
            FileFactory.clearFile(dataFileAccesses);
            throw e;
        } catch (AbstractIntegratedException e) {
            FileFactory.clearFile(dataFileAccesses);
            throw e;
        } catch (DataSourcePersistenceException e) {
            FileFactory.clearFile(dataFileAccesses);
            throw e;
        } catch (SubjectDataModelingException e) {
            FileFactory.clearFile(dataFileAccesses);
            throw e;
        } catch (AbstractDataSourceException e) {
            FileFactory.clearFile(dataFileAccesses);
            throw e;
        } catch (LockRequireException e) {
            FileFactory.clearFile(dataFileAccesses);
            throw e;
        } catch (RuntimeException e) {
            FileFactory.clearFile(dataFileAccesses);
            throw e;
        } finally {
            TracerUtil.close(traceSpan);
        }
        return dataBO;
    }

    /**
     * Saves the run as scheduled data only when the model may be saved, the theme is scheduled and
     * a scheduled user resolves. The box XML file name is stored when writing it succeeded, then
     * the record and its files are saved for the caller. For a manual run the theme's user gets a
     * success message whose title has $param5 replaced by the theme name.
     */
    private void saveDataBoWhenSchedule(Box box, MultiFileDataBO dataBO, List<IFile> dataFileAccesses)
            throws AbstractIntegratedException, SQLException {
        if (isSaveModel && this.isSchedule && getScheduledUserId() != null) {
            String boxModelFile = saveBoxModelFile(box);
            if (null != boxModelFile) {
                dataBO.setBoxModelFile(boxModelFile);
            }
            subjectDomain.saveSubjectDataBo(dataBO, dataFileAccesses, userContext.getUserId());
            //非调度触发时发送消息
            if (!startBySchedule) {
                String sourceName = themePO.getThemeName();
                String messageTitle = Messages.getMLS(userContext, "messageTitleQuartzSuccess", "“$param5”已生成一份调度数据文件",
                        Messages.ProjectName.ABI_THEME).replace("$param5", sourceName);

                subjectDomain.saveMessage(Collections.singletonList(themePO.getUserID()), messageTitle,
                        themePO.getThemeID(), BizTypeEnum.THEME_SUCCESS);
            }
        }
    }

    @Override
    protected IFile createExtractDataFile(AbstractEntity entity) {
        IFile dataFile;
        //创建对应的文件
        if (isSchedule && isSaveModel) {
            FileResourceInfo resourceInfo = new FileResourceInfo();
            resourceInfo.setDisplayName(entity.getAlias());
            resourceInfo.setFromId(themeId);
            resourceInfo.setUserId(ownerId);
            resourceInfo.setSpaceId(SpaceAccessUtil.getSpaceIdByThemeId(themeId));
            resourceInfo.setFromType(ResourceFromType.THEMESCHEDULE);
            dataFile = FileFactory.newPersistentFile(userContext, resourceInfo, PersistentFileType.DATAMODELING_QS);
        } else {
            dataFile = FileFactory.newTempFile(TempFileType.TEMP_QS);
        }
        return dataFile;
    }

    /**
     * Each entity's task gets a freshly built SubjectBO carrying the whole box, so tasks can
     * resolve other sources and entities by name.
     */
    @Override
    protected AbstractMultiFileExtractTask getExtractTask(AbstractEntity entity, IFile dataFile,
            IMultiFilePrepareDataCallBack backFunction) {
        SubjectBO subjectBO = buildSubjectBO(box, themeId, ownerId);
        AbstractMultiFileExtractTask extractTask = new SubjectEntityExtractTask(userContext, entity,
                subjectBO, dataFile, backFunction, startBySchedule, isSchedule);
        return extractTask;
    }

    /**
     * Sources and entities are looked up by name; a repeated name keeps the last one listed.
     */
    private SubjectBO buildSubjectBO(Box box, String themeId, String ownerId) {
        SubjectBO subjectBO = new SubjectBO();
        subjectBO.setBox(box);
        subjectBO.setThemeID(themeId);
        subjectBO.setOwnerId(ownerId);
        Map<String, AbstractSource> sourcesMap = new HashMap<>(box.getSources().size());
        for (AbstractSource source : box.getSources()) {
            sourcesMap.put(source.getName(), source);
        }
        subjectBO.setSourcesMap(sourcesMap);

        Map<String, AbstractEntity> entityNamesMap = buildEntityNameMap(box);
        subjectBO.setEntityNamesMap(entityNamesMap);
        return subjectBO;
    }

    private static Map<String, AbstractEntity> buildEntityNameMap(Box box) {
        Map<String, AbstractEntity> entityNamesMap = new HashMap<String, AbstractEntity>(box.getEntities().size());
        for (AbstractEntity entity : box.getEntities()) {
            entityNamesMap.put(entity.getName(), entity);
        }
        return entityNamesMap;
    }

    /**
     * Writes the box as XML to a new persistent file and returns its name. An IOException is
     * logged and yields null, so the data record keeps no box file and loadScheduleBoxIfExist
     * later skips loading.
     */
    private String saveBoxModelFile(final Box box) {
        IFile qingFile = FileFactory.newPersistentFile(userContext, null, PersistentFileType.DATAMODELING_QS);
        try {
            qingFile.write(new IWriteCall() {
                public void call(OutputStream outputStream) throws IOException {
                    XmlUtil.save(box.toXml(), outputStream);
                }
            }, true);
            return qingFile.getName();
        } catch (IOException e) {
            LogUtil.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Chooses whose scheduled data applies. With no extract config, or when the caller is the
     * owner, it is ownerId. If the caller is listed as an extract user it is the caller when
     * checkUserRelated is true, else the owner. Otherwise the owner is chosen only under the
     * use-theme-creator default policy; any other policy gives null. Example: caller u2, owner u1,
     * u2 listed, related box: u2.
     */
    private String getScheduledUserId() {
        String userId = null;
        ExtractConfig extractConfig = this.box.getExtractConfig();
        if (extractConfig != null && !userContext.getUserId().equals(this.ownerId)) {
            if (extractConfig.findExtractUser(userContext.getUserId()) != null) {
                userId = subjectDomain.checkUserRelated(box) ? userContext.getUserId() : this.ownerId;
            } else if (ExtractPolicy.USE_THEME_CREATOR.getValue().equals(extractConfig.getDefaultPolicy())) {
                userId = this.ownerId;
            }
        } else {
            userId = this.ownerId;
        }
        return userId;
    }

    //返回true表示已使用调度数据或共享缓存完成回调，本次不需要真实执行取数。
    //返回false表示需要执行取数。
    public boolean tryToGetDataSourceFromTemp()
            throws AbstractIntegratedException, SQLException, IOException, UnSupportDataSourceException {
        // Scheduled data is reused only for manual runs of a scheduled theme without outside
        // filters; a scheduler-started run must extract fresh data.
        if (isSchedule && !startBySchedule && useScheduleData) {
            String userId = getScheduledUserId();
            // With no scheduled user or no saved record the code falls through to the shared cache
            // check.
            SubjectDataBO subjectDataBO = userId != null ? subjectDomain.findNewData(userId, themeId) : null;
            if (subjectDataBO != null) {
                try {
                    String subMessage = null;
                    // 重新校验数据源和实体权限
                    if ((subMessage = this.checkPermission(this.box)) != null) {
                        callBackFunction.finishAll(new SubjectEntityNoPermissionException(subMessage));
                        return true;
                    } else if ((subMessage = this.checkSupportQingAnalysis(this.box)) != null) {
                        callBackFunction.finishAll(new SubjectEntityNotSupportAnalysisException(subMessage));
                        return true;
                    }
                    // The saved box replaces this.box before initDataSource, so the data source
                    // describes the model the files were built with.
                    loadScheduleBoxIfExist(subjectDataBO);
                    ThemeDataSource themeDataSource = initDataSource();
                    buildFromSubjectDataBO(themeDataSource, subjectDataBO);
                    AbstractDataSource oldDataSource = SessionUtil
                            .getCache(AbstractDataSource.getCacheKey(tag), AbstractDataSource.class);
                    // The new data source is compared with the one cached under this tag to tell
                    // the callback whether entity structure changed.
                    callBackFunction.setMetaChanged(themeDataSource.isMetaChanged(oldDataSource));//判断实体结构是否发生变化
                    SessionUtil.setCache(themeDataSource);
                } catch (AbstractDataSourceException | AbstractException e) {
                    callBackFunction.finishAll(new PrepareDataException(e));
                    return true;
                }
                callBackFunction.finishAll(null);
                return true;
            }
        }

        ThemeDataSource datasourceCache = SessionUtil.getCache(shareDatasourceCacheKey,
                ThemeDataSource.class);
        if (datasourceCache != null) {
            long currentTimeMillis = System.currentTimeMillis();
            //最后一次访问该数据源的时间距离当前时间不到3秒钟，则直接使用该共享缓存，否则走普通取数流程。
            if ((currentTimeMillis - datasourceCache.getLastVisitTime()) > 3000) {
                return false;
            }

            // The shared entry is re-tagged with this run's tag before it is compared and stored
            // for this run.
            datasourceCache.setTag(tag);
            try {
                // 判断实体结构是否发生变化
                AbstractDataSource oldDataSource = SessionUtil
                        .getCache(AbstractDataSource.getCacheKey(tag), AbstractDataSource.class);
                callBackFunction.setMetaChanged(datasourceCache.isMetaChanged(oldDataSource));

            } catch (AbstractDataSourceException e) {
                callBackFunction.finishAll(new PrepareDataException(e));
                return true;
            }
            SessionUtil.setCache(datasourceCache);
            callBackFunction.finishAll(null);
            return true;
        }
        return false;

    }

    /**
     * Replaces this.box with the box saved alongside scheduled data. An empty file name leaves the
     * current box; any failure while reading or parsing is logged and restores the previous box,
     * and the stream is closed on every path.
     */
    private void loadScheduleBoxIfExist(SubjectDataBO subjectDataBO) {
        String boxFile = subjectDataBO.getBoxModelFile();
        if (StringUtils.isEmpty(boxFile)) {
            return;
        }
        Box oldBox = this.box;
        InputStream inputStream = null;
        try {
            // The field is replaced before parsing, which is why a failure must put oldBox back.
            this.box = new Box();
            IFileVisitor qingFile = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_QS, boxFile);
            inputStream = qingFile.getInputStream();
            IXmlElement element = XmlUtil.loadRootElement(inputStream);
            this.box.fromXml(element, true);
        } catch (Exception e) {
            LogUtil.error("loadScheduleBoxIfExist error", e);
            this.box = oldBox;
            return;
        } finally {
            CloseUtil.close(new Closeable[]{inputStream});
        }
    }

    /**
     * Maps each entity's data file to a temp file name. An existing persistent file is copied once
     * to a temp file whose name is kept in the global session under "temp.qs.file." plus the file
     * name; otherwise a temp file of the same name is used, and if neither exists
     * FileNotFoundException is thrown. The data source then gets these names, a last visit time of
     * now and the record's creation time as extraction time.
     */
    private void buildFromSubjectDataBO(ThemeDataSource themeDataSource, SubjectDataBO subjectDataBO)
            throws IOException {
        Map<String, String> dataFiles = subjectDataBO.getDataFile();
        //保存实体对应的临时数据文件名
        Map<String, String> newTempDataFiles = new HashMap<String, String>();

        // 持久化数据文件存在时，复制为临时文件，并在全局会话中缓存临时文件名；否则使用同名的临时文件
        for (Map.Entry<String, String> dataTableEntry : dataFiles.entrySet()) {
            //找到上次取数产生的文件
            String dataFileName = dataFiles.get(dataTableEntry.getKey());
            IFileVisitor dataFile = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_QS, dataFileName);
            if (dataFile.exists()) {
                String cacheKey = "temp.qs.file." + dataFileName;
                String tempDataFileName = globalSession.get(cacheKey);
                IFileVisitor tmpDataFile = FileFactory.newFileVisitor(TempFileType.TEMP_QS, tempDataFileName);
                // Unlocked check first: when a live temp copy is already recorded, no lock is
                // taken.
                if (tempDataFileName == null || !tmpDataFile.exists()) {
                    ILock lock = LockFactory.createGlobalLock(cacheKey);
                    try {
                        lock.lock();
                        // Read again under the global lock, because another request may have made
                        // the copy while this one waited.
                        tempDataFileName = globalSession.get(cacheKey);
                        tmpDataFile = FileFactory.newFileVisitor(TempFileType.TEMP_QS, tempDataFileName);
                        if (tempDataFileName == null || !tmpDataFile.exists()) {
                            IFile tempDataFile = FileFactory.newTempFile(TempFileType.TEMP_QS);
                            FileFactory.copy(dataFile, tempDataFile, true);
                            tempDataFileName = tempDataFile.getName();
                            globalSession.set(cacheKey, tempDataFileName);
                        }
                    } catch (Exception e) {
                       LogUtil.error(e.getMessage(), e);
                       // Copy and lock failures are rethrown as IOException to match the method's
                       // declared exception.
                       throw new IOException(e.getMessage(), e);
                    } finally {
                        // Unlocked in finally so a failed copy does not leave the global lock
                        // held.
                        lock.unlock();
                    }
                }
                newTempDataFiles.put(dataTableEntry.getKey(), tempDataFileName);
            } else {
                dataFile = FileFactory.newFileVisitor(TempFileType.TEMP_QS, dataFileName);
                if (dataFile.exists()) {
                    newTempDataFiles.put(dataTableEntry.getKey(), dataFileName);
                } else {
                    throw new FileNotFoundException(dataFileName);
                }
            }
        }
        //将新的数据文件设置到数据源中
        themeDataSource.setDataFiles(newTempDataFiles);
        // This time is what the 3 second sharing window in tryToGetDataSourceFromTemp compares
        // against.
        themeDataSource.setLastVisitTime(System.currentTimeMillis());
        themeDataSource.setExtractDataTime(subjectDataBO.getCreateTime().getTime());
    }

    public String getSpaceId() {
        return spaceId;
    }

    /**
     * Must be set before prepareData, which uses it to choose the error for an empty box.
     */
    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

}
