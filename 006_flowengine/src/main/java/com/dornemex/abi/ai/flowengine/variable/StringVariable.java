/*
 * Wraps a single String value as a variable tagged STRING.
 */
package com.dornemex.abi.ai.flowengine.variable;

import com.dornemex.abi.ai.flowengine.variable.segment.SegmentType;

import java.util.List;

public final class StringVariable extends Variable<String> {

    public StringVariable(String value, String name, String description, List<String> selector) {
        super(SegmentType.STRING, value, name, description, selector);
    }

}
