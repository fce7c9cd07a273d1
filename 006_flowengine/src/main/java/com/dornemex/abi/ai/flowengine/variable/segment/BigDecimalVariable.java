/*
 * Builds a Variable holding a BigDecimal tagged NUMBER, passing name, description and selector
 * list straight through to the Variable constructor.
 */
package com.dornemex.abi.ai.flowengine.variable.segment;

import com.dornemex.abi.ai.flowengine.variable.Variable;

import java.math.BigDecimal;
import java.util.List;

public final class BigDecimalVariable extends Variable<BigDecimal> {
    public BigDecimalVariable(BigDecimal value, String name, String description, List<String> selector) {
        super(SegmentType.NUMBER, value, name, description, selector);
    }
}
