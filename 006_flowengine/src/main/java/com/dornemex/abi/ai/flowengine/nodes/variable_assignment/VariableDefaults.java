/*
 * Supplies the empty value each segment type resets to on CLEAR, plus a general emptiness test for
 * raw values.
 */
package com.dornemex.abi.ai.flowengine.nodes.variable_assignment;

import com.dornemex.abi.ai.flowengine.variable.segment.SegmentType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VariableDefaults {
  /**
   * Unmodifiable after static init; ARRAY_FILE and any other unmapped type yield null from
   * getEmptyValueForType.
   */
  private static final Map<SegmentType, Object> EMPTY_VALUE_MAPPING;
  static {
    Map<SegmentType, Object> map = new HashMap<>();
    map.put(SegmentType.STRING, "");
    // Stored as Integer 0, whereas arithmetic in VariableAssignerNode produces Double values.
    map.put(SegmentType.NUMBER, 0);
    // Shared immutable empties; handleItem copies list values before changing them, so a cleared
    // list can still be appended to later.
    map.put(SegmentType.OBJECT, Collections.emptyMap());
    map.put(SegmentType.ARRAY_ANY, Collections.emptyList());
    map.put(SegmentType.ARRAY_STRING, Collections.emptyList());
    map.put(SegmentType.ARRAY_NUMBER, Collections.emptyList());
    map.put(SegmentType.ARRAY_OBJECT, Collections.emptyList());
    EMPTY_VALUE_MAPPING = Collections.unmodifiableMap(map);
  }

  public static Object getEmptyValueForType(SegmentType valueType) {
    return EMPTY_VALUE_MAPPING.get(valueType);
  }

  /**
   * Null, an empty string, zero (0 or 0.0), an empty map and an empty list count as empty; any
   * other type, such as Boolean false, does not.
   */
  public static boolean isEmptyValue(Object value) {
    if (value == null) {
      return true;
    } else if (value instanceof String) {
      return ((String) value).isEmpty();
    } else if (value instanceof Number) {
      return ((Number) value).doubleValue() == 0;
    } else if (value instanceof Map) {
      return ((Map<?, ?>) value).isEmpty();
    } else if (value instanceof List) {
      return ((List<?>) value).isEmpty();
    }
    return false;
  }
}
