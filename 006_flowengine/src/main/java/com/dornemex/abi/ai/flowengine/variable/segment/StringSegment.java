/*
 * Wraps a String as a STRING segment; its size estimate is two bytes per character.
 */
package com.dornemex.abi.ai.flowengine.variable.segment;

public final class StringSegment extends Segment<String> {
    public StringSegment(String value) {
        super(SegmentType.STRING, value);
    }
}
