/*
 * Creator for tags whose cached data source type is not recognised; both creation methods always
 * throw DataSourceAccessException.
 */
package com.dornemex.abi.common.datasource;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourceAccessException;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IMetaVisitor;

public class UnkownDataSouceCreator extends AbstractImpl {
	public IMetaVisitor createMetaVisitor()
			throws AbstractDataSourceException {
		// Callers get a checked data source exception here rather than a null visitor.
		throw new DataSourceAccessException("datasource not found.");
	}

	public IDataSourceVisitor createDataSourceVisitor()
			throws AbstractDataSourceException {
		throw new DataSourceAccessException("datasource not found.");
	}
}
