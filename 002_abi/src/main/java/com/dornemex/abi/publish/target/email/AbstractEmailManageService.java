/*
 * Request entry points for email push configuration, senders, push records, schemas and edit
 * locks. Each method reads string parameters from a map, delegates to the email config domain,
 * EmailManageService, the exception log domain or the collaboration lock domain, and returns
 * serialized response bytes. Methods that build their own response catch every exception and
 * return it as an error response instead of throwing. Methods that delegate to EmailManageService
 * return its bytes directly. All collaborators are built lazily from the inherited userContext,
 * tx, dbExecutor and scheduleEngine, and cached on the instance.
 */
package com.dornemex.abi.publish.target.email;

import com.dornemex.abi.collaboration.access.CheckSpacePermit;
import com.dornemex.abi.collaboration.access.CheckSpacePermits;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.collaboration.domain.CollaborationLockDomain;
import com.dornemex.abi.collaboration.model.CollaborationLock;
import com.dornemex.abi.core.model.ModelJsonDecoder;
import com.dornemex.abi.exceptionlog.domain.ExceptionLogDomain;
import com.dornemex.abi.exceptionlog.model.ExceptionLog;
import com.dornemex.abi.exceptionlog.model.ExceptionLogBizTypeEnum;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.publish.AbstractPublishManageService;
import com.dornemex.abi.publish.model.PublishOperModelVO;
import com.dornemex.abi.publish.model.PushRecordConfig;
import com.dornemex.abi.publish.target.email.domain.AbstractEmailConfigDomain;
import com.dornemex.abi.publish.target.email.domain.EmailConfigManageDomain;
import com.dornemex.abi.publish.target.email.model.EmailConfig;
import com.dornemex.abi.publish.target.email.model.EmailSendLog;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.push.email.EmailManageService;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.UserNameUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * email管理，服务入口
 * 
 */
public abstract class AbstractEmailManageService extends AbstractPublishManageService
{
    /**
     * Request parameter key, shared by the save, update and schedule-state methods.
     */
    private final static String PUBLISHED_RUNTIME_URL = "publishedRuntimeUrl";

    /**
     * Request parameter key, shared by the schedule, schema and lock methods.
     */
    private final static String CONFIG_ID = "configId";

    private EmailConfigManageDomain emailConfigManageDomain;

    private EmailManageService emailManageService;

    private ExceptionLogDomain exceptionLogDomain;

    private CollaborationLockDomain collaborationLockDomain;

    /**
     * Overrides the base getter with a covariant return type, so the methods below can call
     * email-specific domain operations without a cast. Built once, and it is the only collaborator
     * given the schedule engine.
     */
    @Override
    protected EmailConfigManageDomain getPublishManageDomain()
    {
        if (this.emailConfigManageDomain == null)
        {
            this.emailConfigManageDomain =
                    new EmailConfigManageDomain(this.userContext, this.tx, this.dbExecutor, this.scheduleEngine);
        }
        return this.emailConfigManageDomain;
    }

    /**
     * Configured with the user context, executor and transaction right after construction; this
     * happens only once per instance.
     */
    private EmailManageService getEmailManageService()
    {
        if (this.emailManageService == null)
        {
            this.emailManageService = new EmailManageService();
            this.emailManageService.setUserContext(this.userContext);
            this.emailManageService.setDBExecutor(this.dbExecutor);
            this.emailManageService.setTx(this.tx);
        }
        return emailManageService;
    }

    private ExceptionLogDomain getExceptionLogDomain()
    {
        if (this.exceptionLogDomain == null)
        {
            this.exceptionLogDomain = new ExceptionLogDomain(this.tx, this.dbExecutor);
        }
        return exceptionLogDomain;
    }

    private CollaborationLockDomain getCollaborationLockDomain()
    {
        if (this.collaborationLockDomain == null)
        {
            this.collaborationLockDomain =
                    new CollaborationLockDomain(this.tx, this.dbExecutor, this.userContext);
        }
        return this.collaborationLockDomain;
    }

    @CheckSpacePermit
    public byte[] getUserEmailSender(Map<String, String> params)
    {
        // Passes the raw params through; the response bytes are produced entirely by the service.
        return getEmailManageService().getUserEmailSender(params);
    }

    /**
     * 保存发件人配置
     *
     * @param params emailSender: 发件人信息
     * @return
     */
    @CheckSpacePermits({@CheckSpacePermit(type = SpaceResourceEnum.EMAIL_SENDER, pattern = "emailSender.id", skipIfAbsent = true),
            @CheckSpacePermit(pattern = "emailSender.spaceId")})
    public byte[] saveEmailSender(Map<String, String> params)
    {
        return getEmailManageService().saveEmailSender(params);
    }

