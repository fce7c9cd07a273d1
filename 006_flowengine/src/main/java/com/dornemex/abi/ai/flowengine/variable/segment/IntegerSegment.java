/*
 * Wraps an Integer as a NUMBER segment; all renderings use String.valueOf.
 */
package com.dornemex.abi.ai.flowengine.variable.segment;

public final class IntegerSegment extends Segment<Integer> {
    public IntegerSegment(Integer value) {
        super(SegmentType.NUMBER, value);
    }
}
