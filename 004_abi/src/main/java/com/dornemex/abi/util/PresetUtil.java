/*
 * Publishes the preset message to the current client at most once per session key, using a session
 * flag. removePresetTag clears that flag, so the next publish sends again.
 */
package com.dornemex.abi.util;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.framework.server.msgpublish.ServerChannelMessagePublisher;
import com.dornemex.abi.common.session.SessionUtil;

/**
 * @description 预置工具类
 */
public class PresetUtil {

    /**
     * presetSubject预置类名
     */
    private static final String PRESETSUBJECT = "PresetSubject";
    /**
     *  预置标记值
     */
    private static final String PRESETTING_TAG = "true";

    /**
     * 发送预置消息
     *
     * @param userId 用户Id
     */
    public static void publishPresettingMsg(final String userId) {
        final String cacheKey = getPresetCacheKey(userId);
        // Comparing from the constant side lets a missing session value count as not yet sent; the
        // flag is set before the message is published.
        if (!PRESETTING_TAG.equals(SessionUtil.get(cacheKey))) {
            SessionUtil.set(cacheKey, PRESETTING_TAG);
            ServerChannelMessagePublisher.publishToCurrentClient(PRESETSUBJECT, PRESETTING_TAG);
        }
    }

    /**
     * 移除预置标记
     *
     * @param userId
     */
    public static void removePresetTag(final String userId) {
        final String cacheKey = getPresetCacheKey(userId);
        SessionUtil.remove(cacheKey);
    }

    /**
     * 生成预置标记的缓存Key，有当前用户上下文时带上租户和账套
     *
     * @param userId 用户Id
     * @return 缓存Key
     */
    private static String getPresetCacheKey(final String userId) {
        UserContext userContext = UserContext.getCurrent();
        if (userContext != null) {
            String tenantId = userContext.getTenantId();
            String accountId = userContext.getAccountId();
            // Parts are joined with no separator: tenant "t1", account "a1" and user "u1" give
            // "PresetSubjectt1a1u1". The remove call must run under the same user context as the
            // publish, or it misses the key.
            return PRESETSUBJECT + tenantId + accountId + userId;
        }
        return PRESETSUBJECT + userId;
    }
}
