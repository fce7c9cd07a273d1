/*
 * Opens a single-file data source by building a file visitor from the source's store file type and
 * file name and wrapping it in a QS data source visitor.
 */
package com.dornemex.abi.common.datasource;

import com.dornemex.abi.common.cache.SingleFileDataSource;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IMetaVisitor;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceVisitor;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;

public class SimpleDataSourceCreator extends AbstractImpl{
	
	private SingleFileDataSource dataSource;

	public SimpleDataSourceCreator(SingleFileDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public IMetaVisitor createMetaVisitor()
			throws AbstractDataSourceException {

		// The same visitor serves as the meta visitor.
		return createDataSourceVisitor();
	}

	public IDataSourceVisitor createDataSourceVisitor()
			throws AbstractDataSourceException {

		// A new file visitor, and so a new data source visitor, is created on each call.
		IFileVisitor dataFile = FileFactory.newFileVisitor(
				dataSource.getStoreFileType(), dataSource.getFileName());
		return new QSDataSourceVisitor(dataFile);
	}
}
