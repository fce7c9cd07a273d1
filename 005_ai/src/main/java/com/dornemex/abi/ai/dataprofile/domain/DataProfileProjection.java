/*
 * Builds a new JSON object that holds only the values found at dot-paths the caller lists,
 * optionally dropping empty values and "unknown" values. Each path is trimmed, checked against a
 * key grammar, resolved by walking nested objects, filtered, and then written into the result
 * under recreated parent objects. When empties are omitted, a final recursive prune runs after all
 * paths are merged.
 */
package com.dornemex.abi.ai.dataprofile.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Profile 字段白名单投影工具。
 *
 * 设计要点：
 * - 纯白名单：调用方显式给出要保留的 JSON 路径（dot-path），未列出的字段一律不出现在输出中。
 * - 点路径语法：使用「字母/数字/下划线」组成的 key，以 '.' 分隔，例如 "name" / "description" / "columns.fieldName"。
 * - 路径兼容：每个层级、每个 key 都需要保留；为最后一段保留完整叶子值。
 */
public final class DataProfileProjection {

    /**
     * Accepts one or more identifiers joined by single dots, each starting with a letter or
     * underscore. For example "columns.fieldName" passes, while "a..b", ".a", "a-b" and "a[0]" are
     * rejected.
     */
    private static final Pattern PATH_PATTERN = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*$");

    private DataProfileProjection() {
    }

    /**
     * 按 dot-path 白名单裁剪 source 得到投影 JSON。
     *
     * @param source 源 JSON
     * @param paths 允许保留的 dot-path 列表（非法 / 空 path 会被忽略）
     * @param omitEmpty true ：过滤 null / 空字符串 / 空数组 / 空对象；false：保留这些空值
     * @param omitUnknown true ：过滤字符串 "unknown"
     */
    public static JSONObject project(JSONObject source, List<String> paths, boolean omitEmpty, boolean omitUnknown) {
        // The result is an ordered object, so its keys follow the order in which paths first
        // create them. Null or empty input returns an empty object, never null.
        JSONObject result = new JSONObject(true);
        if (source == null || paths == null || paths.isEmpty()) {
            return result;
        }

        for (String rawPath : paths) {
            if (StringUtils.isBlank(rawPath)) {
                continue;
            }
            String path = rawPath.trim();
            if (!PATH_PATTERN.matcher(path).matches()) {
                LogUtil.info("DataProfileProjection: illegal path ignored, path=" + path);
                continue;
            }

            String[] segments = path.split("\\.");
            // A path whose value is missing or null is skipped whatever omitEmpty says.
            Object value = resolve(source, segments);
            if (value == null) {
                continue;
            }
            if (omitUnknown && isUnknownString(value)) {
                continue;
            }
            // Only "" counts as an empty string, so whitespace-only strings survive, while "
            // unknown " is caught by the trim in isUnknownString.
            if (omitEmpty && isEmptyValue(value)) {
                continue;
            }
            // A later path writing an existing key replaces it: with paths ["a.b", "a"] the result
            // ends up holding the full value of a.
            mergeInto(result, segments, value);
        }

        // Catches objects that became empty only after their own children were removed, which the
        // per-value check above cannot see.
        if (omitEmpty) {
            pruneEmpty(result);
        }
        return result;
    }

    /**
     * Steps only into JSONObject nodes. A missing key, or an array or scalar met before the last
     * segment, resolves to null. Example: {"a":{"b":1}} with [a, b] gives 1; with [a, b, c] it
     * gives null.
     */
    private static Object resolve(JSONObject source, String[] segments) {
        Object current = source;
        for (String seg : segments) {
            if (!(current instanceof JSONObject)) {
                return null;
            }
            current = ((JSONObject) current).get(seg);
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    /**
     * Intermediate segments reuse an existing nested object or create a new ordered one, replacing
     * any non-object value stored at that key. The last segment receives the value.
     */
    private static void mergeInto(JSONObject target, String[] segments, Object value) {
        JSONObject cursor = target;
        for (int i = 0; i < segments.length - 1; i++) {
            String seg = segments[i];
            Object next = cursor.get(seg);
            JSONObject child;
            if (next instanceof JSONObject) {
                child = (JSONObject) next;
            } else {
                child = new JSONObject(true);
                cursor.put(seg, child);
            }
            cursor = child;
        }
        cursor.put(segments[segments.length - 1], value);
    }

    private static boolean isUnknownString(Object value) {
        if (value instanceof String) {
            String s = ((String) value).trim();
            return "unknown".equalsIgnoreCase(s);
        }
        return false;
    }

    /**
     * Numbers and booleans, including 0 and false, are never treated as empty.
     */
    private static boolean isEmptyValue(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).isEmpty();
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).isEmpty();
        }
        if (value instanceof JSONObject) {
            return ((JSONObject) value).isEmpty();
        }
        return false;
    }

    /**
     * 递归剪除空值；避免投影结果出现 "columns": []、"fieldName": null 这类噪声。
     */
    private static void pruneEmpty(JSONObject obj) {
        if (obj == null || obj.isEmpty()) {
            return;
        }
        // Each child object is pruned before its parent tests it, so an object that holds only
        // empty values is removed as well. Arrays are not descended into and are dropped only when
        // they have no elements. Removal goes through the iterator, which keeps the iteration
        // valid while entries are deleted.
        Iterator<Map.Entry<String, Object>> it = obj.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            Object v = entry.getValue();
            if (v instanceof JSONObject) {
                pruneEmpty((JSONObject) v);
            }
            if (isEmptyValue(v)) {
                it.remove();
            }
        }
    }
}
