/*
 * Builds exceptions for a macro whose application cannot be used. Each static factory formats a
 * message from the macro description and the app number and pairs it with its own DB_CENTER code
 * from the macro ErrorCode. The constructor is protected, so outside callers go through the three
 * factories.
 */
package com.dornemex.abi.data.exception.macro;

import com.dornemex.abi.common.Messages;
import com.dornemex.abi.data.exception.AbstractMacroException;

public class DBCenterMacroUnAvailableException extends AbstractMacroException {

    protected DBCenterMacroUnAvailableException(String msg, int errorCode) {
        super(msg, errorCode);
    }

    public static DBCenterMacroUnAvailableException newAppNotExistException(String macroDesc, String appNumber) {
        // The key and a default pattern go to Messages.getMLS; in the returned pattern, the first
        // %s takes macroDesc and the second takes appNumber.
        return new DBCenterMacroUnAvailableException(String.format(
                Messages.getMLS("appNotExist", "自定义SQL中引用的宏变量“%s”，其使用的应用“%s”不存在或已被删除，请重新设置。"), macroDesc,
                appNumber), ErrorCode.DB_CENTER_NO_APP);
    }

    public static DBCenterMacroUnAvailableException newAppDisabledException(String macroDesc, String appNumber) {
        return new DBCenterMacroUnAvailableException(String.format(
                Messages.getMLS("appDisabled", "自定义SQL中引用的宏变量“%s”，其使用的应用“%s”被禁用，请重新设置。"), macroDesc,
                appNumber), ErrorCode.DB_CENTER_APP_DISABLED);
    }

    public static DBCenterMacroUnAvailableException newAppCloudDisabledException(String macroDesc, String appNumber) {
        return new DBCenterMacroUnAvailableException(String.format(
                Messages.getMLS("appCloudDisabled", "自定义SQL中引用的宏变量“%s”，其使用的应用“%s”所在云被禁用，请重新设置。"), macroDesc,
                appNumber), ErrorCode.DB_CENTER_APP_CLOUD_DISABLED);
    }

}
