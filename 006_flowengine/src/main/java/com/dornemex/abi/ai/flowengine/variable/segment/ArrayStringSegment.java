/*
 * List-of-strings segment whose text form is a JSON array, while markdown stays one string per
 * line from the base class.
 */
package com.dornemex.abi.ai.flowengine.variable.segment;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

public final class ArrayStringSegment extends ArraySegment<String> {

    private static final ObjectMapper mapper = new ObjectMapper();

    public ArrayStringSegment(List<String> value) {
        super(SegmentType.ARRAY_STRING, value);
    }

    @Override
    public String getText() {
        try {
            return mapper.writeValueAsString(getValue());
        } catch (JsonProcessingException e) {
            // A serialization failure yields an empty JSON array instead of propagating.
            return "[]";
        }
    }
}
