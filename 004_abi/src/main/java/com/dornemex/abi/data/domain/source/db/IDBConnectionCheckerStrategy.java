/*
 * Strategy contract for a connection check that reports failure by throwing
 * AbstractDBConnectException.
 */
package com.dornemex.abi.data.domain.source.db;

import com.dornemex.abi.common.strategy.ICustomStrategy;
import com.dornemex.abi.data.exception.db.AbstractDBConnectException;

public interface IDBConnectionCheckerStrategy extends ICustomStrategy {

	void check() throws AbstractDBConnectException;

}
