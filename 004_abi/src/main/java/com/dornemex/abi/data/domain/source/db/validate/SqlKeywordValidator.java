/*
 * Rejects SQL text that contains any data- or schema-changing keyword as a whole word, ignoring
 * case. The pattern is compiled once when the class loads and is shared by every instance.
 */
package com.dornemex.abi.data.domain.source.db.validate;

import com.dornemex.abi.data.model.designtime.source.DBSource;

import java.util.regex.Pattern;

/**
 * sql 关键字校验
 */
public class SqlKeywordValidator implements ISqlValidator {
    private static final Pattern pattern;

    static {
        StringBuilder regexBuilder = new StringBuilder();
        regexBuilder.append("\\b(");
        regexBuilder.append("INSERT|");
        regexBuilder.append("UPDATE|");
        regexBuilder.append("DELETE|");
        regexBuilder.append("CREATE|");
        regexBuilder.append("ALTER|");
        regexBuilder.append("DROP|");
        regexBuilder.append("TRUNCATE|");
        regexBuilder.append("RENAME|");
        regexBuilder.append("GRANT|");
        regexBuilder.append("REVOKE");
        regexBuilder.append(")\\b");
        pattern = Pattern.compile(regexBuilder.toString(), Pattern.CASE_INSENSITIVE);
    }

    @Override
    public void validate(String sql, DBSource.DBType dbType) throws IllegalArgumentException {
        // find() searches the whole text, so a standalone drop anywhere is rejected, even as an
        // identifier, while deleted_at or UPDATED pass because a word character follows the
        // keyword and the \b boundary fails.
        if (pattern.matcher(sql).find()) {
            throw new IllegalArgumentException("SQL statement contains forbidden keywords.");
        }
    }
}
