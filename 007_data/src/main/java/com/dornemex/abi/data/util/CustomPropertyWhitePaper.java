/*
 * Keeps a fixed allow-list of custom property names, filled once when the class loads.
 */
package com.dornemex.abi.data.util;

import java.util.HashSet;
import java.util.Set;

public class CustomPropertyWhitePaper {

  // 描述其业务对象名称的属性
  public static final String BIZ_UNION_ENTITY_NAME_PROP = "custom_biz_entity_name";
  // 白名单集合
  private static final Set<String> CUSTOM_PROP_NAME_SET = new HashSet<String>();

  static {
    CUSTOM_PROP_NAME_SET.add(BIZ_UNION_ENTITY_NAME_PROP);
  }

  /**
   * Exact, case-sensitive match; a null name gives false.
   */
  public static boolean isInWhitePaper(String propName) {
    return CUSTOM_PROP_NAME_SET.contains(propName);
  }

}
