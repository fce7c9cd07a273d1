/*
 * Holds the identity for one light-app request: the internal unionId, the external user and its
 * type, the corp id, the session id and the current datacenter. Subclasses only supply their app
 * name. The app type is derived from the external user type, SSO parameters are appended to an
 * analysis url, and logout drops the cached session.
 */
package com.dornemex.abi.lightapp.thirdapp;

import com.dornemex.abi.lightapp.cache.CacheUtil;
import com.dornemex.abi.lightapp.model.datacenter.DatacenterDO;
import com.dornemex.abi.lightapp.model.user.UserType;
import com.dornemex.abi.lightapp.util.URLUtil;

/**
 * 轻应用请求的用户上下文：外部用户、统一用户id、企业与当前数据集
 */
public abstract class AbstractUserContext {

    private String unionId;

    private String externalUserId;

    private UserType externalUserType;

    private String corpid;

    private String sessionId;

    private DatacenterDO datacenterDO;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getExternalUserId() {
        return externalUserId;
    }

    public void setExternalUserId(String externalUserId) {
        this.externalUserId = externalUserId;
    }

    public UserType getExternalUserType() {
        return externalUserType;
    }

    public void setExternalUserType(UserType externalUserType) {
        this.externalUserType = externalUserType;
    }

    public String getCorpid() {
        return corpid;
    }

    public void setCorpid(String corpid) {
        this.corpid = corpid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public DatacenterDO getDatacenterDO() {
        return datacenterDO;
    }

    public void setDatacenterDO(DatacenterDO datacenterDO) {
        this.datacenterDO = datacenterDO;
    }

    /**
     * 应用类型，写入分析地址的 appType 参数
     */
    public String getAppType() {
        // Derived on every call rather than stored, so it follows the latest setExternalUserType.
        // A null user type gives null.
        AppType appType = AppType.getAppTypeByUserType(externalUserType);
        return appType == null ? null : appType.name();
    }

    /**
     * 第三方应用名称
     */
    public abstract String getThirdAppName();

    /**
     * 在分析地址上追加单点登录所需参数
     */
    public StringBuffer appendSSOParamToUrl(StringBuffer url, SSOScene ssoScene) {
        // ssoScene must not be null. scene is added only when a product type is set, while
        // landscape is always added, as "true" or "false".
        if (ssoScene.getProductType() != null) {
            URLUtil.appendParamToUrl(url, "scene", ssoScene.getProductType().toPersistance());
        }
        URLUtil.appendParamToUrl(url, "landscape", String.valueOf(ssoScene.isLandscape()));
        // Returns the same buffer it was given, now extended, so calls can be chained.
        return url;
    }

    /**
     * 登出：清除会话缓存
     */
    public void logout() {
        // Without a session id there is nothing cached to remove. The sessionId field itself is
        // left unchanged.
        if (sessionId != null) {
            CacheUtil.getCacheSessionService().remove(sessionId);
        }
    }
}
