/*
 * Answers every request with the JVM's default locale, whatever the caller's language.
 */
package com.dornemex.abi.lightapp.i18n;

import java.util.Locale;

/**
 * 默认多语言上下文，使用系统默认语言
 */
public class DefaultI18nContext implements II18nContext {

    @Override
    public Locale getLocale() {
        return Locale.getDefault();
    }
}
