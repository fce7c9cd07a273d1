/*
 * Copies an object array into a new ArrayList for scripts.
 */
package com.dornemex.abi.common.jsengine.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps Java arrays for the script side: a script engine sees a java.util.List with length
 * and index access, where a raw Java array is opaque to some engines. null stays null.
 */
public class JavaModelWrapUtil {

    private JavaModelWrapUtil() {
    }

    public static Object wrap(Object[] array) {
        if (array == null) {
            return null;
        }
        // The copy is resizable and independent, so later changes to the array never reach the
        // list.
        List<Object> list = new ArrayList<Object>(Arrays.asList(array));
        return list;
    }
}
