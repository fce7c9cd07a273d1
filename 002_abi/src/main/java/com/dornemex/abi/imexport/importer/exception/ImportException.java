/*
 * Base import exception; constructors without an explicit error id use 9020000, while the others
 * let subclasses supply their own id.
 */
package com.dornemex.abi.imexport.importer.exception;

import com.dornemex.abi.imexport.exception.ImExportException;

/**
 * 异常
 * 
 */
public class ImportException extends ImExportException {

	private static final long serialVersionUID = -9217302767211693502L;

	public ImportException(Throwable cause) {
        super(cause, 9020000);
    }

    public ImportException(String message) {
        super(message, 9020000);
    }

    public ImportException(Throwable cause, int errorId) {
        super(cause, errorId);
    }

    public ImportException(int errorId) {
        super(errorId);
    }

    /**
     * Protected, so only subclasses and this package can pair a message with a custom id.
     */
    protected ImportException(String message, int errorId) {
        super(message, errorId);
    }

}