    /**
     * 保存邮件配置，新增邮件配置
     *
     * <pre>
     * {
     *   tag: 定时tag,
     *   eamilConfModel: 邮件配置,
     *   publishedRuntimeUrl: URL信息,
     *   dsbPublishId: 场景发布id,
     *   scene: 场景信息,
     *   sceneModel: 场景模型
     * }
     * </pre>
     *
     * @return 成功标识
     */
    @CheckSpacePermit(pattern = "eamilConfModel.spaceId") // 对eamilConfModel.spaceId进行权限校验
    public byte[] saveEmailConfig(Map<String, String> params)
    {
        // Parameter keys, including the spelling of eamilConfModel, must match what clients send.
        // The scene model JSON reaches the domain as a string, without being parsed here.
        try
        {
            String tag = params.get("tag");
            String publishedRuntimeUrl = params.get(PUBLISHED_RUNTIME_URL);
            String eamilConfModelStr = params.get("eamilConfModel");
            String dsbPublishId = params.get("dsbPublishId");
            String scene = params.get("scene");
            EmailConfig emailConfig = JsonUtil.decodeFromString(eamilConfModelStr, EmailConfig.class);
            // 外部传入的场景模型
            String sceneModelJson = params.get("sceneModel");
            getPublishManageDomain().saveEmailConfig(tag, emailConfig, sceneModelJson, publishedRuntimeUrl,
                    dsbPublishId, scene);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(true);
            interestInBehavior(wrap, 0L, null);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            // Any failure, including a JSON decode error, is turned into an error response rather
            // than thrown.
            return ResponseUtil.output(e);
        }
    }

