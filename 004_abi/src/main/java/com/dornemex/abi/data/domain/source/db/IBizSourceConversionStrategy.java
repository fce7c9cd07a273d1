/*
 * Strategy contract for deriving database access from a business source or an app number: a
 * DBSource, a connection factory, a database type, or an open connection.
 */
package com.dornemex.abi.data.domain.source.db;

import com.dornemex.abi.common.strategy.ICustomStrategy;
import com.dornemex.abi.data.exception.db.AbstractDBConnectException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.source.DBSource;

import java.sql.Connection;

public interface IBizSourceConversionStrategy extends ICustomStrategy {

	DBSource createDBSourceByBizSource(AbstractSource bizSource);

	IConnectionFactory createConnFactoryByBizSource(AbstractSource bizSource);

	DBSource.DBType createDBSourceTypeByAppNumber(String appNumber);

	Connection createConnectByAppNumber(String appNumber) throws AbstractDBConnectException;

}
