/*
 * Fixes the type to NONE and the value to null, so only name, description and selector vary; the
 * id comes from the selector as in Variable.
 */
package com.dornemex.abi.ai.flowengine.variable;

import com.dornemex.abi.ai.flowengine.variable.segment.SegmentType;

import java.util.List;

/**
 * Variable whose value is null, tagged NONE.
 */
public final class NoneVariable extends Variable<Object> {

    public NoneVariable(String name, String description, List<String> selector) {
        super(SegmentType.NONE, null, name, description, selector);
    }

}
