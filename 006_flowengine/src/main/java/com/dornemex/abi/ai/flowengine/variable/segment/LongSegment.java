/*
 * Wraps a Long as a NUMBER segment; all renderings use String.valueOf.
 */
package com.dornemex.abi.ai.flowengine.variable.segment;

public final class LongSegment extends Segment<Long> {
    public LongSegment(Long value) {
        super(SegmentType.NUMBER, value);
    }
}
