/*
 * Wraps a Long value tagged NUMBER, the same tag as the Integer, Float and Double variables.
 */
package com.dornemex.abi.ai.flowengine.variable;

import com.dornemex.abi.ai.flowengine.variable.segment.SegmentType;

import java.util.List;

public final class LongVariable extends Variable<Long> {

    public LongVariable(Long value, String name, String description, List<String> selector) {
        super(SegmentType.NUMBER, value, name, description, selector);
    }

}
