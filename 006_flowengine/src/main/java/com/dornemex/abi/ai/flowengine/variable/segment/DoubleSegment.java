/*
 * Wraps a Double as a NUMBER segment; all renderings use String.valueOf.
 */
package com.dornemex.abi.ai.flowengine.variable.segment;

public final class DoubleSegment extends Segment<Double> {
    public DoubleSegment(Double value) {
        super(SegmentType.NUMBER, value);
    }
}
