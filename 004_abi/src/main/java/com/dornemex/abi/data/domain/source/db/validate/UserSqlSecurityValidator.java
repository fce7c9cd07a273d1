/*
 * Accepts only text whose first word is SELECT or WITH, ignoring case and leading whitespace, and
 * rejects text with anything but whitespace after its first semicolon.
 */
package com.dornemex.abi.data.domain.source.db.validate;

import com.dornemex.abi.data.model.designtime.source.DBSource;

import java.util.regex.Pattern;

/**
 * 用户 SQL 安全校验器
 * 仅允许 SELECT 查询（含 WITH...AS），不允许 INSERT/UPDATE/DELETE 等语句，且一次只能提交一条 SQL
 */
public class UserSqlSecurityValidator implements ISqlValidator {

    /**
     * (?is) makes matching case-insensitive and lets . cross lines. Without the m flag, ^ anchors
     * only at the start of the text, and \b rejects words such as selection.
     */
    private static final Pattern ALLOWED_LEADING = Pattern.compile("(?is)^\\s*(select|with)\\b");

    @Override
    public void validate(String sql, DBSource.DBType dbType) throws IllegalArgumentException {
        if (sql == null || sql.trim().isEmpty()) {
            return;
        }
        if (!ALLOWED_LEADING.matcher(sql).find()) {
            throw new IllegalArgumentException("仅允许 SELECT 查询语句（可使用 WITH ... AS），不允许 INSERT、UPDATE、DELETE、CREATE 等其他语句");
        }
        validateSingleStatement(sql);
    }

    private void validateSingleStatement(String sql) {
        // Only the first semicolon is examined: select 1; passes and select 1; select 2 fails.
        int idx = sql.indexOf(';');
        if (idx >= 0) {
            String afterSemicolon = sql.substring(idx + 1).trim();
            if (!afterSemicolon.isEmpty()) {
                throw new IllegalArgumentException("不允许一次提交多条 SQL 语句");
            }
        }
    }
}
