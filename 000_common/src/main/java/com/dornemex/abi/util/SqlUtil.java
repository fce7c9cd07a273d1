/*
 * Builds pieces of SQL text: placeholder lists for IN conditions with bound parameters, and LIKE
 * patterns with their wildcards escaped.
 */
package com.dornemex.abi.util;

/**
 * SQL 拼接工具
 */
public class SqlUtil {

    private SqlUtil() {
    }

    /**
     * 在 sql 后追加 IN 条件的占位符列表，如 size 为 3 时追加 "(?,?,?)"
     */
    public static String appendInCondition(String sql, int size) {
        StringBuilder sb = new StringBuilder(sql == null ? "" : sql);
        sb.append('(');
        // A size of 0 gives "()", and so does a negative size; the caller binds exactly size
        // values.
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * 转义 LIKE 语句中的特殊字符（转义符本身、%、_），查询须带 ESCAPE '转义符'
     */
    public static String escapeSpecialCharsForLikeStatement(String str, String escapeChar) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length() + 8);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Every character in escapeChar is treated as one to escape. With escapeChar "\",
            // "50%_a" becomes "50\%\_a". escapeChar must not be null.
            if (c == '%' || c == '_' || escapeChar.indexOf(c) >= 0) {
                sb.append(escapeChar);
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
