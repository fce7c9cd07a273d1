/*
 * Each constant carries its type string. Jackson writes that string through getValue, and toString
 * returns it too, so concatenation and logs show array[number] rather than ARRAY_NUMBER.
 */
package com.dornemex.abi.ai.flowengine.variable.segment;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Value type tag of a segment. The JSON form is the type string, the same one that variable
 * mappings carry as value_type.
 */
public enum SegmentType {
    NONE("none"),
    NUMBER("number"),
    STRING("string"),
    OBJECT("object"),
    ARRAY_ANY("array[any]"),
    ARRAY_STRING("array[string]"),
    ARRAY_NUMBER("array[number]"),
    ARRAY_OBJECT("array[object]"),
    ARRAY_FILE("array[file]"),
    GROUP("group");

    private final String value;

    SegmentType(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * With toString overridden, name() is the only way to get the constant name.
     */
    @Override
    public String toString() {
        return value;
    }
}
