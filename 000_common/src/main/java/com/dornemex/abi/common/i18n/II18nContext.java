/*
 * Exposes the LanManager of a request and derives date and number conventions from it through
 * default methods that implementations may override.
 */
package com.dornemex.abi.common.i18n;

/**
 * The language context of a request.
 */
public interface II18nContext {

    LanManager getLanManager();

    /**
     * The date conventions of the context's language, in the server's time zone.
     */
    default InternationalDate getInternationalDate() {
        // Passes a null time zone, which InternationalDate replaces with the JVM default. A
        // missing LanManager likewise leads to the default locale.
        return new InternationalDate(getLanManager() == null ? null : getLanManager().getLocale(), null);
    }

    /**
     * The number conventions of the context's format strings.
     */
    default NationalFormatInfo getFormatInfo() {
        return new NationalFormatInfo();
    }
}
