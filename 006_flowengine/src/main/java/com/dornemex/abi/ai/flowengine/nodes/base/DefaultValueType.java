/*
 * Defines the fixed set of type names that DefaultValue accepts, as string constants, along with a
 * method that lists them.
 */
package com.dornemex.abi.ai.flowengine.nodes.base;

import java.util.Arrays;
import java.util.List;

public class DefaultValueType {
    public static final String STRING = "string";
    public static final String NUMBER = "number";
    public static final String OBJECT = "object";
    public static final String ARRAY_NUMBER = "array[number]";
    public static final String ARRAY_STRING = "array[string]";
    public static final String ARRAY_OBJECT = "array[object]";
    public static final String ARRAY_FILES = "array[file]";
    
    /**
     * Returns all supported default value types
     * @return List of supported type strings
     */
    public static List<String> values() {
        // Builds a new fixed-size list on each call; DefaultValue matches against it with
        // contains, so a type must equal one of these seven strings exactly.
        return Arrays.asList(
            STRING,
            NUMBER,
            OBJECT,
            ARRAY_NUMBER,
            ARRAY_STRING,
            ARRAY_OBJECT,
            ARRAY_FILES
        );
    }
}
