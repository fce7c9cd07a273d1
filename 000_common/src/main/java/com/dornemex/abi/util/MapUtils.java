/*
 * Null-tolerant emptiness checks for maps, plus a builder that indexes a collection by a string
 * key taken from each element.
 */
package com.dornemex.abi.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map 工具
 */
public class MapUtils {

    private MapUtils() {
    }

    /**
     * 从元素取出其在映射表中的键
     */
    public interface IMapKeySelector<T> {
        String getKey(T t);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    /**
     * 按集合顺序以选出的键建立映射表，键相同时后者覆盖前者；集合为 null 时返回空表
     */
    public static <T> Map<String, T> collectionToMap(Collection<? extends T> collection, IMapKeySelector<T> keySelector) {
        if (collection == null) {
            return new LinkedHashMap<String, T>();
        }
        // Capacity is sized for the default load factor 0.75 so that filling the map never
        // rehashes; for example, 6 elements give 6*4/3+1 = 9. A repeated key keeps its first
        // insertion position in the LinkedHashMap but holds the later element.
        Map<String, T> map = new LinkedHashMap<String, T>(collection.size() * 4 / 3 + 1);
        for (T t : collection) {
            map.put(keySelector.getKey(t), t);
        }
        return map;
    }
}
