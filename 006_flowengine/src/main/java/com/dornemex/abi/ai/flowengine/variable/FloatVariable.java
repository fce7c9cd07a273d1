/*
 * Wraps a Float value tagged NUMBER, the same tag as the Integer, Long and Double variables.
 */
package com.dornemex.abi.ai.flowengine.variable;

import com.dornemex.abi.ai.flowengine.variable.segment.SegmentType;

import java.util.List;

public final class FloatVariable extends Variable<Float> {

    public FloatVariable(Float value, String name, String description, List<String> selector) {
        super(SegmentType.NUMBER, value, name, description, selector);
    }

}
