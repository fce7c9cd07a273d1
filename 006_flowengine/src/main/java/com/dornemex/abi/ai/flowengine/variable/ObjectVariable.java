/*
 * Wraps a map with String keys as a variable tagged OBJECT; the map's values may be of any type.
 */
package com.dornemex.abi.ai.flowengine.variable;

import com.dornemex.abi.ai.flowengine.variable.segment.SegmentType;

import java.util.List;
import java.util.Map;

public final class ObjectVariable extends Variable<Map<String, Object>> {

    public ObjectVariable(Map<String, Object> value, String name, String description, List<String> selector) {
        super(SegmentType.OBJECT, value, name, description, selector);
    }

}
