package com.dornemex.abi.ai.flowengine.variable.segment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import lombok.Getter;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Holds a typed value and gives text, log and markdown renderings, which subclasses may override.
 */
public class Segment<T> implements Cloneable, Serializable {

    @Serial
    private static final long serialVersionUID = 34244987634328473L;

    /**
     * -- GETTER -- Get the type of the segment
     *
     */
    @Getter
    @JsonProperty("valueType")
    protected SegmentType valueType;

    /**
     * -- GETTER -- Get the value of the segment
     *
     */
    @Getter
    @JsonProperty("value")
    protected T value;

    public Segment() {
    }

    /**
     * Construct a Segment with type and value
     *
     * @param valueType The type of the segment
     * @param value     The value of the segment
     */
    public Segment(SegmentType valueType, T value) {
        this.valueType = valueType;
        this.value = value;
    }

    /**
     * Get text representation of the segment
     *
     * @return Use JSON string for complex types (maps and lists),
     * otherwise use string representation
     */
    @JsonIgnore
    public String getText() {
        // For complex types (Map, List), use JSON string representation
        if (value instanceof Map || value instanceof List) {
            return toJsonString();
        }
        // A null value renders as the text null.
        return String.valueOf(value);
    }

    public String toJsonString() {
        // A new mapper is built on every call, and a serialization failure becomes an unchecked
        // exception.
        var objectMapper = new ObjectMapper();
        String result = null;
        try {
            result = objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Get log representation, defaults to string representation
     */
    @JsonIgnore
    public String getLog() {
        return String.valueOf(value);
    }

    /**
     * Get Markdown representation of the segment
     */
    @JsonIgnore
    public String getMarkdown() {
        return String.valueOf(value);
    }

    /**
     * Get approximate size of the segment's value in bytes
     */
    @JsonIgnore
    public int getSize() {
        if (value == null) {
            return 0;
        }
        // Length counts UTF-16 units, so "abc" reports 6.
        if (value instanceof String) {
            return ((String) value).length() * 2; // Approximate 2 bytes per character
        }
        // Fixed approximation for other types
        return 8;
    }

    /**
     * Convert segment to its corresponding Object representation
     */
    public Object toObject() {
        return value;
    }

    /**
     * The cast is unchecked, so a wrong type only fails later, when the value is read as T.
     */
    @SuppressWarnings("unchecked")
    public void setValue(Object updatedValue) {
        this.value = (T) updatedValue;
    }

    /**
     * Create a deep copy, supporting generic types and custom objects
     */
    @Override
    public Segment<T> clone() {
        try {
            // Simple types can be shared directly
            if (isSimpleType()) {
                // Immutable scalars are shared, not copied. The copy is always a plain Segment,
                // never the subclass.
                return new Segment<>(valueType, value);
            }

            // Non-scalar values are deep-copied by a JSON round trip. This mapper supports
            // java.time values and does not fail on empty beans.
            var objectMapper = new ObjectMapper();
            objectMapper.registerModule(new JavaTimeModule());
            objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

            // T is erased here, so nested values come back as Jackson's default maps, lists and
            // numbers.
            return objectMapper.readValue(
                    objectMapper.writeValueAsString(this),
                    new TypeReference<Segment<T>>() {
                    }
            );
        } catch (Exception e) {
            // Any failure, including one during serialization, surfaces as an unchecked exception.
            throw new RuntimeException("Failed to clone Segment", e);
        }
    }

    // Helper method to determine if the type is simple and can be directly used
    protected boolean isSimpleType() {
        // A null value counts as simple, so cloning it skips the JSON round trip.
        if (value == null) {
            return true;
        }

        return value instanceof String ||
                value instanceof Number ||
                value instanceof Boolean ||
                value instanceof Character;
    }

}
