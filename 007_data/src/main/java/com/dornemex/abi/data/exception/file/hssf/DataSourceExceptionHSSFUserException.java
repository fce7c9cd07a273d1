/*
 * Lets a DataSourcePersistenceException travel as an HSSFUserException through Apache POI's HSSF
 * event API, which is HSSFUserException's own role.
 */
package com.dornemex.abi.data.exception.file.hssf;

import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;

import org.apache.poi.hssf.eventusermodel.HSSFUserException;

/**
 * Wraps a {@link DataSourcePersistenceException} so it can pass through HSSF event handling.
 */
public class DataSourceExceptionHSSFUserException extends HSSFUserException {
	private static final long serialVersionUID = 6884267039822335114L;

	public DataSourceExceptionHSSFUserException(DataSourcePersistenceException ex) {
		super(ex);
	}

	/**
	 * Narrows the return type by casting the stored cause back, so callers get the wrapped
	 * exception without casting; it stays synchronized like Throwable.getCause.
	 */
	@Override
	public synchronized DataSourcePersistenceException getCause() {
		return (DataSourcePersistenceException) super.getCause();
	}
}
