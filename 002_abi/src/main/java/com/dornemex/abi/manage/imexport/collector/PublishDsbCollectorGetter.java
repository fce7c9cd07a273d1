/*
 * Holds collectors for published dashboard entries, keyed by the full entry name rather than a
 * path segment. The map starts empty, so getCollector returns null until registerCollector adds
 * that key. A key, once set, is never replaced.
 */
package com.dornemex.abi.manage.imexport.collector;

import java.util.HashMap;
import java.util.Map;

public class PublishDsbCollectorGetter {
    
    private static Map<String, ICollectable> collectorSet = new HashMap<String, ICollectable>();
    
    
    public static ICollectable getCollector(String entryName) {
        return collectorSet.get(entryName);
    }
    
    public static void registerCollector(String key, ICollectable collectable) {
        if (collectorSet.get(key) == null) {
            collectorSet.put(key, collectable);
        }
    }
}
