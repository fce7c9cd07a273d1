// Stand-in for the host platform's light-app strategy (ILappStrategy): the host's mobile platforms
// (cloud hub, WeCom, DingTalk, the service-account image-text push server) aren't here. A user's
// light-app user is the user itself (its id, cloud-hub open-id type, the account as corp), also as its
// one configured light app (cloud hub); links are handed on unchanged (no OAuth wrapping, no extra
// switches); the enterprise number is the account;
// the image-text push server is the one the setting abi.lightapp.missioncloud.url names (none when
// the setting is missing), with no token; there are no WeCom or DingTalk app settings.
package com.dornemex.bos.qing.lapp;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.publish.lapp.model.LappUserContext;
import com.dornemex.abi.publish.lapp.model.PublishLappConfigVO;
import com.dornemex.abi.publish.target.lapp.push.chatrobot.dingding.DingDingRobotPushAppInfo;
import com.dornemex.abi.publish.target.lapp.push.chatrobot.wxqyh.WxqyhRobotPushAppInfo;
import com.dornemex.abi.publish.target.lapp.push.missioncloud.MissonCloudServiceAccount;
import com.dornemex.abi.publish.target.lapp.strategy.ILappStrategy;
import com.dornemex.abi.schedule.IScheduleEngine;

import java.util.List;

public class LappStrategyStandIn implements ILappStrategy {

    @Override
    public WxqyhRobotPushAppInfo getWxqyhAppInfo(IDBExecutor dbExecutor) {
        return null;
    }

    @Override
    public DingDingRobotPushAppInfo getDingDingAppInfo(IDBExecutor dbExecutor) {
        return null;
    }

    @Override
    public MissonCloudServiceAccount getMissonCloudServiceAccount() {
        String url = System.getProperty("abi.lightapp.missioncloud.url");
        if (url == null || url.isEmpty()) {
            return null;
        }
        MissonCloudServiceAccount account = new MissonCloudServiceAccount();
        account.setPushServerUrl(url);
        account.setAccessToken("");
        account.setAppKey(System.getProperty("abi.account.id"));
        account.setSid(System.getProperty("abi.account.id"));
        return account;
    }

    @Override
    public String genWxqyhOAuth2Url(String redirectUrl, IDBExecutor dbExecutor) {
        return redirectUrl;
    }

    @Override
    public String genDingDingOAuth2Url(String redirectUrl, IDBExecutor dbExecutor) {
        return redirectUrl;
    }

    @Override
    public String getYzjEid() {
        return System.getProperty("abi.account.id");
    }

    @Override
    public String addExtraParamsToUrl(String url) {
        return url;
    }

    @Override
    public LappUserContext getLappUserContext(List<PublishLappConfigVO> configList, UserContext userContext,
            IDBExecutor executor, ITransactionManagement tran, IScheduleEngine engine) {
        LappUserContext lappUserContext = new LappUserContext();
        lappUserContext.setUserId(userContext.getUserId());
        lappUserContext.setLappUserId(userContext.getUserId());
        lappUserContext.setLappUserType(LappUserContext.UserType.YZJ_OPENID);
        lappUserContext.setCorpId(userContext.getAccountId());
        PublishLappConfigVO config = new PublishLappConfigVO();
        config.setAppType(LappUserContext.AppType.yzj);
        config.setLappUserId(lappUserContext.getLappUserId());
        config.setLappUserType(lappUserContext.getLappUserType());
        config.setCorpId(lappUserContext.getCorpId());
        configList.add(config);
        return lappUserContext;
    }

    @Override
    public boolean hasConfigOpenIdByUserIdAndAppType(String userId, String appType, UserContext userCtx,
            IDBExecutor executor, ITransactionManagement tran, IScheduleEngine engine) {
        return LappUserContext.AppType.yzj.name().equals(appType);
    }
}
