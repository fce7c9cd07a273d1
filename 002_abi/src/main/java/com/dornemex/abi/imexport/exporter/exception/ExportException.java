/*
 * Exception for export failures. The public constructors tag it with one fixed error code. The
 * protected ones let subclasses such as ExportQsException pass their own code.
 */
package com.dornemex.abi.imexport.exporter.exception;

import com.dornemex.abi.imexport.exception.ImExportException;

/**
 * 导出异常
 */
public class ExportException extends ImExportException {

    private static final long serialVersionUID = -9217302767211693502L;

    public ExportException(Throwable cause) {
        super(cause, 9010000);
    }

    public ExportException(String message) {
        super(message, 9010000);
    }

    public ExportException(String message, Throwable cause) {
        super(message, 9010000);
    }

    /**
     * For subclasses that need an error code other than the base one.
     */
    protected ExportException(final Throwable cause, final int errorCode) {
        super(cause, errorCode);
    }

    protected ExportException(final int errorCode) {
        super(errorCode);
    }

    protected ExportException(final String message, final int errorCode) {
        super(message, errorCode);
    }
}
