package com.dornemex.abi.publish.target.lapp.strategy;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.strategy.ICustomStrategy;
import com.dornemex.abi.publish.lapp.model.LappUserContext;
import com.dornemex.abi.publish.lapp.model.PublishLappConfigVO;
import com.dornemex.abi.publish.target.lapp.push.chatrobot.dingding.DingDingRobotPushAppInfo;
import com.dornemex.abi.publish.target.lapp.push.chatrobot.wxqyh.WxqyhRobotPushAppInfo;
import com.dornemex.abi.publish.target.lapp.push.missioncloud.MissonCloudServiceAccount;
import com.dornemex.abi.schedule.IScheduleEngine;

import java.util.List;

/**
 * 轻应用逻辑上的组件方法
 */
public interface ILappStrategy extends ICustomStrategy {

    /**
     * 获取微信企业号推送的应用信息
     *
     * @param dbExecutor
     * @return
     */
    WxqyhRobotPushAppInfo getWxqyhAppInfo(IDBExecutor dbExecutor);

    /**
     * 获取钉钉推送的应用信息
     *
     * @param dbExecutor
     * @return
     */
    DingDingRobotPushAppInfo getDingDingAppInfo(IDBExecutor dbExecutor);

    /**
     * 获取云之家推送的企业服务号信息
     *
     * @return
     */
    MissonCloudServiceAccount getMissonCloudServiceAccount();

    /**
     * 生成微信企业号跳转URL
     *
     * @param redirectUrl 跳转URL
     * @param dbExecutor
     * @return
     */
    String genWxqyhOAuth2Url(String redirectUrl, IDBExecutor dbExecutor);

    /**
     * 生成钉钉账号跳转URL
     *
     * @param redirectUrl 跳转URL
     * @param dbExecutor
     * @return
     */
    String genDingDingOAuth2Url(String redirectUrl, IDBExecutor dbExecutor);

    /**
     * 产品的云之家企业号
     *
     * @return
     */
    String getYzjEid();

    /**
     * 用于添加云之家chatbot默认跳转URL之后追加的轻应用个性化开关参数
     *
     * @return 链接参数
     */
    public String addExtraParamsToUrl(String url);

    /**
     * 获取轻应用用户所需的上下文
     */
    LappUserContext getLappUserContext(List<PublishLappConfigVO> configList,
                                       UserContext userContext, IDBExecutor executor, ITransactionManagement tran, IScheduleEngine engine);

    /**
     * 判断用户指定应用是否有OpenId（存在对应用户信息）
     *
     * @param userId
     * @param appType
     * @param userCtx
     * @param executor
     * @param tran
     * @param engine
     * @return
     */
    boolean hasConfigOpenIdByUserIdAndAppType(String userId, String appType,
            UserContext userCtx, IDBExecutor executor, ITransactionManagement tran, IScheduleEngine engine);
}
