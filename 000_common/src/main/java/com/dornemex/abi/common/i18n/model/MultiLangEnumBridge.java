/*
 * Stores the three arguments that Messages needs and passes them on at each call, so the text is
 * looked up fresh every time rather than kept. The language comes either from the current request
 * or from a UserContext the caller gives, which serves code that runs outside a request.
 */
package com.dornemex.abi.common.i18n.model;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.i18n.Messages;

/**
 * The localized text of an enum constant: its key, default text and module, read in the language
 * of the current request when asked for.
 */
public class MultiLangEnumBridge {

    private final String key;
    private final String defaultInfo;
    private final Messages.ProjectName projectName;

    public MultiLangEnumBridge(String key, String defaultInfo, Messages.ProjectName projectName) {
        this.key = key;
        this.defaultInfo = defaultInfo;
        this.projectName = projectName;
    }

    /**
     * @return the text in the language of the current request
     */
    public String getMLS() {
        return Messages.getMLS(key, defaultInfo, projectName);
    }

    /**
     * @return the text in the language of the user
     */
    public String getMLS(UserContext userContext) {
        return Messages.getMLS(userContext, key, defaultInfo, projectName);
    }
}
