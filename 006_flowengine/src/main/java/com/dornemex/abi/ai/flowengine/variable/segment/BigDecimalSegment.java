/*
 * Wraps a BigDecimal as a NUMBER segment, like the other numeric wrappers.
 */
package com.dornemex.abi.ai.flowengine.variable.segment;

import java.math.BigDecimal;

public final class BigDecimalSegment extends Segment<BigDecimal> {
    public BigDecimalSegment(BigDecimal value) {
        super(SegmentType.NUMBER, value);
    }
}
