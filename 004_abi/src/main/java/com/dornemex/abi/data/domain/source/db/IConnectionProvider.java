/*
 * Contract for supplying a ready JDBC connection, or throwing AbstractDBConnectException.
 */
package com.dornemex.abi.data.domain.source.db;

import com.dornemex.abi.data.exception.db.AbstractDBConnectException;

import java.sql.Connection;

public interface IConnectionProvider {
	Connection prepareConn() throws AbstractDBConnectException;
}
