/*
 * Keeps one process-wide strategy object per class or interface key. register walks the object's
 * class chain up to Object, then breadth-first every interface those classes implement, mapping
 * each type to the object. getStrategy looks up the exact type with an unchecked cast.
 */
package com.dornemex.abi.common.strategy;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one implementation per strategy type. A registered object serves every interface it
 * implements (and their super-interfaces); a later registration replaces an earlier one.
 */
public class CustomStrategyRegistrar {

    private static final Map<Class<?>, Object> STRATEGIES = new ConcurrentHashMap<Class<?>, Object>();

    public static void register(Object strategy) {
        Set<Class<?>> seen = new HashSet<Class<?>>();
        Deque<Class<?>> todo = new ArrayDeque<Class<?>>();
        // Object itself never becomes a key. An interface shared by many strategies, such as
        // ICustomStrategy, maps to whichever object registered last.
        for (Class<?> c = strategy.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            todo.add(c);
        }
        while (!todo.isEmpty()) {
            Class<?> type = todo.poll();
            // The seen set stops an interface reached by two paths from being queued and walked
            // twice.
            if (seen.add(type)) {
                STRATEGIES.put(type, strategy);
                for (Class<?> parent : type.getInterfaces()) {
                    todo.add(parent);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getStrategy(Class<T> type) {
        return (T) STRATEGIES.get(type);
    }
}
