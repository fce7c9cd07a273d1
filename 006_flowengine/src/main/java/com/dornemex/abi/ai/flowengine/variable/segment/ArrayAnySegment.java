/*
 * Wraps a list of arbitrary values as an ARRAY_ANY segment with newline-joined markdown.
 */
package com.dornemex.abi.ai.flowengine.variable.segment;

import java.util.List;

public final class ArrayAnySegment extends ArraySegment<Object> {
    public ArrayAnySegment(List<Object> value) {
        super(SegmentType.ARRAY_ANY, value);
    }
}
