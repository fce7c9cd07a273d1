/*
 * Describes what query building needs from a database dialect: a connection, identifier wrapping,
 * alias support in GROUP BY and ORDER BY, and a name.
 */
package com.dornemex.abi.query.sql.context.dialect;

import com.dornemex.abi.data.exception.db.AbstractDBConnectException;

import java.sql.Connection;

public interface IDialect {

    Connection getConnection() throws AbstractDBConnectException;

    String warpFieldDelimiter(String field);

    String warpTableDelimiter(String tableAssociateName);

    boolean supportGroupByAlias();

    boolean supportOrderByAlias();
    String getName();
}
