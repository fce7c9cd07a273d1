/*
 * String prefixes for cache keys and lock names; the handler appends a theme id to the theme lock
 * prefix.
 */
package com.dornemex.abi.manage.handler.convertQSHandler.constant;

public interface ConvertQSFileConstants {
    String ENTITY_UNIQUE_KEY_SET_PREFIX = "convert.qs.entity.unique.key.set.";

    //lock :convert.qs.writing.qs.file.theme.##{themeId}
    String WRITING_QS_FILE_THEME_LOCK_PREFIX = "convert.qs.writing.qs.file.theme.";


    String WRITING_QS_FILE_LOCK_PREFIX = "convert.qs.lock.writing.qs.file.";
}
