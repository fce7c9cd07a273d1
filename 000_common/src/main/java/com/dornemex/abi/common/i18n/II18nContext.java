package com.dornemex.abi.common.i18n;

/**
 * The language context of a request.
 */
public interface II18nContext {

    LanManager getLanManager();
}
