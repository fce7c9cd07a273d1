/*
 * Request handlers for publishing, pushing and thumbnails, each taking a string-keyed parameter
 * map and returning a serialized response byte array built by ResponseUtil. Most handlers wrap
 * their work in a try block so a thrown exception becomes an error response instead of
 * propagating; a few decode or parse input before that block. Domain and DAO helpers are built on
 * first use from the inherited userContext, tx, dbExecutor and scheduleEngine, then cached in
 * fields so later calls on the same instance reuse them. Push-configuration handlers read a
 * numeric push target type, convert it with PushTargetType.fromPersistance and let
 * LappSchedulePushDomainFactory pick the matching domain. Subclasses supply the Lapp user context
 * and several loader handlers.
 */
package com.dornemex.abi.publish.target.lapp;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dornemex.abi.collaboration.access.CheckSpacePermit;
import com.dornemex.abi.collaboration.access.SpaceAccessUtil;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.collaboration.domain.CollaborationLockDomain;
import com.dornemex.abi.collaboration.model.CollaborationLock;
import com.dornemex.abi.common.framework.server.msgpublish.ServerChannelMessagePublisher;
import com.dornemex.abi.core.model.ExecutingModelWrapper;
import com.dornemex.abi.core.model.ModelJsonDecoder;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.data.exception.CronExpressionParseException;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.domain.ExportDomain;
import com.dornemex.abi.domain.SquareExecuteDomain;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.publish.AbstractPublishManageService;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.lapp.model.LappSchedulePushConfigModel;
import com.dornemex.abi.publish.lapp.model.LappUserContext;
import com.dornemex.abi.publish.lapp.model.PublishLappConfig;
import com.dornemex.abi.publish.lapp.model.ThirdPartyConfig;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PushRecordConfig;
import com.dornemex.abi.publish.model.PushTargetType;
import com.dornemex.abi.publish.target.lapp.model.LappPublishVO;
import com.dornemex.abi.publish.target.lapp.model.PublishedDataSourceInfoVO;
import com.dornemex.abi.publish.target.lapp.model.PushRecord;
import com.dornemex.abi.publish.target.lapp.push.AbstractLappSchedulePushConfigModel;
import com.dornemex.abi.publish.target.lapp.push.AbstractLappSchedulePushDomain;
import com.dornemex.abi.publish.target.lapp.push.LappSchedulePushDomainFactory;
import com.dornemex.abi.publish.thumbnail.domain.ThumbnailDomain;
import com.dornemex.abi.publish.thumbnail.model.ThumbnailInfo;
import com.dornemex.abi.publish.thumbnail.model.ThumbnailUrlModel;
import com.dornemex.abi.publish.thumbnail.model.ThumbnailVO;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.schedule.AbstractScheduleEngine;
import com.dornemex.abi.schema.model.SchemaContentVO;
import com.dornemex.abi.service.Associate;
import com.dornemex.abi.service.IExecutable;
import com.dornemex.abi.space.CollaborationSpacePermission;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.UserNameUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: AbstractLappService
 * @Description: 抽象Lapp发布返回底层信息
 */
public abstract class AbstractLappService extends AbstractPublishManageService implements IExecutable {

    /**
     * Parameter-map key for the publish id, shared by the schema, publish-info and thumbnail
     * handlers.
     */
    private static final String PUBLISH_ID = "publishId";

    /**
     * 资源类型拼接参数路径
     */
    private static final String PARAM_PATH_PREFIX = "paramPathPrefix";

    /**
     * Parameter-map key holding the numeric push target type; handlers run it through
     * Integer.parseInt before passing it to PushTargetType.fromPersistance.
     */
    private static final String PUSH_TARGET_TYPE = "pushTargetType";

    private static final String CONFIG_ID = "configId";

    /**
     * Parameter-map key read by loadPushRecordErrorInfo to select one push record.
     */
    private static final String PUSH_RECORD_ID = "pushRecordId";

    /**
     * Stays null until setDataSourceCreator is called; it is handed to every SquareExecuteDomain
     * built here and to updateLappThumbnail.
     */
    private AbstractDomain.IDataSourceCreator dataSourceCreator;

    /**
     * The cached helpers below are null until their getter first runs; handlers always go through
     * the getters, never the fields.
     */
    private LappDomain lappDomain;

    private LappSyncDomain lappSyncDomain;

    private ThumbnailDomain thumbnailDomain;

    private PublishInfoDao publishInfoDao;

    private CollaborationLockDomain collaborationLockDomain;

    private static final String APPID = "qing";

    /**
     * 获取Lapp用户上下文
     */
    protected abstract LappUserContext getLappContext(String appId);

    /**
     * 获取画中画领域
     */
    public ThumbnailDomain getThumbnailDomain() {
        // Built once on the first call from the shared context objects, then the same instance is
        // returned to loadPublishInfo and the thumbnail handlers.
        if (thumbnailDomain == null) {
            thumbnailDomain = new ThumbnailDomain(userContext, tx, dbExecutor, scheduleEngine);
        }
        return thumbnailDomain;
    }

