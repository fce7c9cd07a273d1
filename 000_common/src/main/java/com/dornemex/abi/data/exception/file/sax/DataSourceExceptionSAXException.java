/*
 * Carries a DataSourcePersistenceException through SAX handler methods, which can only throw
 * SAXException, so that the caller can get the typed cause back from getCause.
 */
package com.dornemex.abi.data.exception.file.sax;

import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;

import org.xml.sax.SAXException;

/**
 * Wraps a {@link DataSourcePersistenceException} so it can pass through SAX event handling.
 */
public class DataSourceExceptionSAXException extends SAXException {

	private static final long serialVersionUID = 1L;

	public DataSourceExceptionSAXException(DataSourcePersistenceException ex) {
		// The wrapped exception is stored as the cause, which getCause casts back.
		super(ex);
	}

	/**
	 * The cast holds because the only constructor takes a DataSourcePersistenceException.
	 */
	@Override
	public synchronized DataSourcePersistenceException getCause() {
		return (DataSourcePersistenceException) super.getCause();
	}
}
