/*
 * Contract for testing whether a user can connect to a source; besides connection errors it may
 * throw ConnectTimesExceedException.
 */
package com.dornemex.abi.data.domain.source.db;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.exception.ConnectTimesExceedException;
import com.dornemex.abi.data.exception.db.AbstractDBConnectException;
import com.dornemex.abi.data.model.designtime.AbstractSource;

public interface IDBConnectionSupporter {
	boolean checkConnection(UserContext context, AbstractSource dbSource) throws AbstractDBConnectException,
			ConnectTimesExceedException;
}
