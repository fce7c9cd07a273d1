/*
 * Exposes a flex field's key, whether it is hidden in analysis, and its visible referenced
 * property names.
 */
package com.dornemex.abi.data.model.runtime.flexfield;

import java.util.Set;

public interface IRuntimeFlexField {

  String getFieldKey();
  
  boolean isHideInAnalysis();
  
  Set<String> getAllVisibleFlexRefPropNames();
}