    /**
     * 设置数据源创建器
     * 
     * @param dataSourceCreator
     */
    public void setDataSourceCreator(AbstractDomain.IDataSourceCreator dataSourceCreator) {
        this.dataSourceCreator = dataSourceCreator;
    }

    /**
     * Narrows the inherited return type to LappDomain, so handlers can call Lapp-specific methods
     * such as loadSchema and updateLappThumbnail without a cast.
     */
    @Override
    protected LappDomain getPublishManageDomain() {
        if (lappDomain == null) {
            lappDomain = new LappDomain(userContext, tx, dbExecutor, scheduleEngine);
        }
        return lappDomain;
    }

    /**
     * Unlike the other domains, the sync domain is built without the schedule engine; only
     * finishSync uses it.
     */
    protected LappSyncDomain getLappSyncDomain() {
        if (lappSyncDomain == null) {
            lappSyncDomain = new LappSyncDomain(userContext, tx, dbExecutor);
        }
        return lappSyncDomain;
    }

    /**
     * The DAO needs only the database executor; loadPublishInfo uses it to look up the raw publish
     * record.
     */
    protected PublishInfoDao getPublishInfoDao() {
        if (publishInfoDao == null) {
            publishInfoDao = new PublishInfoDao(dbExecutor);
        }
        return publishInfoDao;
    }

    /**
     * getCollaborationLockDomain:获取冲突加锁领域对象
     * 
     */
    private CollaborationLockDomain getCollaborationLockDomain() {
        // The lock domain takes its constructor arguments in a different order (tx, dbExecutor,
        // userContext) from the other domains built in this class.
        if (collaborationLockDomain == null) {
            collaborationLockDomain = new CollaborationLockDomain(tx, dbExecutor, userContext);
        }
        return collaborationLockDomain;
    }

    /**
     * Plain result holder for configuring Lapp contexts for several users: success starts true,
     * the three lists stay null until set, and othersCount defaults to 0.
     */
    public static class LappContextResult {
        /**
         * 是否全部配置成功
         */
        private boolean success = true;
        /**
         * 配置成功的用户信息列表
         */
        private List<Map<String, String>> authorizedUsers;
        /**
         * 配置失败的用户名字列表
         */
        private List<String> failedUserNames;
        /**
         * 配置失败的用户Id列表
         */
        private List<String> failedUserIds;
        
        private int othersCount;

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public List<Map<String, String>> getAuthorizedUsers() {
            return authorizedUsers;
        }

        public void setAuthorizedUsers(List<Map<String, String>> authorizedUsers) {
            this.authorizedUsers = authorizedUsers;
        }

        public List<String> getFailedUserNames() {
            return failedUserNames;
        }

        public void setFailedUserNames(List<String> failedUserNames) {
            this.failedUserNames = failedUserNames;
        }
        
        public List<String> getFailedUserIds() {
            return failedUserIds;
        }

        public void setFailedUserIds(List<String> failedUserIds) {
            this.failedUserIds = failedUserIds;
        }

        public int getOthersCount() {
            return othersCount;
        }

        public void setOthersCount(int othersCount) {
            this.othersCount = othersCount;
        }

    }

