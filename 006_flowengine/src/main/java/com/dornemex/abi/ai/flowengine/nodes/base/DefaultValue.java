/*
 * Holds a default value together with its declared type and key, and checks the value against that
 * type when the three-argument constructor runs. The type must be one of the strings from
 * DefaultValueType, or a FlowEngineException is thrown. For number, object and array types, a
 * String value is first converted, either with Double.parseDouble or by parsing it as JSON. The
 * converted form replaces the stored value. The no-argument constructor skips validation and
 * leaves every field null.
 */
package com.dornemex.abi.ai.flowengine.nodes.base;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dornemex.abi.ai.flowengine.exception.FlowEngineException;

import java.util.List;
import java.util.Map;

/**
 * DefaultValue class for handling default values with type checking.
 */
public class DefaultValue {

    /**
     * After validation this can hold a converted form of the constructor argument, such as a
     * Double or a parsed Map or List, rather than the original String.
     */
    private Object value;
    private String type = null;
    private String key;

    /**
     * One static mapper is shared by every instance and reused for each JSON parse.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    public DefaultValue() {
    }

    public DefaultValue(Object value, String type, String key) {
        this.value = value;
        this.type = type;
        this.key = key;
        // Runs only after all three fields are set, because it reads type and may overwrite value.
        validateValueType();
    }

    // Getters
    public Object getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    /**
     * Parse JSON string to object
     */
    private static Object parseJson(String value) {
        try {
            // With Object.class as the target, Jackson turns JSON objects into Maps and JSON
            // arrays into Lists, which is why callers check the result with instanceof.
            return objectMapper.readValue(value, Object.class);
        } catch (JsonProcessingException e) {
            // The message includes the raw input string; the Jackson exception is not passed on as
            // the cause.
            throw new FlowEngineException("Invalid JSON format for value: " + value);
        }
    }

    /**
     * Validate if a list contains all elements of the specified type
     */
    private static boolean validateArray(Object value, Class<?> elementType) {
        if (!(value instanceof List)) {
            return false;
        }
        
        List<?> list = (List<?>) value;
        // An empty list passes, because allMatch is true on no elements. A null element fails,
        // because isInstance(null) is false, so [1, null] is rejected for Number.
        return list.stream().allMatch(elementType::isInstance);
    }

    /**
     * Convert string to number if possible
     */
    private static double convertNumber(String value) {
        try {
            // "2.5" gives 2.5, while "abc" ends in the FlowEngineException below.
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new FlowEngineException("Cannot convert to number: " + value);
        }
    }

    /**
     * Validate value type according to the specified type
     */
    private void validateValueType() {
        if (type == null) {
            throw new FlowEngineException("type field is required");
        }
        
        // Membership uses exact, case-sensitive string equality, so "String" is rejected.
        if (!DefaultValueType.values().contains(type)) {
            throw new FlowEngineException("Unsupported type: " + type);
        }

        // Skip validation for array[file] type
        if ("array[file]".equals(type)) {
            // Any value is accepted here, including null.
            return;
        }

        switch (type) {
            case "string":
                if (!(value instanceof String)) {
                    throw new FlowEngineException("Value must be String type");
                }
                break;
            case "number":
                // A String such as "42" becomes the Double 42.0, while an Integer is kept
                // unchanged and passes the Number check.
                if (value instanceof String) {
                    value = convertNumber((String) value);
                }
                if (!(value instanceof Number)) {
                    throw new FlowEngineException("Value must be Number type");
                }
                break;
            case "object":
                if (value instanceof String) {
                    // "{\"a\":1}" parses to a Map and passes; "[1]" parses to a List and fails the
                    // Map check below.
                    value = parseJson((String) value);
                }
                // Use Map.class to check for object type
                if (!(value instanceof Map)) {
                    throw new FlowEngineException("Value must be Object type");
                }
                break;
            case "array[number]":
                if (value instanceof String) {
                    // "[1, 2.5]" parses to a List holding an Integer and a Double; both are
                    // Numbers, so it passes.
                    value = parseJson((String) value);
                }
                if (!validateArray(value, Number.class)) {
                    throw new FlowEngineException("All elements must be Number type");
                }
                break;
            case "array[string]":
                if (value instanceof String) {
                    value = parseJson((String) value);
                }
                if (!validateArray(value, String.class)) {
                    throw new FlowEngineException("All elements must be String type");
                }
                break;
            case "array[object]":
                if (value instanceof String) {
                    // Each element must parse to a Map, so "[{}, 3]" fails on its second element.
                    value = parseJson((String) value);
                }
                // Use Map.class to check elements of array[object]
                if (!validateArray(value, Map.class)) {
                    throw new FlowEngineException("All elements must be Object type");
                }
                break;
            default:
                // For other types, no additional validation needed
                break;
        }
    }
}
