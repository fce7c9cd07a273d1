/*
 * Supplies the locale that Messages uses to choose translated text.
 */
package com.dornemex.abi.lightapp.i18n;

import java.util.Locale;

/**
 * 多语言上下文：当前请求的语言
 */
public interface II18nContext {

    Locale getLocale();
}
