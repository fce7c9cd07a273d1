/*
 * Collects getObject of one fixed column from every row, with an unchecked cast to T, so a type
 * mismatch only surfaces where an element is used.
 */
package com.dornemex.abi.data.domain.source.db.handler;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 取结果集中一列（序号从 1 开始）的全部值
 */
public class ColumnListHandler<T> extends AbstractListHandler<T> {

    private final int columnIndex;

    public ColumnListHandler(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected T handleRow(ResultSet rs) throws SQLException {
        return (T) rs.getObject(columnIndex);
    }
}
