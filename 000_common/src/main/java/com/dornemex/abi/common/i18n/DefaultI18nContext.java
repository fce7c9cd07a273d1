/*
 * Holds a single LanManager created at construction, so the locale stays fixed for the life of the
 * context. The no-argument constructor reads the JVM default locale at the moment it runs.
 */
package com.dornemex.abi.common.i18n;

import java.util.Locale;

/**
 * A language context of a fixed locale, the system's default unless one is given.
 */
public class DefaultI18nContext implements II18nContext {

    private final LanManager lanManager;

    public DefaultI18nContext() {
        this(Locale.getDefault());
    }

    public DefaultI18nContext(Locale locale) {
        this.lanManager = new LanManager(locale);
    }

    @Override
    public LanManager getLanManager() {
        return lanManager;
    }
}
