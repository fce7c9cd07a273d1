/*
 * Callback that turns a JDBC result set into one object of type T.
 */
package com.dornemex.abi.data.domain.source.db.query;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 把查询结果集转换为对象
 */
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws SQLException;
}
