/*
 * Wraps a list of Number values as a variable tagged ARRAY_NUMBER; any Number subclass may appear.
 */
package com.dornemex.abi.ai.flowengine.variable;

import com.dornemex.abi.ai.flowengine.variable.segment.SegmentType;

import java.util.List;

public final class ArrayNumberVariable extends ArrayVariable<Number> {

    public ArrayNumberVariable(List<Number> value, String name, String description, List<String> selector) {
        super(SegmentType.ARRAY_NUMBER, value, name, description, selector);
    }

}
