/*
 * Builds and splits "table.field" full names, turns names into plain identifiers that stay unique
 * within a map the caller supplies, and checks names for use as export file names.
 */
package com.dornemex.abi.util;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * 名称工具：字段全名（“表名.字段名”）的编解码、纯名称与去重、导出文件名校验
 */
public class NameUtil {

    /**
     * Used with matches, so the whole name must consist of lowercase letters, digits, underscores
     * and characters in the given CJK range. An empty name, or one with an uppercase letter or a
     * space, is rejected.
     */
    private static final Pattern FILE_NAME_ACCEPT = Pattern.compile("^[\\u4e00-\\u9fa5_a-z0-9]+");

    private NameUtil() {
    }

    /**
     * 表名为空时全名即字段名，否则为“表名.字段名”
     */
    public static String encodeFullName(String tableName, String pureName) {
        return tableName == null ? pureName : tableName + "." + pureName;
    }

    /**
     * 返回 [表名, 字段名]，按第一个“.”拆分；没有“.”时表名为 null
     */
    public static String[] decodeFullName(String fullName) {
        // fullName must not be null. Only the first dot splits, so "t.f.g" gives [t, f.g].
        int idx = fullName.indexOf('.');
        if (idx < 0) {
            return new String[] { null, fullName };
        }
        return new String[] { fullName.substring(0, idx), fullName.substring(idx + 1) };
    }

    /**
     * 纯名称：把全名分隔符“.”和字段引用的“[”“]”换成“_”。
     * repeatTimeMap 不为 null 时按其中已有的名称去重，重名依次加 1、2……后缀，并把结果记入其中。
     */
    public static String getPureName(String name, Map<String, Integer> repeatTimeMap) {
        if (name == null) {
            return null;
        }
        String pureName = name.replace('.', '_').replace('[', '_').replace(']', '_');
        if (repeatTimeMap == null) {
            return pureName;
        }
        // For each base name, the map holds the next suffix to try; it also marks every candidate
        // already handed out.
        Integer times = repeatTimeMap.get(pureName);
        if (times == null) {
            repeatTimeMap.put(pureName, 1);
            return pureName;
        }
        int index = times;
        String candidate = pureName + index;
        // Trace: "a.b" first gives a_b and stores a_b=1. A second "a.b" tries a_b1, stores a_b=2
        // and a_b1=1, and returns a_b1. A later input "a_b1" is then already taken and becomes
        // a_b11.
        while (repeatTimeMap.containsKey(candidate)) {
            index++;
            candidate = pureName + index;
        }
        repeatTimeMap.put(pureName, index + 1);
        repeatTimeMap.put(candidate, 1);
        return candidate;
    }

    /**
     * 名称能否直接用作导出的文件（夹）名：整体只含汉字、下划线、小写字母和数字
     */
    public static boolean isFileNameAccept(String fileName) {
        return fileName != null && FILE_NAME_ACCEPT.matcher(fileName).matches();
    }
}
