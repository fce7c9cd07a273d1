/*
 * String-keyed map segment tagged OBJECT: text is compact JSON, while log and markdown share one
 * indented, pretty-printed JSON form.
 */
package com.dornemex.abi.ai.flowengine.variable.segment;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public final class ObjectSegment extends Segment<Map<String, Object>> {

    private static final ObjectMapper mapper = new ObjectMapper();

    public ObjectSegment(Map<String, Object> value) {
        super(SegmentType.OBJECT, value);
    }

    @Override
    public String getText() {
        try {
            return mapper.writeValueAsString(getValue());
        } catch (JsonProcessingException e) {
            // On serialization failure the text falls back to an empty JSON object rather than
            // throwing.
            return "{}";
        }
    }

    @Override
    public String getLog() {
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(getValue());
        } catch (JsonProcessingException e) {
            return "{}";
        }
    }

    @Override
    public String getMarkdown() {
        // Markdown reuses the pretty-printed log output, so the two always match.
        return getLog();
    }
}
