/*
 * Wraps a Double value tagged NUMBER, the same tag as the Integer, Long and Float variables.
 */
package com.dornemex.abi.ai.flowengine.variable;

import com.dornemex.abi.ai.flowengine.variable.segment.SegmentType;

import java.util.List;

public final class DoubleVariable extends Variable<Double> {

    public DoubleVariable(Double value, String name, String description, List<String> selector) {
        super(SegmentType.NUMBER, value, name, description, selector);
    }

}
