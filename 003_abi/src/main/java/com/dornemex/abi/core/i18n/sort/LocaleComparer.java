/*
 * Compares two values by locale: when both are strings a collator orders them, and otherwise the
 * first value's natural ordering decides.
 */
package com.dornemex.abi.core.i18n.sort;

import java.text.Collator;
import java.util.Locale;

public class LocaleComparer {

  private Collator _collator;

  public static LocaleComparer create(Locale locale) {
    return new LocaleComparer(locale);
  }

  private LocaleComparer(Locale locale) {
    // A null locale and every Chinese locale both map to simplified Chinese, so zh_TW also gets
    // simplified Chinese collation.
    if (locale == null || "zh".equals(locale.getLanguage())) {
      locale = Locale.SIMPLIFIED_CHINESE;
    }
    _collator = Collator.getInstance(locale);
  }

  public int compare(Object o1, Object o2) {
    if (o1 instanceof String) {
      if (o2 instanceof String) {
        return _collator.compare(o1, o2);
      } else {
        return ((Comparable) o1).compareTo(o2);
      }
    } else {
      return ((Comparable) o1).compareTo(o2);
    }
  }

}
