/*
 * Looks up localized texts for named modules. Each getMLS overload narrows its argument, from the
 * current user to a UserContext to an II18nContext. The last overload asks that context's
 * LanManager to read the key from the module's bundle path. A missing user, context or LanManager
 * at any step yields the default text.
 */
package com.dornemex.abi.common.i18n;

import com.dornemex.abi.common.context.UserContext;

/**
 * Localized texts of the modules: the key is looked up in the resource bundle of the module
 * (ProjectName) in the language of the context; the default text stands when there is none.
 */
public class Messages {

    /**
     * The modules that hold texts, each with the path of its resource bundle.
     */
    public enum ProjectName {
        ABI_BASE_COMMON("resources/qing-base-common"),
        ABI_BIZ_COMMON("resources/qing-biz-common"),
        ABI_CORE("resources/qing-core"),
        ABI_DATA("resources/qing-data"),
        ABI_DATA_TABLE("resources/qing-data-table"),
        ABI_THEME("resources/qing-theme"),
        MSERVICE_ABI("resources/mservice-qing");

        private final String resourcesPath;

        ProjectName(String resourcesPath) {
            this.resourcesPath = resourcesPath;
        }

        public String getResourcesPath() {
            return resourcesPath;
        }
    }

    private Messages() {
    }

    /**
     * The text in the language of the current request's user; the default text without one.
     */
    public static String getMLS(String key, String defaultInfo, ProjectName projectName) {
        // Takes the user bound to the current request through UserContext.getCurrent; a null user
        // passes through to the default text.
        return getMLS(UserContext.getCurrent(), key, defaultInfo, projectName);
    }

    public static String getMLS(UserContext userContext, String key, String defaultInfo, ProjectName projectName) {
        // A null user and a user without a context both reach the final overload as null.
        return getMLS(userContext == null ? null : userContext.getIi18nContext(), key, defaultInfo, projectName);
    }

    public static String getMLS(II18nContext i18nContext, String key, String defaultInfo, ProjectName projectName) {
        if (i18nContext == null || i18nContext.getLanManager() == null) {
            return defaultInfo;
        }
        return i18nContext.getLanManager().getLangMessage(key, projectName.getResourcesPath(), defaultInfo);
    }
}
