/*
 * Looks up localized message text under a fixed resource path, either through a given i18n context
 * or through the current user's context.
 */
package com.dornemex.abi.common;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.i18n.II18nContext;

public class Messages {

    private static final String RESOURCES_PATH = "resources/qing-biz-common";

    public static String getLangMessage(II18nContext i18nCtx, String key, String defaultInfo) {
        return i18nCtx.getLanManager().getLangMessage(key, RESOURCES_PATH, defaultInfo);
    }

    /**
     * 按当前用户上下文获取多语言信息，无上下文时返回默认值
     */
    public static String getMLS(String key, String defaultInfo) {
        UserContext userContext = UserContext.getCurrent();
        // Without a current user context, the caller's default text is returned untranslated.
        if(userContext != null){
           return userContext.getIi18nContext().getLanManager().getLangMessage(key, RESOURCES_PATH, defaultInfo);
        }
        return defaultInfo;
    }
}
