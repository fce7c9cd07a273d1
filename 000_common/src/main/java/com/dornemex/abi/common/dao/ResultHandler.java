/*
 * The callback that IDBExecutor.query runs on a query's result set to build its return value.
 */
package com.dornemex.abi.common.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Turns the result set of a query into the caller's value.
 */
public interface ResultHandler<T> {

    T handle(ResultSet rs) throws SQLException;
}
