/*
 * Runs one timed push: it gathers the configured data, packages it as a publish, saves an analysis
 * and a share entry on the light-app server, sends the message to the configured target and stores
 * a push record. executePush drives the work in that order. savePublish and savePublishInfo build
 * and store the publish inside a transaction, and saveLappContent then makes the remote calls and
 * hands the outcome to savePushInfo. deleteGarbage removes the publish when the light-app step
 * fails with a ScheduleException. Every collaborator is built lazily from the injected user
 * context, executor, transaction manager and schedule engine.
 */
package com.dornemex.abi.publish.target.lapp;

import com.dornemex.abi.collaboration.access.SpaceAccessUtil;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.exceptionlog.domain.ExceptionLogDomain;
import com.dornemex.abi.exceptionlog.model.ExceptionLog;
import com.dornemex.abi.exceptionlog.model.ExceptionLogBizTypeEnum;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.preparedata.handler.timingpush.TimingPushPrepareDataContext;
import com.dornemex.abi.preparedata.task.FromType;
import com.dornemex.abi.publish.PublishManageDomainFactory;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.domain.AbstractPublishManageDomain;
import com.dornemex.abi.publish.exception.PublishEncryptedLicenseException;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.lapp.env.LappApiEnum;
import com.dornemex.abi.publish.lapp.model.HttpRequestErrorResult;
import com.dornemex.abi.publish.lapp.model.HttpRequestSuccessResult;
import com.dornemex.abi.publish.lapp.model.LappAnalysisInfo;
import com.dornemex.abi.publish.lapp.model.LappSchedulePushConfigModel;
import com.dornemex.abi.publish.lapp.model.LappUserContext;
import com.dornemex.abi.publish.lapp.model.ViewTypeEnum;
import com.dornemex.abi.publish.lapp.util.LappHelper;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSchemaModel;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PushTargetType;
import com.dornemex.abi.publish.target.dsbtimingpush.domain.DsbTimingPushDomain;
import com.dornemex.abi.publish.target.lapp.dao.LappDao;
import com.dornemex.abi.publish.target.lapp.exception.ExecuteSqlException;
import com.dornemex.abi.publish.target.lapp.exception.LappException;
import com.dornemex.abi.publish.target.lapp.exception.ScheduleException;
import com.dornemex.abi.publish.target.lapp.exception.TimedPushNotFound;
import com.dornemex.abi.publish.target.lapp.model.PushRecord;
import com.dornemex.abi.publish.target.lapp.model.PushSharePersonInfo;
import com.dornemex.abi.publish.target.lapp.model.PushTriggerTypeEnum;
import com.dornemex.abi.publish.target.lapp.push.AbstractPushMessageResult;
import com.dornemex.abi.publish.target.lapp.push.AbstractPushMessageService;
import com.dornemex.abi.publish.target.lapp.push.PushMessageServiceFactory;
import com.dornemex.abi.publish.target.lapp.strategy.ILappStrategy;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schema.model.SchemaAttrVO;
import com.dornemex.abi.util.DateUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.ModelBookUtil;
import com.dornemex.abi.util.URLUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * <p>
 * Description: 执行定时任务的业务逻辑对类，导出文件、生成轻会话、发送消息等均在此方法中。
 * </p>
 */
public class PushScheduleExecuteDomian {

    /**
     * Used both as the key of the context map built in executePush and as the URL parameter name
     * in saveLappAnalysis and saveLappContent, so the value put in the map under this key is the
     * one that appears in both URLs.
     */
    private static final String ACCOUNT_ID = "accountId";

    /**
     * The request prefix handed to saveLappContent is joined directly in front of this path with
     * no separator, so a prefix such as /ctx gives /ctx/abi/lappEntrance.do.
     */
    private static String LAPP_ENTRANCE = "/abi/lappEntrance.do"; // 定时推送功能，"金蝶+"中，记录一个轻会话pushRecord对应的url入口


    /**
     * Supplies the account id, user id and locale, and is passed to every lazily built domain when
     * that domain is first created.
     */
    private UserContext userContext;

    private LappDao lappDao;

    private IDBExecutor dbExecutor;

