/*
 * Wraps a list of arbitrary elements as a variable tagged ARRAY_ANY; elements of mixed Java types
 * are allowed.
 */
package com.dornemex.abi.ai.flowengine.variable;

import com.dornemex.abi.ai.flowengine.variable.segment.SegmentType;

import java.util.List;

public final class ArrayAnyVariable extends ArrayVariable<Object> {

    public ArrayAnyVariable(List<Object> value, String name, String description, List<String> selector) {
        super(SegmentType.ARRAY_ANY, value, name, description, selector);
    }

}
