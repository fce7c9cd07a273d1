/*
 * Base for the push services of each robot type. Subclasses supply the message model, the result
 * object, the click-through URL and the actual doPush. This class provides shared steps: it builds
 * a message model from a push config, can stamp the config name with the current time, cleans up
 * leftover data through a lazily built schedule-execute domain, and answers an ownership check as
 * a serialized response. The four constructor arguments are kept in protected fields and passed on
 * to every helper it creates.
 */
package com.dornemex.abi.publish.target.lapp.push;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.publish.lapp.model.LappSchedulePushConfigModel;
import com.dornemex.abi.publish.lapp.util.LappHelper;
import com.dornemex.abi.publish.target.lapp.PushScheduleExecuteDomian;
import com.dornemex.abi.publish.target.lapp.dao.LappDao;
import com.dornemex.abi.publish.target.lapp.model.AbstractPushMessageModel;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.DateUtils;
import com.dornemex.abi.util.StringUtils;

import java.util.Date;
import java.util.Locale;

/**
 * 负责消息推送的机器人类型接口类
 */
public abstract class AbstractPushMessageService {

    /**
     * Set once in the constructor and read by subclasses and by the lazily created helpers.
     */
    protected UserContext userContext;
    protected ITransactionManagement tx;
    protected IDBExecutor dbExecutor;
    protected IScheduleEngine scheduleEngine;
    /**
     * Both helpers are built on first use and reused afterward.
     */
    private PushScheduleExecuteDomian pushScheduleExecuteDomian;
    private LappDao lappDao;

    /**
     * 获取消息推送对象模型
     * @return
     */
    public abstract AbstractPushMessageModel getPushModel();

    /**
     * 获取消息推送结果结果
     * @return
     */
    public abstract AbstractPushMessageResult getPushResult();

    /**
     * 获取图文的跳转url
     * @param model   推送配置模型
     * @param lappEntranceUrl  入口url
     * @return
     */
    public abstract String getWebpageUrl(AbstractLappSchedulePushConfigModel model, String lappEntranceUrl);

    /**
     * 推送消息接口
     *
     * @param analysisId
     * @param pushConfigModel
     * @param thumbnailFileName
     * @param lappEntranceUrl
     * @param msg
     * @return
     */
    public abstract AbstractPushMessageResult doPush(String analysisId,
                                             LappSchedulePushConfigModel pushConfigModel,
                                             String thumbnailFileName, String lappEntranceUrl,
                                             String msg) throws AbstractException;

    public AbstractPushMessageService(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {
        this.userContext = userContext;
        this.tx = tx;
        this.dbExecutor = dbExecutor;
        this.scheduleEngine = scheduleEngine;
    }

    private PushScheduleExecuteDomian getPushScheduleExecuteDomian() {
        if (pushScheduleExecuteDomian != null) {
            return pushScheduleExecuteDomian;
        }
        // Receives all four context objects, unlike the one created in isMyOwnPushConfig.
        pushScheduleExecuteDomian = new PushScheduleExecuteDomian();
        pushScheduleExecuteDomian.setDBExecutor(dbExecutor);
        pushScheduleExecuteDomian.setUserContext(userContext);
        pushScheduleExecuteDomian.setTx(tx);
        pushScheduleExecuteDomian.setScheduleEngine(scheduleEngine);
        return pushScheduleExecuteDomian;
    }

    protected LappDao getLappDao() {
        if (lappDao == null) {
            lappDao = new LappDao(dbExecutor);
        }
        return lappDao;
    }

    /**
     * 尝试为消息名称加入系统当前时间
     * @param pushConfigModel
     */
    protected void tryToAddSystemTimeForPushName(LappSchedulePushConfigModel pushConfigModel) {
        // 存在时间戳规则则添加时间戳
        if (pushConfigModel.getNameRule() != null) {
            // The date is formatted in the current user's language, using the config's name rule
            // as the pattern.
            Locale locale = userContext.getIi18nContext().getLanManager().getLocale();
            String dateStr = DateUtils.date2StrByLang(locale, pushConfigModel.getNameRule(), new Date());
            // Changes the config's name in place. A name "Sales" with formatted date D becomes
            // "Sales-D", and a second call appends another suffix.
            pushConfigModel.setName(pushConfigModel.getName() + "-" + dateStr);
        }
    }

    /**
     * 清理垃圾数据
     * @param pushConfigModel
     * @param analysisId
     */
    protected void deleteGarbage(LappSchedulePushConfigModel pushConfigModel, String analysisId, String publishId) {
        // Delegates to the schedule-execute domain for this config, analysis and publish id.
        getPushScheduleExecuteDomian().deleteGarbage(pushConfigModel, analysisId, publishId);
    }

    /**
     * 构建推送消息模型
     * @param model
     * @param lappEntranceUrl
     * @param thumbnailFileName
     * @return
     */
    protected AbstractPushMessageModel getPushModel(AbstractLappSchedulePushConfigModel model, String lappEntranceUrl, String thumbnailFileName) {

        // Requires the common config to be set on the model, since the title and description are
        // read from it.
        LappSchedulePushConfigModel pushConfigModel = model.getLappSchedulePushConfigModel();
        // Gets the target-specific model instance from the subclass, then fills in the fields
        // shared by all targets.
        AbstractPushMessageModel pushMessageModel = getPushModel();
        String title = pushConfigModel.getName();
        String desc = pushConfigModel.getDescText();
        pushMessageModel.setTitle(title);
        // A blank description falls back to the title, so the description is never blank unless
        // the title is.
        pushMessageModel.setDesc(StringUtils.isBlank(desc) ? title : desc);

        // 设置图片url
        String thumbnailPath = null;
        // A null thumbnail file name selects the default icon URL instead of a download URL.
        if (thumbnailFileName != null) {
            thumbnailPath = LappHelper.getDownloadThumbnailUrl(thumbnailFileName);
        } else {
            thumbnailPath = LappHelper.getDefaultThumbnailIconUrl();
        }
        pushMessageModel.setPicUrl(thumbnailPath);
        // 点击图文跳转的url
        pushMessageModel.setWebpageUrl(getWebpageUrl(model, lappEntranceUrl));
        // 跳转小图标
        pushMessageModel.setIconUrl(LappHelper.getLeftTopIconUrl());
        // Localized app name, with "轻分析" as the default text when no translation exists.
        String appName = Messages.getMLS(userContext, "qingAnalysis", "轻分析", Messages.ProjectName.ABI_THEME);
        pushMessageModel.setAppName(appName);
        return pushMessageModel;
    }

    /**
     * 判断是否是自己的推送定时配置
     * @param userContext
     * @param dbExecutor
     * @param configId
     * @return
     */
    public static final byte[] isMyOwnPushConfig(UserContext userContext, IDBExecutor dbExecutor, String configId) {
        // Static entry point that builds its own domain with only the executor and user context,
        // without a transaction or schedule engine.
        try {
            PushScheduleExecuteDomian pushScheduleExecuteDomian = new PushScheduleExecuteDomian();
            pushScheduleExecuteDomian.setDBExecutor(dbExecutor);
            pushScheduleExecuteDomian.setUserContext(userContext);
            boolean rs = pushScheduleExecuteDomian.isMyOwnConfig(configId);
            return ResponseUtil.output(new ResponseSuccessWrap(rs));
        } catch (Exception e) {
            // Any failure is returned as a serialized error response instead of being thrown, so
            // callers always receive bytes.
            return ResponseUtil.output(e);
        }
    }

}
