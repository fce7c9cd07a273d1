/*
 * Groups child segments under the GROUP tag; every rendering concatenates the children's own
 * renderings in order, and toObject returns their raw values as a list.
 */
package com.dornemex.abi.ai.flowengine.variable.segment;

import java.util.List;
import java.util.stream.Collectors;

public class SegmentGroup extends Segment<List<Segment>> {
    public SegmentGroup(List<Segment> value) {
        super(SegmentType.GROUP, value);
    }

    @Override
    public String getText() {
        // No separator is inserted: children "a" and "b" give "ab".
        return value.stream().map(Segment::getText).collect(Collectors.joining());
    }

    @Override
    public String getLog() {
        return value.stream().map(Segment::getLog).collect(Collectors.joining());
    }

    @Override
    public String getMarkdown() {
        return value.stream().map(Segment::getMarkdown).collect(Collectors.joining());
    }

    @Override
    public List<Object> toObject() {
        return value.stream().map(Segment::toObject).collect(Collectors.toList());
    }
}
