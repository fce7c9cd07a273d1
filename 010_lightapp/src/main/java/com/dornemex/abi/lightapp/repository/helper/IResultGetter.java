/*
 * Callback that turns the current ResultSet row into one value.
 */
package com.dornemex.abi.lightapp.repository.helper;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface IResultGetter<T> {
    T getResult(ResultSet rs) throws SQLException;
}