    /**
     * Shared by every collaborator; executePush and saveErrorInfo each open a required transaction
     * on it and always end it in a finally block.
     */
    private ITransactionManagement tx;

    private PublishInfoDao publishInfoDao;

    private LappDomain lappDomain;

    /**
     * Passed to the data-preparation step, the lapp domain, the push-service factory, the copy of
     * this class and the publish domain used in deleteGarbage.
     */
    private IScheduleEngine scheduleEngine;

    private ExceptionLogDomain exceptionLogDomain;

    private DsbTimingPushDomain dsbTimingPushDomain;

    private LappSyncDomain lappSyncDomain;

    /**
     * A second instance of this class, built on first use with the same executor, context,
     * transaction manager and engine; savePushInfo writes error logs through it.
     */
    private PushScheduleExecuteDomian pushScheduleExecuteDomian;

    /**
     * Replaced with a fresh registrar lookup on every getLappStrategyImpl call, so it only holds
     * the most recent result.
     */
    private ILappStrategy lappStrategy;

    /**
     * The setters only store references. Domains that a lazy getter has already built keep the
     * values they were created with, so all four setters must be called before any public method
     * runs.
     */
    public void setUserContext(UserContext uc) {
        this.userContext = uc;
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

    // 初始化执行轻会话的domain相关domain
    private LappDao getLappDao() {
        // Each lazy getter builds its object once, from the fields as they are at that moment, and
        // returns the same object afterwards.
        if (lappDao == null) {
            lappDao = new LappDao(dbExecutor);
        }
        return lappDao;
    }

    private LappDomain getLappDomain() {
        if (lappDomain == null) {
            lappDomain = new LappDomain(userContext, tx, dbExecutor, scheduleEngine);
        }
        return lappDomain;
    }

    protected PublishInfoDao getPublishInfoDao() {
        if (publishInfoDao == null) {
            publishInfoDao = new PublishInfoDao(dbExecutor);
        }
        return publishInfoDao;
    }

    private ExceptionLogDomain getExceptionLogDomain() {
        if (exceptionLogDomain == null) {
            exceptionLogDomain = new ExceptionLogDomain(tx, dbExecutor);
        }
        return exceptionLogDomain;
    }

    private DsbTimingPushDomain getDsbTimingPushDomain() {
        if (dsbTimingPushDomain == null) {
            dsbTimingPushDomain = new DsbTimingPushDomain(dbExecutor, userContext, tx);
        }
        return dsbTimingPushDomain;
    }

    private LappSyncDomain getLappSyncDomain() {
        if (this.lappSyncDomain == null) {
            lappSyncDomain = new LappSyncDomain(userContext, tx, dbExecutor);
        }
        return lappSyncDomain;
    }

    public PushScheduleExecuteDomian getPushScheduleExecuteDomian() {
        if (pushScheduleExecuteDomian == null) {
            // The copy takes this instance's collaborators only when it is created; setter calls
            // made later on this instance do not reach it.
            pushScheduleExecuteDomian = new PushScheduleExecuteDomian();
            pushScheduleExecuteDomian.setDBExecutor(dbExecutor);
            pushScheduleExecuteDomian.setUserContext(userContext);
            pushScheduleExecuteDomian.setTx(tx);
            pushScheduleExecuteDomian.setScheduleEngine(scheduleEngine);
        }
        return pushScheduleExecuteDomian;
    }

    private ILappStrategy getLappStrategyImpl() {
        // A null result means no ILappStrategy implementation is registered. It becomes a
        // RuntimeException, so building a URL fails before any parameter is added.
        this.lappStrategy = CustomStrategyRegistrar.getStrategy(ILappStrategy.class);
        if (this.lappStrategy == null) {
            throw new RuntimeException("cannot found the implement of ILappStrategy.");
        }
        return this.lappStrategy;
    }

    /**
     * 执行一次定时推送：取推送来源的数据，打包发布，在轻应用上保存分析与分享，按推送目标发送消息并记下推送记录。
     * 发布之后保存轻会话失败时删去这次的发布。
     */
    public void executePush(String configId, String paramPathPrefix) throws Exception {
        // A missing configuration, or one without an id, stops the push before any data is
        // prepared or packaged.
        LappSchedulePushConfigModel pushConfigModel = getPushConfigById(configId);
        if (pushConfigModel == null || pushConfigModel.getId() == null) {
            throw new TimedPushNotFound();
        }
        // The same random tag is given to data extraction and then to savePublish, which links the
        // package to the data prepared for this run.
        String tag = UUID.randomUUID().toString();
        TimingPushPrepareDataContext prepareContext = new TimingPushPrepareDataContext();
        prepareContext.setConfigId(configId);
        // Extraction runs before the publish transaction is opened and is not rolled back if
        // packaging later fails.
        prepareContext.extractBySchedule(userContext, tx, dbExecutor, scheduleEngine, tag, FromType.timingPushRobot);

        // savePublishInfo fills this list with the files it writes while packaging, so they can be
        // deleted if the save fails.
        List<IFile> savedQingFiles = new ArrayList<IFile>();
        PublishPO publishPO;
        try {
            tx.beginRequired();
            publishPO = savePublish(tag, configId, null, savedQingFiles);
        } catch (Exception e) {
            // On failure the packaged files are deleted and the transaction is marked for rollback
            // before the exception is rethrown. The finally block then ends the transaction, so
            // the remote calls below always run after it is closed.
            FileFactory.clearFile(savedQingFiles);
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
        Map<String, String> lappContext = new HashMap<String, String>(4);
        lappContext.put(ACCOUNT_ID, userContext.getAccountId());
        // Read from a system property and null if the property is unset; saveLappAnalysis sends it
        // as the analysis scene.
        lappContext.put("scene", System.getProperty("abi.lightapp.scene"));
        Map<String, String> yzjInfo = new HashMap<String, String>(4);
        // Only userName is set. addSharePersonInfo also reads userPictureFiled, which is therefore
        // null for pushes started here.
        yzjInfo.put("userName", IntegratedHelper.getUserName(userContext.getUserId()));
        try {
            // Passes a null thumbnail and immediatelyPush false, so the push record saved at the
            // end is typed SCHEDULED.
            saveLappContent(null, paramPathPrefix, pushConfigModel, publishPO, yzjInfo, lappContext, false);
        } catch (ScheduleException e) {
            // Only a ScheduleException leads to cleanup, and the analysis id passed is null, so
            // only the publish is deleted. Any other exception, such as a LappException from
            // savePushInfo, propagates and leaves the publish in place.
            deleteGarbage(pushConfigModel, null, publishPO.getId());
            throw e;
        }
    }

    //保存新的publish，打包分析对象、添加配置，打包，最后保存到 Publish中
    public PublishPO savePublish(String tag, String configId, Map<String, String> lappContext, List<IFile> savedQingFiles) throws AbstractIntegratedException, PersistentModelParseException, PersistentModelTooModernException, PublishException, SQLException, XmlParsingException, IOException {
        // Loads the configuration again by id and, unlike executePush, does not check it for null.
        // addSystemTime changes the name on the object loaded here, and getPublishPO copies that
        // name into the publish.
        LappSchedulePushConfigModel pushConfigModel = getPushConfigById(configId);
        addSystemTime(pushConfigModel);
        PublishPO publishPO = getPublishPO(pushConfigModel);
        savePublishInfo(tag,pushConfigModel, publishPO, savedQingFiles);
        return publishPO;
    }

    public String saveLappContent(String thumbnailFileName, String sParamPathPrefix, LappSchedulePushConfigModel pushConfigModel,
            PublishPO publishPO, Map<String, String> yzjInfo, Map<String, String> lappContext, boolean immediatelyPush) throws AbstractException, InterruptedException {
        String analysisId = null;
        String sView = null;
        String viewType = null;//添加dashboard类别的小轻应用
        // Schema type 1 gives view "10" with a SQUARE view type, type 0 gives LONGER with a null
        // view, and any other value gives DASHBOARD with a null view.
        if (pushConfigModel.getSchemaType() == 1) {
            sView = "10";
            viewType = ViewTypeEnum.SQUARE.toPersistance();

        } else if(pushConfigModel.getSchemaType() == 0){
            viewType = ViewTypeEnum.LONGER.toPersistance();
        } else {
            viewType = ViewTypeEnum.DASHBOARD.toPersistance();//dashboard
        }

        String lappEntranceUrlPrefix = sParamPathPrefix + LAPP_ENTRANCE;
        String saveLappAnalysisStr = saveLappAnalysis(thumbnailFileName, pushConfigModel, lappContext, publishPO,
                lappEntranceUrlPrefix, sView, viewType);
        // A null response from saveLappAnalysis is treated as a failed request and raised as a
        // ScheduleException with code 4300104.
        if (saveLappAnalysisStr == null) {
            throw new ScheduleException(
                    Messages.getMLS(userContext, "failToSendRequest", "发送请求失败", Messages.ProjectName.ABI_THEME), 4300104);
        }

        HttpRequestSuccessResult saveLappAnalysis = JsonUtil.decodeFromString(saveLappAnalysisStr,
                HttpRequestSuccessResult.class);
        // A non-null data field counts as success and is read as a map holding the new analysis
        // id. Otherwise the same response text is decoded again as an error result (see the else
        // branch at the end).
        if (saveLappAnalysis.getData() != null) {
            @SuppressWarnings("unchecked")
            Map<String, String> analysisMap = (Map<String, String>) saveLappAnalysis.getData();
            analysisId = analysisMap.get("id");

            //get largeThumb
            thumbnailFileName = analysisMap.get("largeThumb");
            String sharePersonInfoStr = addSharePersonInfo(pushConfigModel, yzjInfo, lappContext, analysisId);
            if (sharePersonInfoStr == null) {
                throw new ScheduleException(
                        Messages.getMLS(userContext, "failToSendRequest", "发送请求失败", Messages.ProjectName.ABI_THEME), 4300104);
            }

            HttpRequestSuccessResult sharePersonInfo = JsonUtil.decodeFromString(sharePersonInfoStr,
                    HttpRequestSuccessResult.class);
            if (sharePersonInfo.getData() != null) {
                // The share response data is read as a URL string, and only its sharingTargetId
                // parameter is kept.
                String sharingTargetId = URLUtil.getUrlParam((String) sharePersonInfo.getData(), "sharingTargetId");

                // The message URL carries accountId, publishId, analysisId, sharingTargetId and
                // view, plus the strategy's extra parameters. The analysis URL built in
                // saveLappAnalysis instead carries the tag and no analysis or sharing id.
                lappEntranceUrlPrefix = URLUtil.appendParamToUrl(lappEntranceUrlPrefix, ACCOUNT_ID,
                        lappContext.get(ACCOUNT_ID));
                lappEntranceUrlPrefix = URLUtil.appendParamToUrl(lappEntranceUrlPrefix, "publishId", publishPO.getId());
                lappEntranceUrlPrefix = URLUtil.appendParamToUrl(lappEntranceUrlPrefix, "analysisId", analysisId);
                lappEntranceUrlPrefix = URLUtil.appendParamToUrl(lappEntranceUrlPrefix, "sharingTargetId",
                        sharingTargetId);
                lappEntranceUrlPrefix = URLUtil.appendParamToUrl(lappEntranceUrlPrefix, "view", sView);
                lappEntranceUrlPrefix = getLappStrategyImpl().addExtraParamsToUrl(lappEntranceUrlPrefix);
                PushTargetType pushTargetType = PushTargetType.fromPersistance(pushConfigModel.getPushTargetType());
                // The push service is chosen by the configuration's target type, and the same
                // message call then works for any target.
                AbstractPushMessageService pushMessageService = PushMessageServiceFactory.createPushMessageServcie(pushTargetType, userContext, tx, dbExecutor, scheduleEngine);
                // The interruption check runs after the analysis and share are saved on the server
                // and before the message is sent.
                ServerRequestInvokeContext.staticCheckInterrupt(ServerRequestInvokeContext.get());
                AbstractPushMessageResult pushMessageResult = pushMessageService.doPush(lappEntranceUrlPrefix, pushConfigModel, thumbnailFileName,
                        analysisId, publishPO.getId());
                // The record is written only after doPush returns, and savePushInfo decides from
                // the result's error code whether a record is kept.
                savePushInfo(pushConfigModel, pushMessageResult, publishPO, analysisId, immediatelyPush);

            } else {
                // A share response without data is decoded as an error, and its message and code
                // are passed on in the ScheduleException.
                HttpRequestErrorResult httpRequestErrorResult = JsonUtil.decodeFromString(sharePersonInfoStr,
                        HttpRequestErrorResult.class);
                throw new ScheduleException(httpRequestErrorResult.getErrorMessage(),
                        httpRequestErrorResult.getErrorCode());
            }
        } else {
            HttpRequestErrorResult httpRequestErrorResult = JsonUtil.decodeFromString(saveLappAnalysisStr,
                    HttpRequestErrorResult.class);
            throw new ScheduleException(httpRequestErrorResult.getErrorMessage(), httpRequestErrorResult.getErrorCode());
        }
        // Returned only when the analysis, the share, the push and the record step all got past
        // their checks; every failure path throws.
        return analysisId;
    }

    //删除analysis及其所有关系
    public void deleteAnalysis(String configId, String analysisId) throws AbstractIntegratedException, LappException {
        // A null analysis id does nothing, which is why deleteGarbage can pass null when only the
        // publish needs removing.
        if (analysisId != null) {
            PushRecord yzjPushRecord = new PushRecord();
            yzjPushRecord.setAnalysisId(analysisId);
            yzjPushRecord.setConfigId(configId);
            getLappDomain().deleteAnalysis(yzjPushRecord);
        }
    }


    //保存发布信息
    public void savePublishInfo(String tag, LappSchedulePushConfigModel pushConfigModel, PublishPO publishPO, List<IFile> savedQingFiles) throws AbstractIntegratedException,
            PublishException, SQLException, PersistentModelParseException, PersistentModelTooModernException, XmlParsingException, IOException {
        String configId = pushConfigModel.getId();
        int schemaSourceType = pushConfigModel.getSchemaType();
        PublishSourceEnum publishSourceEnum = PublishSourceEnum.valueOf(pushConfigModel.getSourceType());
        AbstractPublishSourceModel  abstractPublishSourceModel = null;
        // Dashboard sources are loaded by the dashboard push domain. Its parse error is rewrapped
        // as the core PersistentModelParseException, and a licence check failure becomes a
        // PublishEncryptedLicenseException that keeps the message and error code.
        if (publishSourceEnum == PublishSourceEnum.dashboard) {
            try {
                abstractPublishSourceModel = getDsbTimingPushDomain().loadPublishDashboardModel(pushConfigModel.getId(),
                        2);
            } catch (com.dornemex.abi.dashboard.exception.PersistentModelParseException e) {
                throw new PersistentModelParseException(e);
            } catch (EncryptedLicenseCheckException e) {
                throw new PublishEncryptedLicenseException(e.getMessage(), e.getErrorCode());
            }
        } else {
            // Other sources read the stored schema bytes and outside references by config id and
            // parse them into a ModelBook.
            byte[] schemaContentBytes = getLappDao().getSchemaContent(configId);
            List<OutsideReference> outsideRef = getLappDao().loadSchemaRef(configId);
            ModelBook modelBook = ModelBookUtil.fromByte(schemaContentBytes);
            // References are fixed on the parsed book before it is wrapped, so the publish is
            // saved with resolved references.
            modelBook.fixReferences(outsideRef);
            abstractPublishSourceModel = new PublishSchemaModel();
            SchemaAttrVO schemaAttr = new SchemaAttrVO();
            // The schema attribute takes the configuration's schema type as its source and is
            // flagged as the default.
            schemaAttr.setSource(schemaSourceType);
            schemaAttr.setIsDefault(true);
            ((PublishSchemaModel)abstractPublishSourceModel).setSchemaAttr(schemaAttr);
            ((PublishSchemaModel)abstractPublishSourceModel).setSchemaContent(modelBook);
        }
        // Kind 2 matches the publish target type set in getPublishPO. A null schedule engine is
        // passed here, while deleteGarbage passes the real one.
        AbstractPublishManageDomain publishManageDomain = PublishManageDomainFactory.getPublishManageDomain(2, userContext, tx, dbExecutor, null);
        List<AbstractPublishSourceModel> abstractPublishSourceModelList = new ArrayList<AbstractPublishSourceModel>(1);
        abstractPublishSourceModelList.add(abstractPublishSourceModel);
        // The source list always holds exactly one model. savedQingFiles collects the files
        // written by this call so the caller can remove them.
        publishManageDomain.savePublishByModel(tag, publishPO, null, abstractPublishSourceModelList, savedQingFiles);
    }

    //保存轻会话，即保存需要分享的分析
    public String saveLappAnalysis(String thumbnailFileName, LappSchedulePushConfigModel pushConfigModel, Map<String, String> lappContext,
            PublishPO publishPO, String lappEntranceUrl, String sView, String viewType) throws AbstractException {
        LappAnalysisInfo lappAnalysisInfo = new LappAnalysisInfo();
        lappAnalysisInfo.setAuthorizedUsers(null);
        lappAnalysisInfo.setDescription(pushConfigModel.getDescText());
        lappAnalysisInfo.setLayoutType(pushConfigModel.getLayoutType());
        lappAnalysisInfo.setName(pushConfigModel.getName());
        // The parent id comes from LappHelper rather than from the configuration, so every pushed
        // analysis is placed under the same parent it returns.
        lappAnalysisInfo.setParentId(LappHelper.getLappAnalysisParentId());
        String serviceId = lappContext.get("scene");
        lappAnalysisInfo.setScene(serviceId);
        lappAnalysisInfo.setLargeThumb(thumbnailFileName);
        lappAnalysisInfo.setViewType(viewType);
        // The analysis URL gets tag, accountId, publishId and view in that order, and then the
        // strategy's extra parameters.
        String url = URLUtil.appendParamToUrl(lappEntranceUrl, "tag", pushConfigModel.getTagId());
        url = URLUtil.appendParamToUrl(url, ACCOUNT_ID, lappContext.get(ACCOUNT_ID));
        url = URLUtil.appendParamToUrl(url, "publishId", publishPO.getId());
        url = URLUtil.appendParamToUrl(url, "view", sView);
        url = getLappStrategyImpl().addExtraParamsToUrl(url);
        lappAnalysisInfo.setUrl(url);
        Map<String, String> paramMap = new HashMap<String, String>(16);
        paramMap.put("model", JsonUtil.encodeToString(lappAnalysisInfo));
        // The caller is identified to the light-app API by the config id with the ROBOT_PUSH user
        // type, not by the current user's id.
        paramMap.put("lappUserId", pushConfigModel.getId());
        paramMap.put("lappUserType", LappUserContext.UserType.ROBOT_PUSH.toPersistance());
        paramMap.put("datacenterUUID", getLappSyncDomain().getSyncedDatacenterUUID());
        paramMap.put("webShare", "true");
        // Returns the raw response text; saveLappContent treats null as a failed request and
        // decodes anything else as JSON.
        return LappHelper.post(LappApiEnum.QING_SCHEDULE_PUSH_SAVE_ANALYSIS_URL, null, null, paramMap);
    }


    public String addSharePersonInfo(LappSchedulePushConfigModel pushConfigModel, Map<String, String> yzjInfo,
            Map<String, String> lappContext, String analysisId) throws LappException {
        PushSharePersonInfo pushSharePersonInfo = new PushSharePersonInfo();
        pushSharePersonInfo.setAnalysisId(analysisId);
        // Reads the avatar and creator name from the map supplied by the caller; a missing key
        // leaves that field null.
        pushSharePersonInfo.setAvatar(yzjInfo.get("userPictureFiled"));
        pushSharePersonInfo.setCreatorName(yzjInfo.get("userName"));
        // The creator id is the config id, which is the same value sent as lappUserId.
        pushSharePersonInfo.setCreatorId(pushConfigModel.getId());
        Map<String, String> paramMap = new HashMap<String, String>(16);
        paramMap.put("model", JsonUtil.encodeToString(pushSharePersonInfo));
        paramMap.put("webShare", "true");
        paramMap.put("lappUserId", pushConfigModel.getId());
        paramMap.put("lappUserType", LappUserContext.UserType.ROBOT_PUSH.toPersistance());
        return LappHelper.post(LappApiEnum.QING_SCHEDULE_PUSH_ADD_SHARE_URL, null, null, paramMap);

    }

    public void savePushInfo(LappSchedulePushConfigModel pushConfigModel, AbstractPushMessageResult pushMessageResult,
            PublishPO publishPO, String analysisId, boolean immediatelyPush) throws AbstractIntegratedException, LappException, InterruptedException {
        String userId = userContext.getUserId();
        try {

            // A null result or error code 0 saves the record. Code 4300114 saves the record, logs
            // the error against it and then throws. Any other code throws without saving a record.
            if (pushMessageResult == null || pushMessageResult.getErrorCode() == 0) {

                savePushRecord(pushConfigModel, publishPO, analysisId, userId, immediatelyPush);

            } else if (pushMessageResult.getErrorCode() == 4300114) {
                // 推送记录仍保存，同时记录异常信息
                String recordId = savePushRecord(pushConfigModel, publishPO, analysisId, userId, immediatelyPush);
                ExceptionLog exceptionLog = new ExceptionLog();
                exceptionLog.bindException(
                        new LappException(pushMessageResult.getErrorMessage(), pushMessageResult.getErrorCode()));
                // The error log is written through the second instance, whose saveErrorInfo opens
                // and ends its own required transaction.
                getPushScheduleExecuteDomian().saveErrorInfo(recordId, exceptionLog);
                throw new LappException(pushMessageResult.getErrorMessage(), pushMessageResult.getErrorCode());
            } else {
                throw new LappException(pushMessageResult.getErrorMessage(), pushMessageResult.getErrorCode());
            }
        } catch (SQLException e) {
            // SQLExceptions from saving the record or from saveErrorInfo are wrapped as
            // ExecuteSqlException; the LappExceptions thrown above pass through unchanged.
            throw new ExecuteSqlException("fail to save pushrecord", e);
        }

    }

    private String savePushRecord(LappSchedulePushConfigModel pushConfigModel, PublishPO publishPO, String analysisId,
            String userId, boolean immediatelyPush) throws AbstractIntegratedException, SQLException {
        String recordId;
        PushRecord pushRecord = new PushRecord();
        pushRecord.setConfigId(pushConfigModel.getId());
        pushRecord.setName(pushConfigModel.getName());
        pushRecord.setAnalysisId(analysisId);
        pushRecord.setPublishId(publishPO.getId());
        // Manual pushes are typed MANUALLY and all others SCHEDULED. executePush always passes
        // false.
        if (immediatelyPush) {
            pushRecord.setTriggerType(PushTriggerTypeEnum.MANUALLY);
        } else {
            pushRecord.setTriggerType(PushTriggerTypeEnum.SCHEDULED);
        }
        // The id returned by the DAO becomes the bizId of any error log written for this push.
        recordId = getLappDao().savePushRecord(pushRecord, userId);
        return recordId;
    }

    /**
     * Tags the log with the record id and the ROBOT_PUSH type before inserting it. Only
     * AbstractIntegratedException and SQLException mark a rollback, but the transaction is ended
     * in every case.
     */
    public void saveErrorInfo(String recordId, ExceptionLog exceptionLog)
            throws AbstractIntegratedException, SQLException {
        try {
            tx.beginRequired();
            exceptionLog.setBizId(recordId);
            exceptionLog.setBizTypeEnum(ExceptionLogBizTypeEnum.ROBOT_PUSH);
            getExceptionLogDomain().insert(exceptionLog);
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    private void addSystemTime(LappSchedulePushConfigModel yzjPushConfigModel) {
        // Without a name rule the name is left as is. With one, the current date is formatted in
        // the user's locale using the rule, so a name of Weekly becomes Weekly- followed by the
        // formatted date.
        if (yzjPushConfigModel.getNameRule() != null) {
            Locale locale = userContext.getIi18nContext().getLanManager().getLocale();
            String dateStr = DateUtils.date2StrByLang(locale, yzjPushConfigModel.getNameRule(), new Date());
            yzjPushConfigModel.setName(yzjPushConfigModel.getName() + "-" + dateStr);
        }
    }

    // 如果推送失败则需要删除垃圾数据，包括分享分析和报表打包所产生的垃圾
    public void deleteGarbage(LappSchedulePushConfigModel yzjPushConfigModel, String analysisId, String publishId) {
        try {
            // Analysis removal is attempted first; when it fails with one of the caught
            // exceptions, the publish is left in place.
            deleteAnalysis(yzjPushConfigModel.getId(), analysisId);
            if (publishId != null) {
                // 定时推送的场景
                AbstractPublishManageDomain abstractPublishManageDomain = PublishManageDomainFactory
                        .getPublishManageDomain(2, userContext, tx, dbExecutor,
                                scheduleEngine);
                // Uses the NoTx deletion; when called from executePush, the publish transaction
                // has already been ended.
                abstractPublishManageDomain.deletePublishInfoNoTx(publishId);
            }
        } catch (LappException e) {
            // The three listed failures are only logged, so cleanup never hides the exception the
            // caller is about to rethrow; runtime exceptions still propagate.
            LogUtil.error("delete publish info error", e);
        } catch (AbstractIntegratedException e) {
            LogUtil.error("delete publish info error", e);
        } catch (PublishException e) {
            LogUtil.error("delete publish info error", e);
        }
    }




    //根据配置id查询对应的配置对象
    public LappSchedulePushConfigModel getPushConfigById(String configId)
            throws AbstractIntegratedException, ExecuteSqlException {
        LappSchedulePushConfigModel pushConfigModel = null;
        try {
            // May return null when nothing is stored for the id; callers such as executePush and
            // isMyOwnConfig check for that themselves.
            pushConfigModel = getLappDao().loadPushConfigById(configId);
        } catch (AbstractIntegratedException e) {
            throw e;
        } catch (SQLException e) {
            throw new ExecuteSqlException("fail to get yzjpush config model", e);
        }
        return pushConfigModel;
    }

    //根据配置对象生成待打包发布的对象
    public PublishPO getPublishPO(LappSchedulePushConfigModel pushConfigModel) {
        // The id is derived from a fresh random UUID, so every run creates a new publish instead
        // of overwriting an earlier one.
        String publishId = PublishUtil.getPublishId(UUID.randomUUID().toString());

        PublishPO publishPO = new PublishPO();
        publishPO.setCarryData(true);
        publishPO.setCanAnalysis(false);
        publishPO.setId(publishId);
        // Creation and update times come from two separate Date calls and can differ by a few
        // milliseconds.
        publishPO.setCreateTime(new Date());
        publishPO.setUpdateTime(new Date());
        publishPO.setImport(false);
        publishPO.setCreatorId(userContext.getUserId());
        publishPO.setModifierId(userContext.getUserId());
        publishPO.setName(pushConfigModel.getName());
        // The path holds the config id, which links the publish back to the configuration it was
        // made from.
        publishPO.setPath(pushConfigModel.getId());
        publishPO.setTagId(pushConfigModel.getTagId());
        // Target type 2 is the same kind number that savePublishInfo and deleteGarbage use to
        // obtain the publish domain.
        publishPO.setPublishTargetType(2);
        publishPO.setPublishSourceType(PublishSourceEnum.valueOf(pushConfigModel.getSourceType()));
        publishPO.setSchemaId("currentAnalysisState");
        publishPO.setSpaceId(pushConfigModel.getSpaceId());
        publishPO.setTimingPush(true); // 定时推送
        return publishPO;
    }

    //判断当前用户是否为配置所在数据空间的成员
    public boolean isMyOwnConfig(String configId) throws ExecuteSqlException, AbstractIntegratedException {
        boolean myOwnConfig = false;
        String userId = userContext.getUserId();
        LappSchedulePushConfigModel pushModel = getPushConfigById(configId);
        // Returns false when no configuration exists for the id or when the current user is not a
        // member of its space.
        if (pushModel != null && SpaceAccessUtil.isSpaceMember(userId, pushModel.getSpaceId())) {
            myOwnConfig = true;
        }
        return myOwnConfig;
    }


    public int loadPushTargetTypeByConfigId(String configId) throws AbstractIntegratedException, SQLException {
        // Delegates straight to the DAO, so SQLExceptions reach the caller unwrapped, unlike in
        // getPushConfigById.
        return getLappDao().loadPushTargetTypeByConfigId(configId);
    }

}
