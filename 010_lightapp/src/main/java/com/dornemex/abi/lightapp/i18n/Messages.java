/*
 * Looks up translated text by key in one resource bundle and falls back to the given default.
 */
package com.dornemex.abi.lightapp.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 多语言文本：按上下文的语言从资源包 com.dornemex.abi.lightapp.i18n.messages 取 key 的文本，
 * 没有资源时返回默认文本
 */
public class Messages {

    private static final String BUNDLE_NAME = "com.dornemex.abi.lightapp.i18n.messages";

    public static String getMLS(II18nContext context, String key, String defaultValue) {
        // A null context or null locale falls back to the JVM default; a missing bundle or key
        // returns defaultValue.
        Locale locale = context == null ? Locale.getDefault() : context.getLocale();
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale);
            if (bundle.containsKey(key)) {
                return bundle.getString(key);
            }
        } catch (MissingResourceException e) {
            // 没有资源包时用默认文本
        }
        return defaultValue;
    }
}
