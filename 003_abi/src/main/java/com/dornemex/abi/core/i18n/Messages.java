/*
 * Looks up localized text for this module by passing a fixed resource path, the key and a fallback
 * string to the context's language manager.
 */
package com.dornemex.abi.core.i18n;

import com.dornemex.abi.common.i18n.II18nContext;

public class Messages {
  private static final String RESOURCES_PATH = "resources/qing-core";

  public static String getLangMessage(II18nContext i18nCtx, String key,
      String defaultInfo) {
    return i18nCtx.getLanManager().getLangMessage(key, RESOURCES_PATH, defaultInfo);
  }

}
