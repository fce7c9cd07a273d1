/*
 * Contract for opening JDBC connections and telling whether KSql is supported.
 */
package com.dornemex.abi.data.domain.source.db;

import com.dornemex.abi.data.exception.db.AbstractDBConnectException;

import java.sql.Connection;

public interface IConnectionFactory {
	Connection createConnect() throws AbstractDBConnectException;

	boolean supportKSql();
}
