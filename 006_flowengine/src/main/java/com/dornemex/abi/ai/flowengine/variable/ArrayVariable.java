/*
 * Abstract base that fixes a variable's value to a List of T; subclasses only choose the element
 * type and SegmentType tag.
 */
package com.dornemex.abi.ai.flowengine.variable;

import com.dornemex.abi.ai.flowengine.variable.segment.SegmentType;

import java.util.List;

public abstract class ArrayVariable<T> extends Variable<List<T>> {

    protected ArrayVariable(SegmentType valueType, List<T> value, String name, String description, List<String> selector) {
        super(valueType, value, name, description, selector);
    }

}
