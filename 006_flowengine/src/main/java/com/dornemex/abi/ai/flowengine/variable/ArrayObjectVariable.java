/*
 * Wraps a list of string-keyed maps as a variable tagged ARRAY_OBJECT, each map standing for one
 * object element.
 */
package com.dornemex.abi.ai.flowengine.variable;

import com.dornemex.abi.ai.flowengine.variable.segment.SegmentType;

import java.util.List;
import java.util.Map;

public final class ArrayObjectVariable extends ArrayVariable<Map<String, Object>> {

    public ArrayObjectVariable(List<Map<String, Object>> value, String name, String description, List<String> selector) {
        super(SegmentType.ARRAY_OBJECT, value, name, description, selector);
    }

}
