/*
 * Wraps a list of string-keyed maps as an ARRAY_OBJECT segment, printing each map on its own
 * markdown line.
 */
package com.dornemex.abi.ai.flowengine.variable.segment;

import java.util.List;
import java.util.Map;

public final class ArrayObjectSegment extends ArraySegment<Map<String, Object>> {
    public ArrayObjectSegment(List<Map<String, Object>> value) {
        super(SegmentType.ARRAY_OBJECT, value);
    }
}
