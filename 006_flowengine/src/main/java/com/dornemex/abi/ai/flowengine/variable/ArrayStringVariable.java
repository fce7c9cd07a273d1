/*
 * Wraps a list of String values as a variable tagged ARRAY_STRING; elements are passed through
 * unchanged.
 */
package com.dornemex.abi.ai.flowengine.variable;

import com.dornemex.abi.ai.flowengine.variable.segment.SegmentType;

import java.util.List;

public final class ArrayStringVariable extends ArrayVariable<String> {

    public ArrayStringVariable(List<String> value, String name, String description, List<String> selector) {
        super(SegmentType.ARRAY_STRING, value, name, description, selector);
    }

}
