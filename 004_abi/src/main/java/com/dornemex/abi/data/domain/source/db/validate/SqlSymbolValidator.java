/*
 * Rejects SQL text that contains a semicolon, treating any semicolon as a sign of more than one
 * statement; dbType plays no part in the check.
 */
package com.dornemex.abi.data.domain.source.db.validate;

import com.dornemex.abi.data.model.designtime.source.DBSource;

/**
 * 特殊符号校验
 */
public class SqlSymbolValidator implements ISqlValidator {
    @Override
    public void validate(String sql, DBSource.DBType dbType) throws IllegalArgumentException {
        checkContainsSemicolons(sql);
    }

    private void checkContainsSemicolons(String sql) throws IllegalArgumentException {
        // trim() cannot change whether a semicolon is present, so even a lone trailing terminator,
        // as in select 1;, is rejected.
        if (sql.trim().contains(";")) {
            throw new IllegalArgumentException("SQL statement contains multiple executable SQL.");
        }
    }

    private void checkInvalidSymbols(String sql, DBSource.DBType dbType) throws IllegalArgumentException {
        if (dbType == DBSource.DBType.MYSQL) {
            String[] lines = sql.split("\n");
            String lastLine = lines[lines.length - 1];
            if (lastLine.contains("#") && !lastLine.endsWith("\n")) {
                throw new IllegalArgumentException("SQL statement contains abnormal single-line comments");
            }
        }
    }
}
