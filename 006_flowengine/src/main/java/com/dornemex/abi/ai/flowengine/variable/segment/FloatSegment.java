/*
 * Wraps a Float as a NUMBER segment; all renderings use String.valueOf.
 */
package com.dornemex.abi.ai.flowengine.variable.segment;

public final class FloatSegment extends Segment<Float> {
    public FloatSegment(Float value) {
        super(SegmentType.NUMBER, value);
    }
}
