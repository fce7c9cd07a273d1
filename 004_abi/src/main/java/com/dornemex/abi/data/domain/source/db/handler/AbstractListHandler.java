/*
 * Base result-set handler that walks every row with rs.next and collects handleRow's value for
 * each into a new list, which is empty when there are no rows.
 */
package com.dornemex.abi.data.domain.source.db.handler;

import com.dornemex.abi.data.domain.source.db.query.ResultSetHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 把结果集的每一行转换为一个元素
 */
public abstract class AbstractListHandler<T> implements ResultSetHandler<List<T>> {

    @Override
    public List<T> handle(ResultSet rs) throws SQLException {
        List<T> rows = new ArrayList<>();
        while (rs.next()) {
            rows.add(handleRow(rs));
        }
        return rows;
    }

    /**
     * Called with the cursor already on the current row; an implementation must not move it.
     */
    protected abstract T handleRow(ResultSet rs) throws SQLException;
}
