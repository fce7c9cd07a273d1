/*
 * Export exception that carries its own fixed error code, separate from the base ExportException
 * code.
 */
package com.dornemex.abi.imexport.exporter.exception;

/**
 * qs导出异常
 */
public class ExportQsException extends ExportException {

    private static final long serialVersionUID = -7498234457125599272L;

    public ExportQsException() {
        super(9010001);
    }

    public ExportQsException(Throwable cause) {
        super(cause, 9010001);
    }
}
