/*
 * Every instance holds the same content: type NONE and a null value.
 */
package com.dornemex.abi.ai.flowengine.variable.segment;

/**
 * Segment of a missing value (null), tagged NONE.
 */
public final class NoneSegment extends Segment<Object> {
    public NoneSegment() {
        super(SegmentType.NONE, null);
    }
}
