/*
 * Builds a readable SQL string by walking the text once and replacing each ? outside single-quoted
 * literals with the next parameter, which toLiteral turns into SQL literal text.
 */
package com.dornemex.abi.query.common.util;

import java.util.Date;
import java.util.List;

/**
 * 调试用：把参数代入 SQL 的 ? 占位符，得到可读的 SQL 文本（只用于日志，不用于执行）
 */
public class SqlRender {

    public static String render(String sql, List<Object> params) {
        if (sql == null || params == null || params.isEmpty()) {
            return sql;
        }
        StringBuilder buf = new StringBuilder();
        int index = 0;
        boolean inString = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            // Each single quote flips the flag, so a doubled quote inside a literal flips it twice
            // and leaves it unchanged.
            if (c == '\'') {
                inString = !inString;
            }
            // Once every parameter is used, any further ? marks are copied unchanged.
            if (c == '?' && !inString && index < params.size()) {
                buf.append(toLiteral(params.get(index++)));
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    private static String toLiteral(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Date) {
            return "'" + new java.sql.Timestamp(((Date) value).getTime()) + "'";
        }
        // Other values are quoted with inner single quotes doubled, so it's becomes 'it''s'.
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