    /**
     * Renders the square model decoded from the modelWrapper JSON to a PNG in a new temporary
     * export file and answers with that file's name, not the image bytes. A size parse failure or
     * a bad modelWrapper throws before the try block, so it propagates instead of becoming an
     * error response.
     */
    @Associate(data = true)
    public byte[] exportSquareImg(Map<String, String> params) {
        String modelWrapper = params.get("modelWrapper");
        String height = params.get("height");
        String width = params.get("width");
        SquareExecuteDomain executeDomain = createSquareExecuteDomain();
        ExportDomain exportDomain = new ExportDomain();
        IFile exportFile = FileFactory.newTempFile(TempFileType.EXPORT);
        // Default size 250 by 120; each dimension is replaced only by a non-empty parameter, so
        // width "400" with no height gives 400 by 120.
        int iwidth = 250;
        int iheight = 120;
        if (height != null && !height.isEmpty()) {
            iheight = Integer.parseInt(height);
        }
        if (width != null && !width.isEmpty()) {
            iwidth = Integer.parseInt(width);
        }
        // Decoding happens outside the try block, so malformed model JSON is not converted into an
        // error response here.
        ExecutingModelWrapper emw=ModelJsonDecoder.decodeForExecuting(modelWrapper);
        try {
            exportDomain.doExportSquareImage(iwidth,iheight,exportFile,emw.getSquareModel(),
                    executeDomain, "png");
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
        // Only the temp file's name goes back to the caller; the file itself stays in temporary
        // export storage.
        ResponseSuccessWrap wrap = new ResponseSuccessWrap(exportFile.getName());
        return ResponseUtil.output(wrap);
    }

    /**
     * Builds a fresh execute domain per call, bound to the current data-source creator and the
     * user's i18n context.
     */
    private SquareExecuteDomain createSquareExecuteDomain() {
        SquareExecuteDomain domain = new SquareExecuteDomain(dataSourceCreator);
        domain.setI18nContext(userContext.getIi18nContext());
        return domain;
    }

    /**
     * 加载Schema信息
     */
    public byte[] loadLappSchema(Map<String, String> params) {
        // A missing publishId is passed on as null; the domain decides what that means.
        String publishId = params.get(PUBLISH_ID);
        try {
            SchemaContentVO rs = getPublishManageDomain().loadSchema(publishId);
            return ResponseUtil.output(new ResponseSuccessWrap(rs));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Description 加载Schema信息（含操作权限）
     * @param params
     * @return
     */
    public byte[] loadLappSchemaWithOper(Map<String, String> params) {
        // Answers with a map holding the schema under "schemaContentVo" and the operation list for
        // the same publish id under "operation".
        String publishId = params.get(PUBLISH_ID);
        try {
            SchemaContentVO rs = getPublishManageDomain().loadSchema(publishId);
            Map<String, Object> result = new HashMap<>();
            result.put("schemaContentVo", rs);
            result.put("operation", getPublishManageDomain().loadPublishOperList(publishId, null, true, false));
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Description 获取发布数据源信息
     * @param params
     * @return
     */
    public byte[] getPublishedDataSourceInfo(Map<String, String> params) {
        // Both the tag and the publish id are passed straight to the domain, which builds the
        // data-source description.
        String tag = params.get("tag");
        String publishId = params.get(PUBLISH_ID);
        try {
            PublishedDataSourceInfoVO publishedDataSourceInfoVO = getPublishManageDomain()
                    .getPublishedDataSourceInfo(publishId, tag);
            return ResponseUtil.output(new ResponseSuccessWrap(publishedDataSourceInfoVO));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Description 获取原始数据集抽取时间
     * @param params
     * @return
     */
    public byte[] getExtractDataTime(Map<String, String> params) {
        // Looks up the extraction time by tag alone; no publish id is involved.
        String tag = params.get("tag");
        try {
            String extractDataTime = getPublishManageDomain().getExtractDataTime(tag);
            return ResponseUtil.output(new ResponseSuccessWrap(extractDataTime));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Title: loadPublishInfo
     * @Description: 查询发布信息
     * @return
     */
    public byte[] loadPublishInfo(Map<String, String> params) {
        String publishId = params.get(PUBLISH_ID);
        try {
            // A null record means the publish no longer exists; the caller then gets a success
            // response whose payload is null rather than an error.
            PublishPO publishInfo = getPublishInfoDao().getPublishInfoByInfoId(publishId);
            if (publishInfo == null) {
                // 上架已被删除
                return ResponseUtil.output(new ResponseSuccessWrap(null));
            }
            // The view object is assembled from the stored record, then enriched with permissions,
            // thumbnail info and the user's cancelled-operation map.
            LappPublishVO vo = new LappPublishVO();
            // The fixed value 2 is set for every view object this handler returns.
            vo.setPublishTargetType(2);
            vo.setId(publishId);
            vo.setSpaceId(publishInfo.getSpaceId());
            vo.setCreatorId(publishInfo.getCreatorId());
            vo.setModifierId(publishInfo.getModifierId());
            // 权限处理
            getPublishManageDomain().setPublishPermissionInfo(vo);
            // 查询画中画
            ThumbnailInfo thumbnailInfo = getThumbnailDomain().loadThumbnailInfoByPublishId(publishId);
            vo.setThumbnailInfo(thumbnailInfo);
            // The no-operation map comes from loadUserCancelPermission for the same publish id.
            vo.setNoOperValueMap(getPublishManageDomain().loadUserCancelPermission(publishId));
            return ResponseUtil.output(new ResponseSuccessWrap(vo));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Title: loadPublishInfoByPublishIdArr
     * @Description: 通过publishId数组查询对应发布信息
     * @return
     */
    public byte[] loadPublishInfoByPublishIdArr(Map<String, String> params) {
        try {
            // publishIdArr must be a JSON array of strings; a decoding failure is caught and
            // returned as an error response.
            String[] publishIdArr = JsonUtil.decodeFromString(params.get("publishIdArr"), String[].class);
            List<LappPublishVO> lappPublishVOList = getPublishManageDomain().loadPublishInfoByPublishIdArr(publishIdArr);
            return ResponseUtil.output(new ResponseSuccessWrap(lappPublishVOList));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Description 获取有读取权限的数据进行分页返回
     * @return
     */
    @CollaborationSpacePermission
    public byte[] loadAllPublishInfosByPagination(Map<String, String> params) {
        try {
            // Sort field and order are passed through unchecked; fullName is true only for the
            // text "true" in any case, so a missing value means false.
            String[] publishIdArr = JsonUtil.decodeFromString(params.get("publishIdArr"), String[].class);
            String sortField = params.get("sortField");
            String sortOrder = params.get("sortOrder");
            boolean fullName = Boolean.parseBoolean(params.get("fullName"));
            return ResponseUtil.output(new ResponseSuccessWrap(
                    getPublishManageDomain().loadAllPublishInfosByPagination(publishIdArr, sortField, sortOrder, fullName)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Description: 保存画中画
     * @return
     */
    public byte[] saveThumbnailInfo(Map<String, String> params) {
        String thumbnailInfoJsonString = params.get("thumbnailInfo");
        // overWrite follows the same parse rule: anything other than "true" in any case, or a
        // missing key, gives false.
        boolean overWrite = Boolean.parseBoolean(params.get("overWrite"));
        String userId = userContext.getUserId();
        // The thumbnail JSON is decoded before the try block, so a decode failure propagates
        // instead of producing an error response.
        ThumbnailInfo thumbnailInfo = ModelJsonDecoder.decode(thumbnailInfoJsonString, ThumbnailInfo.class);
        try {
            // Saves as the current user; the result is the saved thumbnail view rather than a
            // plain flag.
            ThumbnailVO thumbnailVO = getThumbnailDomain().saveThumbnailInfo(thumbnailInfo, userId, overWrite, null);
            return ResponseUtil.output(new ResponseSuccessWrap(thumbnailVO));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Description 获取画中画信息
     * @return
     */
    public byte[] getThumbnailInfo(Map<String, String> params) {
        String publishId = params.get(PUBLISH_ID);
        try {
            ThumbnailInfo thumbnailInfo = getThumbnailDomain().loadThumbnailInfoByPublishId(publishId);
            return ResponseUtil.output(new ResponseSuccessWrap(thumbnailInfo));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Description: 更新画中画信息
     * @return
     */
    public byte[] updateThumbnailInfo(Map<String, String> params) {
        String thumbnailInfoJsonString = params.get("thumbnailInfo");
        // publishName is passed along with the decoded thumbnail so the domain can save or update
        // under that name.
        String publishName = params.get("publishName");
        String userId = userContext.getUserId();
        ThumbnailInfo thumbnailInfo = ModelJsonDecoder.decode(thumbnailInfoJsonString, ThumbnailInfo.class);
        try {
            getThumbnailDomain().saveOrUpdateThumbnailInfo(thumbnailInfo, userId, publishName);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Description 保存配置信息
     * @param params
     * @return
     */
    @CheckSpacePermit(pattern = "configModel.lappSchedulePushConfigModel.spaceId")
    public byte[] saveConfigInfo(Map<String, String> params) {
        // Saves a push configuration: the config JSON is decoded once generically to read the push
        // target type, the matching domain re-parses it into its own model, the thumbnail path is
        // rewritten, then the domain stores it with the model books and scene data.
        String tag = params.get("tag");
        String modelBookStr = params.get("modelBook");
        String thumbnailModelBookStr = params.get("thumbnailModelBook");
        String configStr = params.get("configModel");
        String dsbPublishId = params.get("dsbPublishId");
        String scene = params.get("scene");
        String paramPathPrefix = params.get(PARAM_PATH_PREFIX);
        ModelBook thumbnailModelBook = ModelJsonDecoder.decode(thumbnailModelBookStr, ModelBook.class);

        // This first decode runs outside the try block; malformed JSON or a missing nested config
        // model throws out of the handler.
        int pushTarget = JsonUtil.decodeFromString(configStr, AbstractLappSchedulePushConfigModel.class).getLappSchedulePushConfigModel().getPushTargetType();
        try {
            PushTargetType pushTargetType = PushTargetType.fromPersistance(pushTarget);
            AbstractLappSchedulePushDomain domain = LappSchedulePushDomainFactory.createDomain(pushTargetType, userContext, tx, dbExecutor, scheduleEngine);
            AbstractLappSchedulePushConfigModel pushConfigModel = domain.parseToModel(configStr);
            LappSchedulePushConfigModel lappSchedulePushConfigModel = pushConfigModel.getLappSchedulePushConfigModel();
            // Must run before domain.saveConfigInfo so the stored thumbnail path already carries
            // the image-library folder.
            setQingFileTypeOfThumbnailUrlModel(lappSchedulePushConfigModel);

            domain.saveConfigInfo(tag, pushConfigModel, modelBookStr, thumbnailModelBook, paramPathPrefix, dsbPublishId, scene);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }

    }

    /**
     * @Description 加载配置信息
     * @param params
     * @return
     */
    @CheckSpacePermit
    public byte[] loadConfigInfo(Map<String, String> params) {
        // Parsed outside the try block, so a missing or non-numeric pushTargetType throws
        // NumberFormatException out of the handler.
        int pushTarget = Integer.parseInt(params.get("pushTargetType"));
        String spaceId = params.get("spaceId");

        try {
            PushTargetType pushTargetType = PushTargetType.fromPersistance(pushTarget);
            AbstractLappSchedulePushDomain domain = LappSchedulePushDomainFactory.createDomain(pushTargetType, userContext, tx, dbExecutor, scheduleEngine);
            // Loads every config of that target type for the space; the third argument is left
            // null here.
            List<? extends AbstractLappSchedulePushConfigModel> modelList = domain.loadConfigInfo(spaceId,pushTargetType, null);
            // For each loaded model, reads the nested config's modifierId and fills its
            // modifierName, so the client gets display names rather than bare ids.
            UserNameUtil.fixUserNameByUserId(modelList, AbstractLappSchedulePushConfigModel::getLappSchedulePushConfigModel,
                    LappSchedulePushConfigModel::getModifierId, LappSchedulePushConfigModel::setModifierName);
            return ResponseUtil.output(new ResponseSuccessWrap(modelList));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Description: 将thumbnailPath中的青文件类型设置为图片库目录
     * @param lappSchedulePushConfigModel
     */
    private void setQingFileTypeOfThumbnailUrlModel(LappSchedulePushConfigModel lappSchedulePushConfigModel) {
        // Parses the JSON thumbnail path, sets its file type to the image-library subfolder and
        // writes the re-serialized JSON back into the config; a null or empty path is left
        // untouched.
        String thumbnailPath = lappSchedulePushConfigModel.getThumbnailPath();
        if (StringUtils.isNotEmpty(thumbnailPath)) {
            ThumbnailUrlModel thumbnailUrlModel = ThumbnailUrlModel.fromJsonObject(thumbnailPath);
            String qingFileType = PersistentFileType.IMAGE_LIBRARY.getSubFolder();
            thumbnailUrlModel.setQingFileType(qingFileType);
            thumbnailPath = thumbnailUrlModel.toJsonObject();
            lappSchedulePushConfigModel.setThumbnailPath(thumbnailPath);
        }
    }

    /**
     * @Description 更新配置信息
     * @return
     */
    @CheckSpacePermit(type = SpaceResourceEnum.LAPP_PUSH, pattern = "configModel.lappSchedulePushConfigModel.id")
    public byte[] updateConfigInfo(Map<String, String> params) {
        // Permission is checked on the config id inside the JSON, so only an existing push config
        // the user may reach can be updated.
        String configStr = params.get("configModel");
        String paramPathPrefix = params.get(PARAM_PATH_PREFIX);
        int pushTarget = JsonUtil.decodeFromString(configStr, AbstractLappSchedulePushConfigModel.class)
                .getLappSchedulePushConfigModel().getPushTargetType();
        try {
            PushTargetType pushTargetType = PushTargetType.fromPersistance(pushTarget);
            AbstractLappSchedulePushDomain domain = LappSchedulePushDomainFactory
                    .createDomain(pushTargetType, userContext, tx, dbExecutor, scheduleEngine);
            AbstractLappSchedulePushConfigModel pushConfigModel = domain.parseToModel(configStr);
            LappSchedulePushConfigModel lappSchedulePushConfigModel = pushConfigModel.getLappSchedulePushConfigModel();
            String thumbnailPath = lappSchedulePushConfigModel.getThumbnailPath();
            // Only a path containing "{" is treated as a JSON thumbnail model and rewritten; a
            // plain path string is kept as it is, whereas saveConfigInfo rewrites any non-empty
            // path.
            if (StringUtils.isNotEmpty(thumbnailPath) && thumbnailPath.indexOf("{") > -1) {
                setQingFileTypeOfThumbnailUrlModel(lappSchedulePushConfigModel);
            }
            domain.updateConfigInfo(pushConfigModel, paramPathPrefix);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Description 删除配置信息
     * @param params
     * @return
     */
    @CheckSpacePermit(type = SpaceResourceEnum.LAPP_PUSH, pattern = "configId")
    public byte[] deleteConfigInfo(Map<String, String> params) {
        // The space id is not taken from the request but derived from the config id, so it always
        // matches the config being deleted.
        String configId = params.get(CONFIG_ID);
        // Parsed before the try block, so a bad pushTargetType throws out of the handler.
        int pushTarget = Integer.parseInt(params.get(PUSH_TARGET_TYPE));

        try {
            PushTargetType pushTargetType = PushTargetType.fromPersistance(pushTarget);
            AbstractLappSchedulePushDomain domain = LappSchedulePushDomainFactory.createDomain(pushTargetType, userContext, tx, dbExecutor, scheduleEngine);
            String spaceId = SpaceAccessUtil.convertToSpaceId(configId, SpaceResourceEnum.LAPP_PUSH);
            domain.deleteConfigInfo(configId, spaceId);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Description: 加载所有推送记录
     * @return
     */
    @CheckSpacePermit(type = SpaceResourceEnum.LAPP_PUSH, pattern = "configId")
    public byte[] loadAllPushRecord(Map<String, String> params) {
        // Returns every push record of the config; access is checked against the config id by the
        // annotation.
        String configId = params.get(CONFIG_ID);
        try {
            return ResponseUtil
                    .output(new ResponseSuccessWrap(getPublishManageDomain().loadAllPushRecord(configId)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Description: 获取异常推送记录
     */
    public byte[] loadPushRecordErrorInfo(Map<String, String> params) {
        // Looks up error details for one push record; unlike the other record handlers it carries
        // no space-permission annotation.
        String pushRecordId = params.get(PUSH_RECORD_ID);
        try {
            return ResponseUtil.output(new ResponseSuccessWrap(getPublishManageDomain().loadPushRecordErrorInfo(pushRecordId)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Description: 删除推送记录
     * @return
     */
    @CheckSpacePermit(type = SpaceResourceEnum.LAPP_PUSH, pattern = "arrYzjPushRecordModel.*.configId")
    public byte[] deletePushRecord(Map<String, String> params) {
        // Each element of the decoded JSON array is re-encoded and decoded again as a PushRecord,
        // turning generic JSON values into typed records; this conversion runs outside the try
        // block. An empty array yields an empty list for the domain.
        String yzjPushRecordModelJsonString = params.get("arrYzjPushRecordModel");
        List<String> yzjPushRecordModelList = JsonUtil.decodeFromString(yzjPushRecordModelJsonString, List.class);
        List<PushRecord> yzjPushRecordList = new ArrayList<>(yzjPushRecordModelList.size());
        for (int i = 0; i < yzjPushRecordModelList.size(); i++) {
            PushRecord yzjPushRecord = ModelJsonDecoder.decode(JsonUtil.encodeToString(yzjPushRecordModelList.get(i)), PushRecord.class);
            yzjPushRecordList.add(yzjPushRecord);
        }
        try {
            // The domain deletes the records together with their associated analysis data in one
            // call.
            getPublishManageDomain().deletePushRecordAndAnalysis(yzjPushRecordList);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Description: 更新配置的定时开关状态
     * @return
     */
    @CheckSpacePermit(type = SpaceResourceEnum.LAPP_PUSH, pattern = CONFIG_ID)
    public byte[] updateScheduleState(Map<String, String> params) {
        String configId = params.get(CONFIG_ID);
        // Any value other than "true" in any case, including a missing one, turns the schedule
        // off.
        boolean openSchedule = Boolean.parseBoolean(params.get("openSchedule"));
        String paramPathPrefix = params.get(PARAM_PATH_PREFIX);
        // getOrDefault substitutes the user id only when the key is absent; a key present with a
        // null value stays null.
        String spaceId = params.getOrDefault("spaceId", userContext.getUserId());
        try {
            getPublishManageDomain().updateScheduleState(spaceId, openSchedule, configId, paramPathPrefix);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Description 加载推送配置的模型
     * @return
     */

    @CheckSpacePermit(type = SpaceResourceEnum.LAPP_PUSH, pattern = CONFIG_ID)
    public byte[] loadPushSchema(Map<String, String> params) {
        // The schema is returned under the single key "model"; a bad pushTargetType throws
        // NumberFormatException before the try block.
        String configId = params.get(CONFIG_ID);
        int pushTarget = Integer.parseInt(params.get(PUSH_TARGET_TYPE));

        try {
            AbstractLappSchedulePushDomain domain = LappSchedulePushDomainFactory.createDomain(PushTargetType.fromPersistance(pushTarget), userContext, tx, dbExecutor, scheduleEngine);
            ModelBook modelBook = domain.loadPushSchema(configId);
            Map<String, Object> rs = new HashMap<>();
            rs.put("model", modelBook);
            return ResponseUtil.output(new ResponseSuccessWrap(rs));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }


    /**
     * @Description 更新推送配置的模型
     */

    @CheckSpacePermit(type = SpaceResourceEnum.LAPP_PUSH, pattern = CONFIG_ID)
    public byte[] updatePushSchema(Map<String, String> params) {
        String configId = params.get(CONFIG_ID);
        int pushTarget = Integer.parseInt(params.get(PUSH_TARGET_TYPE));
        // The model JSON is passed to the domain as a raw string without decoding here.
        String jsonModelBook = params.get("model");

        try {
            AbstractLappSchedulePushDomain domain = LappSchedulePushDomainFactory.createDomain(PushTargetType.fromPersistance(pushTarget), userContext, tx, dbExecutor, scheduleEngine);
            domain.updatePushSchema(configId, jsonModelBook);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Description 更新Lapp缩略图，生成成功后通过消息通道推送图片路径
     * @param params
     * @return
     */
    @Associate(data = true)
    public byte[] updateLappThumbnail(Map<String, String> params) {
        // Renders a new Lapp thumbnail through the publish domain with a fresh square domain and
        // the subclass's Lapp context for lappUserType, then pushes the image path to the client's
        // subscription and also returns it.
        String lappId = params.get("lappId");
        String schemaId = params.get("schemaId");
        String subscribeKey = params.get("subscribeKey");
        String clientId = params.get("fromPageClientId");
        String lappUserType = params.get("lappUserType");
        try {
            String imagePath = getPublishManageDomain().updateLappThumbnail(
                    createSquareExecuteDomain(),
                    lappId,
                    schemaId,
                    getLappContext(lappUserType),
                    dataSourceCreator);
            // A null or empty path is not published; the response still reports success, carrying
            // that empty path.
            if (!StringUtils.isEmpty(imagePath)) {
                ServerChannelMessagePublisher.publish(clientId,subscribeKey,imagePath);
            }
            return ResponseUtil.output(new ResponseSuccessWrap(imagePath));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Description 获取cron表达式按下次执行时间
     * @param params
     * @return
     */
    public byte[] cronExpression(Map<String, String> params) {
        // Returns the upcoming run times computed for the cron expression as strings.
        String cronExpression = params.get("cron");
        try {
            List<String> result = AbstractScheduleEngine.cronExpression(cronExpression);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch (java.text.ParseException e) {
            CronExpressionParseException exception = new CronExpressionParseException(e);
            return ResponseUtil.output(exception);
        }
    }

    /**
     * 加载第三方发布相关配置信息
     */
    public abstract byte[] loadThirdPartyConfig(Map<String, String> params);

    /**
     * 更新第三方配置
     */
    public byte[] updateThirdPartyConfig(Map<String, String> params) {
        try {
            // Decodes the config and answers with the stored result of the save-or-update, not the
            // input object.
            ThirdPartyConfig thirdPartyConfig = JsonUtil.decodeFromString(params.get("thirdPartyConfig"), ThirdPartyConfig.class);
            ThirdPartyConfig result = getPublishManageDomain().saveOrUpdateThirdPartyConfig(thirdPartyConfig);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 删除第三方配置
     */
    public byte[] deleteThirdPartyConfig(Map<String, String> params) {
        try {
            // No identifier is read from the parameters; the domain decides which third-party
            // config to delete.
            getPublishManageDomain().deleteThirdPartyConfig();
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 发布同步完成
     */
    public byte[] finishSync(Map<String, String> params) {
        try {
            // Marks the sync identified by the data-center UUID as finished through the sync
            // domain.
            String datacenterUUID = params.get("datacenterUUID");
            getLappSyncDomain().finishSync(datacenterUUID);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Title: loadDatacenterInfo
     * @Description: 数据中心拉取
     * @return
     */
    public abstract byte[] loadDatacenterInfo(Map<String, String> params);

    /**
     * 获取Lapp配置
     */
    public abstract byte[] getLappContext(Map<String, String> params);

    /**
     * 根据Id列表批量获取Lapp配置
     */
    public abstract byte[] getLappContextsByIds(Map<String, String> params);

    /**
     * @Description 加载有权限用户的Lapp配置
     * @param params
     * @return
     */
    public abstract byte[] loadPermissionLappContexts(Map<String, String> params);

    /**
     * @Description 将模型创建时间和修改时间的时间戳格式化为日期时间
     * @param params
     * @return
     */
    public byte[] updateModelTime(Map<String, String> params) {
        try {
            // Both arrays hold epoch-millisecond strings, and each non-empty entry is replaced in
            // place by its formatted date time; empty entries stay as they are.
            ArrayList<String> createTimes = JsonUtil.decodeFromString(params.get("arrCreateTime"), ArrayList.class);
            ArrayList<String> updateTimes = JsonUtil.decodeFromString(params.get("arrUpdateTime"), ArrayList.class);
            // The loop length comes from createTimes, so with 2 create times and 3 update times
            // the third update time is returned unformatted.
            int len = createTimes.size();
            Map<String,List<String>> result = new HashMap<>(len);
            for(int i = 0; i < len; i++){
                String createTime = createTimes.get(i);
                if(!StringUtils.isEmpty(createTime)){
                    // Long.parseLong rejects non-numeric text; the NumberFormatException is caught
                    // below and returned as an error response.
                    createTimes.set(i,IntegratedHelper.formatDateTime(new Date(Long.parseLong(createTime))));
                }
                // The size check keeps a shorter update array from causing an index error; missing
                // positions are simply skipped.
                if(updateTimes.size() > i && !StringUtils.isEmpty(updateTimes.get(i))){
                    updateTimes.set(i,IntegratedHelper.formatDateTime(new Date(Long.parseLong(updateTimes.get(i)))));
                }
            }
            result.put("arrCreateTime",createTimes);
            result.put("arrUpdateTime",updateTimes);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 批量更新发布的Lapp配置
     */
    public byte[] updatePublishLappConfigs(Map<String, String> params) {
        try {
            // The anonymous TypeToken keeps the generic element type, so Gson builds
            // PublishLappConfig objects rather than generic maps.
            List<PublishLappConfig> publishLappConfigs = new Gson().fromJson(params.get("publishLappConfigs"),
                    new TypeToken<List<PublishLappConfig>>() {
                    }.getType());
            getPublishManageDomain().updatePublishLappConfigs(publishLappConfigs);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 根据用户Id列表获取所有Lapp配置
     */
    public abstract byte[] getAllLappContextsByUserIds(Map<String, String> params);

    /**
     * @Description 加载推送记录配置信息
     * @param params
     * @return
     */
    @CheckSpacePermit(needRoles = "ADMIN",errorCode = 23771014)
    public byte[] loadPushRecordConfigInfo(Map<String, String> params) {
        try {
            // Requires the ADMIN role through the annotation; a missing or non-numeric
            // pushTargetType is caught and returned as an error.
            int pushTargetType = Integer.parseInt(params.get(PUSH_TARGET_TYPE));
            // Without a spaceId key the current user's id is used, matching the default in
            // saveLappPushRecordConfig.
            String spaceId = params.getOrDefault("spaceId", userContext.getUserId());
            PushRecordConfig lappStorageSetVO = getPublishManageDomain()
                    .loadPushRecordConfigInfo(spaceId, pushTargetType);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(lappStorageSetVO);
            interestInBehavior(wrap,0L,null);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Description 保存推送记录配置
     * @param params
     * @return
     */
    @CheckSpacePermit(needRoles = "ADMIN",errorCode = 23771014)
    public byte[] saveLappPushRecordConfig(Map<String, String> params) {
        try {
            int pushTargetType = Integer.parseInt(params.get(PUSH_TARGET_TYPE));
            String strategy = params.get("strategy");
            String value = params.get("value");
            // The config is built field by field from the request, with the owner always set to
            // the current user.
            PushRecordConfig lappPushRecordConfig = new PushRecordConfig();
            lappPushRecordConfig.setUserId(userContext.getUserId());
            lappPushRecordConfig.setPushTargetType(pushTargetType);
            lappPushRecordConfig.setStrategy(strategy);
            lappPushRecordConfig.setValue(value);
            // Same space default as loadPushRecordConfigInfo, so a config saved without spaceId is
            // found again by a load without it.
            lappPushRecordConfig.setSpaceId(params.getOrDefault("spaceId", userContext.getUserId()));
            getPublishManageDomain().saveLappPushRecordConfig(lappPushRecordConfig);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(true);
            interestInBehavior(wrap,0L,null);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * @Description 获取所有模型可下钻目标路径及命中数量
     * @param params
     * @return
     */
    public byte[] loadHitNumberOfAllPath(Map<String, String> params) {
        try {
                // The publish ids and current type are passed to the domain, which computes every
                // reachable path with its hit count.
                List<String> publishIds = JsonUtil.decodeFromStringToList(params.get("arrPublishIds"), String.class);
                String currentType = params.get("currentType");
                return ResponseUtil.output(new ResponseSuccessWrap(
                        getPublishManageDomain().getHitNumberOfAllPath(publishIds,currentType)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Locks a single push config: the key comes from LappDomain.getConfigLockedKey, so the lock is
     * per config within the given space, and the stored lock is returned as a view object.
     */
    @CheckSpacePermit
    public byte[] acquireLock(Map<String, String> params) {
        String spaceId = params.get("spaceId");
        String configId = params.get(CONFIG_ID);
        boolean isExplicitLock = Boolean.parseBoolean(params.get("isExplicitLock"));
        try {
            // isExplicitLock is true only for the text "true"; the same flag value is expected
            // when releasing.
            CollaborationLock lockInfo = getCollaborationLockDomain()
                    .acquireLock(LappDomain.getConfigLockedKey(configId), isExplicitLock, spaceId);
            return ResponseUtil.output(new ResponseSuccessWrap(AbstractThemeManageDomain.lockToVO(lockInfo)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * releaseLock:释放锁
     * 
     */
    @CheckSpacePermit
    public byte[] releaseLock(Map<String, String> params) {
        String spaceId = params.get("spaceId");
        String configId = params.get(CONFIG_ID);
        boolean isExplicitLock = Boolean.parseBoolean(params.get("isExplicitLock"));
        try {
            // Derives the key the same way as acquireLock, so a release matches the lock taken for
            // that config id; note that spaceId comes first here.
            getCollaborationLockDomain().releaseLock(spaceId, LappDomain.getConfigLockedKey(configId), isExplicitLock);
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
}
