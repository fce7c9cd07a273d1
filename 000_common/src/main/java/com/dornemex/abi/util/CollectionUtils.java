/*
 * Treats null as empty, so isNotEmpty is true only for a non-null collection with at least one
 * element.
 */
package com.dornemex.abi.util;

import java.util.Collection;

/**
 * Null-safe checks on collections.
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
