/*
 * Wraps an Integer value tagged NUMBER, the same tag as the Long, Float and Double variables.
 */
package com.dornemex.abi.ai.flowengine.variable;

import com.dornemex.abi.ai.flowengine.variable.segment.SegmentType;

import java.util.List;

public final class IntegerVariable extends Variable<Integer> {

    public IntegerVariable(Integer value, String name, String description, List<String> selector) {
        super(SegmentType.NUMBER, value, name, description, selector);
    }
}