    /**
     * 修改定时器相关配置
     *
     * <pre>
     * {
     *   eamilConfModel: 邮件配置,
     *   publishedRuntimeUrl: URL信息
     * }
     * </pre>
     *
     * @return 成功标识
     */
    @CheckSpacePermit(type = SpaceResourceEnum.EMAIL_PUSH, pattern = "eamilConfModel.id")
    public byte[] updateEmailConfig(Map<String, String> params)
    {
        // Only the config and the runtime URL are read, so tag, scene and scene model are not
        // changed by an update.
        try
        {
            String publishedRuntimeUrl = params.get(PUBLISHED_RUNTIME_URL);
            String eamilConfModelStr = params.get("eamilConfModel");
            EmailConfig emailConfig = JsonUtil.decodeFromString(eamilConfModelStr, EmailConfig.class);
            getPublishManageDomain().updateEmailConfig(emailConfig, publishedRuntimeUrl);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(true);
            interestInBehavior(wrap, 0L, null);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    @CheckSpacePermit
    public byte[] loadEmailConfigs(Map<String, String> params)
    {
        try
        {
            String spaceId = params.get("spaceId");
            List<EmailConfig> emailConfigs = getPublishManageDomain().loadEmailConfigs(spaceId);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(emailConfigs);
            // Modifier names are filled in from modifier ids on each loaded config before the
            // response is serialized.
            UserNameUtil.fixUserNameByUserId(emailConfigs, EmailConfig::getModifierId, EmailConfig::setModifierName);
            interestInBehavior(wrap, 0L, null);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 测试邮箱连接
     *
     * @param params emailSender: 发件人信息
     * @return
     */
    public byte[] connectTest(Map<String, String> params)
    {
        // Delegates directly and returns the service's bytes; no exception handling happens in
        // this layer.
        return getEmailManageService().connectTest(params);
    }

    /**
     * 根据定时Id来删除配置信息
     *
     * @param params
     * @return
     */
    @CheckSpacePermit(type = SpaceResourceEnum.EMAIL_PUSH, pattern = "id")
    public byte[] deleteEmailConfigById(Map<String, String> params)
    {
        try
        {
            String id = params.get("id");
            getPublishManageDomain().deleteEmailConfigById(id);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(true);
            interestInBehavior(wrap, 0L, null);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 根据推送源获取推送配置信息
     *
     * @return
     */
    @CheckSpacePermit(type = SpaceResourceEnum.EMAIL_PUSH, pattern = "path")
    public byte[] loadPublishInfos(Map<String, String> params)
    {
        try
        {
            String path = params.get("path");
            // Unlike most methods here, the response is output without the interestInBehavior
            // call.
            return ResponseUtil.output(new ResponseSuccessWrap(getPublishManageDomain().loadPublishInfos(path)));
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 根据定时Id获取异常信息
     * 
     * @return
     */
    public byte[] loadExceptionLog(Map<String, String> params)
    {
        try
        {
            String id = params.get("id");
            // The id is looked up together with the EMAIL_TIMING_PUSH business type, so only logs
            // of timed email pushes are returned.
            ExceptionLog exceptionLog =
                    getExceptionLogDomain().selectByBizIdAndBizType(id, ExceptionLogBizTypeEnum.EMAIL_TIMING_PUSH);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(exceptionLog);
            interestInBehavior(wrap, 0L, null);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 删除推送发布信息
     * 
     * @param params
     * @return
     */
    @CheckSpacePermit(type = SpaceResourceEnum.EMAIL_PUSH, pattern = "arrEmailSendLogModel.*.configId")
    public byte[] deleteEmailPublishInfoById(Map<String, String> params)
    {
        try
        {
            String emailSendLogModelJsonString = params.get("arrEmailSendLogModel");
            // Decoded as a raw List. Each element is then re-encoded to JSON and decoded as an
            // EmailSendLog, so for example [{"configId":"a"}] yields one log object.
            List<String> emailSendLogModelList = JsonUtil.decodeFromString(emailSendLogModelJsonString, List.class);
            // A null or empty list returns success at once, without calling the domain.
            if (emailSendLogModelList == null || emailSendLogModelList.size() == 0)
            {
                return ResponseUtil.output(new ResponseSuccessWrap(true));
            }
            List<EmailSendLog> emailSendLogList = new ArrayList<>(emailSendLogModelList.size());
            for (int i = 0; i < emailSendLogModelList.size(); i++)
            {
                EmailSendLog emailSendLog = ModelJsonDecoder
                        .decode(JsonUtil.encodeToString(emailSendLogModelList.get(i)), EmailSendLog.class);
                emailSendLogList.add(emailSendLog);
            }
            getPublishManageDomain().deleteEmailPublishInfoById(emailSendLogList);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(true);
            interestInBehavior(wrap, 0L, null);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 读取保存配置信息
     *
     * @param params publishTargetType: 推送目标类型, spaceId: 空间id
     * @return
     */
    @CheckSpacePermit(needRoles = "ADMIN", errorCode = 23771014)
    public byte[] loadPushRecordConfigInfo(Map<String, String> params)
    {
        try
        {
            // parseInt throws for a missing or non-numeric publishTargetType. That error is caught
            // below and returned as an error response.
            int pushTargetType = Integer.parseInt(params.get("publishTargetType"));
            String spaceId = params.get("spaceId");
            PushRecordConfig emailStorageSetVO = getPublishManageDomain().loadPushRecordConfigInfo(spaceId, pushTargetType);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(emailStorageSetVO);
            interestInBehavior(wrap, 0L, null);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 修改保存配置
     *
     * @param params publishTargetType: 推送目标类型, strategy: 策略, value: 值, spaceId: 空间id
     * @return
     */
    @CheckSpacePermit(needRoles = "ADMIN", errorCode = 23771014)
    public byte[] saveEmailPushRecordConfig(Map<String, String> params)
    {
        try
        {
            int pushTargetType = Integer.parseInt(params.get("publishTargetType"));
            String strategy = params.get("strategy");
            String value = params.get("value");
            PushRecordConfig emailPushRecordConfig = new PushRecordConfig();
            // The saved record config belongs to the current user and to the spaceId taken from
            // the request.
            emailPushRecordConfig.setUserId(this.userContext.getUserId());
            emailPushRecordConfig.setPushTargetType(pushTargetType);
            emailPushRecordConfig.setStrategy(strategy);
            emailPushRecordConfig.setValue(value);
            emailPushRecordConfig.setSpaceId(params.get("spaceId"));
            getPublishManageDomain().saveEmailPushRecordConfig(emailPushRecordConfig);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(true);
            interestInBehavior(wrap, 0L, null);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 加载PublishOperModel
     *
     * @param params biztag: 业务tag, isEdit: 是否为编辑
     * @return
     */
    public byte[] loadPublishOperModel(Map<String, String> params)
    {
        try
        {
            String biztag = params.get("biztag");
            // parseBoolean yields true only for "true" in any letter case, so a missing isEdit is
            // treated as a new config.
            boolean isEdit = Boolean.parseBoolean(params.get("isEdit"));
            if (isEdit)
            {
                // 编辑时根据传入值查询对应的tag
                biztag = getPublishManageDomain().loadEmailPushTagIdByBizTag(biztag);
            }
            // A tag that PublishUtil treats as a publish tag gets its parent publish permission
            // info; any other tag gets an empty PublishOperModelVO.
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(
                    PublishUtil.isPublish(biztag) ? getPublishManageDomain().loadParentPublishPermissionInfo(biztag)
                            : new PublishOperModelVO());
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 更新schedule状态
     *
     * @param params
     * @return
     */
    @CheckSpacePermit(type = SpaceResourceEnum.EMAIL_PUSH, pattern = "configId")
    public byte[] updateScheduleState(Map<String, String> params)
    {
        // Parameters are read before the try block. Map.get returns null for missing keys, and
        // parseBoolean turns a missing openSchedule into false.
        String configId = params.get(CONFIG_ID);
        boolean openSchedule = Boolean.parseBoolean(params.get("openSchedule"));
        String publishedRuntimeUrl = params.get(PUBLISHED_RUNTIME_URL);
        try
        {
            getPublishManageDomain().updateScheduleState(openSchedule, configId, publishedRuntimeUrl);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        }
        catch (Exception ex)
        {
            return ResponseUtil.output(ex);
        }
    }

    /**
     * 更新schema
     *
     * @param params
     * @return
     */
    @CheckSpacePermit(type = SpaceResourceEnum.EMAIL_PUSH, pattern = "configId")
    public byte[] updatePushSchema(Map<String, String> params)
    {
        String configId = params.get(CONFIG_ID);
        String jsonModelBook = params.get("model");

        String publishSourceType = params.get("publishSourceType");
        try
        {
            // The model JSON string and the publishSourceType text are passed through unparsed.
            getPublishManageDomain().updateEmailPushSchema(configId, publishSourceType, jsonModelBook);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        }
        catch (Exception ex)
        {
            return ResponseUtil.output(ex);
        }
    }

    /**
     * 获取schema
     *
     * @param params
     * @return
     */
    @CheckSpacePermit(type = SpaceResourceEnum.EMAIL_PUSH, pattern = "configId")
    public byte[] loadPushSchema(Map<String, String> params)
    {
        String configId = params.get(CONFIG_ID);

        String publishSourceType = params.get("publishSourceType");
        try
        {
            Map<String, Object> rs = new HashMap<>();
            // The schema is wrapped under the key "model", the same key updatePushSchema reads it
            // from.
            rs.put("model", getPublishManageDomain().loadEmailPushSchema(configId, publishSourceType));
            return ResponseUtil.output(new ResponseSuccessWrap(rs));
        }
        catch (Exception ex)
        {
            return ResponseUtil.output(ex);
        }
    }

    /**
     * 校验是否为自己的推送配置
     *
     * @param configId
     * @return
     */
    public byte[] isMyOwnPushConfig(String configId)
    {
        try
        {
            // Takes the config id directly rather than a parameter map; the domain decides
            // ownership.
            boolean rs = getPublishManageDomain().isMyOwnConfig(configId);
            return ResponseUtil.output(new ResponseSuccessWrap(rs));
        }
        catch (Exception ex)
        {
            return ResponseUtil.output(ex);
        }
    }

    /**
     * 校验cron表达式
     *
     * @param params {cronExpression:'cron'}
     * @return
     */
    public byte[] cronExpression(Map<String, String> params)
    {
        // The cron expression is validated entirely by the service, which also builds the
        // response.
        return this.getEmailManageService().cronExpression(params);
    }

    @CheckSpacePermit
    public byte[] acquireLock(Map<String, String> params)
    {
        String spaceId = params.get("spaceId");
        String configId = params.get(CONFIG_ID);
        boolean isExplicitLock = Boolean.parseBoolean(params.get("isExplicitLock"));
        try
        {
            // The lock key comes from the config id, so acquire and release for one config always
            // use the same key. The returned lock is converted with the theme domain's VO helper.
            CollaborationLock lockInfo = getCollaborationLockDomain().acquireLock(
                    AbstractEmailConfigDomain.getConfigLockedKey(configId), isExplicitLock, spaceId);
            return ResponseUtil.output(new ResponseSuccessWrap(AbstractThemeManageDomain.lockToVO(lockInfo)));
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    @CheckSpacePermit
    public byte[] releaseLock(Map<String, String> params)
    {
        String spaceId = params.get("spaceId");
        String configId = params.get(CONFIG_ID);
        boolean isExplicitLock = Boolean.parseBoolean(params.get("isExplicitLock"));
        try
        {
            // The argument order differs from acquireLock: here spaceId comes first, and the key
            // and explicit flag follow.
            getCollaborationLockDomain().releaseLock(spaceId,
                    AbstractEmailConfigDomain.getConfigLockedKey(configId), isExplicitLock);
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }
}
