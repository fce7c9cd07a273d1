/*
 * Holds the process-wide, swappable parts of space checking in the singleton INSTANCE: a per-type
 * map of ISpaceIdConverter, an ISpacePermissionProvider and an IResourceIdExtractor.
 * SpaceAccessUtil reads them through the getters on every check, so a setter or addIdConverter
 * changes behaviour for all later calls. The setters return the instance so that configuration can
 * be chained. Until replaced, the built-in provider refuses every space, and the built-in
 * extractor walks the first method argument along the annotation's dotted pattern.
 */
package com.dornemex.abi.collaboration.access;

import com.google.gson.JsonSyntaxException;
import com.dornemex.abi.access.AccessContext;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.MapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 协同空间鉴权策略
 */
public class SpaceAccessStrategy {

    public static final SpaceAccessStrategy INSTANCE = new SpaceAccessStrategy();

    /**
     * Starts empty, so each SpaceResourceEnum used in an annotation needs a registered converter
     * or getIdConverter throws. Registering a type again replaces the earlier converter.
     */
    private Map<SpaceResourceEnum, ISpaceIdConverter> idConverterMap = new ConcurrentHashMap<>();

    /**
     * Default provider: verifySpace returns -1, which SpaceAccessUtil maps to a 3371003 deny, and
     * it reports no permits or roles, so every role or permit requirement fails.
     */
    private ISpacePermissionProvider spacePermissionProvider = new ISpacePermissionProvider() {
        @Override
        public int verifySpace(String spaceId) {
            return -1;
        }

        @Override
        public List<String> permits(String userId, String spaceId) {
            return Collections.emptyList();
        }

        @Override
        public List<String> roles(String userId, String spaceId) {
            return Collections.emptyList();
        }
    };

    private IResourceIdExtractor resourceIdExtractor = new IResourceIdExtractor() {
        @Override
        public List<String> extract(CheckSpacePermit annotation, AccessContext context) {
            // A method without arguments yields no ids, which the decider treats as absent.
            if (context.getParams() == null || context.getParams().length == 0) {
                LogUtil.warn(String.format("The method %s params is empty. ", context.getMethod().getName()));
                return Collections.emptyList();
            }
            // Only the first argument is searched, and it is cast to a map.
            Map<String, Object> params = (Map<String, Object>) context.getParams()[0];
            return extractString(params, annotation.pattern());
        }

        private List<String> extractString(Map<String, Object> data, String pattern) {
            // A null map or an empty pattern yields no ids.
            if (data == null || pattern == null || pattern.isEmpty()) {
                return Collections.emptyList();
            }
            String[] parts = pattern.split("\\.");
            List<String> results = new ArrayList<>();
            traverse(data, parts, 0, results);
            return results;
        }

        // Depth-first walk that matches one pattern segment per level, where * matches every key.
        // Example: pattern items.*.id over a map whose items value is the JSON text of a list of
        // two objects with ids a and b. The text is decoded into keys 0 and 1, the * visits both,
        // and the last segment adds a and b.
        private void traverse(Object current, String[] parts, int index, List<String> result) {
            if (current == null || index >= parts.length) {
                return;
            }
            String part = parts[index];
            boolean isLastPart = index == parts.length - 1;
            boolean isAllMatch = "*".equals(part);
            Map<String, Object> map = predicateMap(current);
            // A value that is not a map, a list or JSON text ends this branch without results.
            if (map == null) {
                return;
            }
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (isAllMatch || part.equals(entry.getKey())) {
                    Object value = entry.getValue();
                    // At the last segment a non-null value is added via toString, even when it is
                    // a map or list, and null values are dropped. Earlier segments recurse
                    // instead.
                    if (isLastPart && value != null) {
                        result.add(value.toString());
                    } else {
                        traverse(value, parts, index + 1, result);
                    }
                }
            }
        }

        // Turns the current value into a map for key matching. Maps are used as they are and lists
        // are keyed by index. Strings are used only when they start with [ or { and are decoded as
        // JSON. Malformed JSON is logged and treated as no map.
        private Map<String, Object> predicateMap(Object current) {
            Map<String, Object> map = null;
            if (current instanceof Map) {
                map = (Map<String, Object>) current;
            }
            if (current instanceof List) {
                map = listToMap((List<Object>) current);
            }
            if (current instanceof String) {
                String str = current.toString();
                if (str.startsWith("[")) {
                    try {
                        List<Object> list = (List<Object>) JsonUtil.decodeFromString(str, List.class);
                        map = listToMap(list);
                    } catch (JsonSyntaxException e) {
                        LogUtil.error("Invalid json list str." + str);
                    }
                }
                if (str.startsWith("{")) {
                    try {
                        map = (Map<String, Object>) JsonUtil.decodeFromString(str, Map.class);
                    } catch (JsonSyntaxException e) {
                        LogUtil.error("Invalid json map str." + str, e);
                    }
                }
            }
            return map;
        }

        private Map<String, Object> listToMap(List<Object> list) {
            // Keys are positions as strings, 0, 1, 2 and so on, from a counter that advances each
            // time the key selector is called.
            AtomicInteger key = new AtomicInteger();
            return MapUtils.collectionToMap(list, new MapUtils.IMapKeySelector<Object>() {

                @Override
                public String getKey(Object o) {
                    return String.valueOf(key.getAndIncrement());
                }
            });
        }
    };

    /**
     * Private, so INSTANCE is the only instance.
     */
    private SpaceAccessStrategy() {

    }

    public IResourceIdExtractor getResourceIdExtractor() {
        return resourceIdExtractor;
    }

    public SpaceAccessStrategy setResourceIdExtractor(IResourceIdExtractor resourceIdExtractor) {
        this.resourceIdExtractor = resourceIdExtractor;
        return this;
    }

    public ISpacePermissionProvider getSpacePermissionProvider() {
        return spacePermissionProvider;
    }

    public SpaceAccessStrategy setSpacePermissionProvider(ISpacePermissionProvider spacePermissionProvider) {
        this.spacePermissionProvider = spacePermissionProvider;
        return this;
    }

    /**
     * Fails fast with a RuntimeException when no converter is registered for the type.
     */
    public ISpaceIdConverter getIdConverter(SpaceResourceEnum resourceEnum) {
        ISpaceIdConverter iSpaceIdConverter = idConverterMap.get(resourceEnum);
        if (iSpaceIdConverter == null) {
            throw new RuntimeException("ISpaceIdConverter not found, resource is " + resourceEnum);
        }
        return iSpaceIdConverter;
    }

    public SpaceAccessStrategy addIdConverter(SpaceResourceEnum resourceEnum, ISpaceIdConverter converter) {
        idConverterMap.put(resourceEnum, converter);
        return this;
    }

}
