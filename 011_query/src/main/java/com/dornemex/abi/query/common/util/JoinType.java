/*
 * Holds the fixed SQL text for each join kind; every non-empty keyword ends with one space, so a
 * table name can follow toString directly.
 */
package com.dornemex.abi.query.common.util;

/**
 * 表连接方式，toString 为写在表名前的 SQL 关键字（首表 INHERIT 不写关键字）
 */
public enum JoinType {
    INHERIT(""),
    INNER_JOIN("INNER JOIN "),
    LEFT_JOIN("LEFT JOIN "),
    RIGHT_JOIN("RIGHT JOIN "),
    FULL_JOIN("FULL JOIN ");

    private final String sql;

    JoinType(String sql) {
        this.sql = sql;
    }

    @Override
    public String toString() {
        return sql;
    }
}
