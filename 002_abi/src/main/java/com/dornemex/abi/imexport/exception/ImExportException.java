/*
 * Base exception for import/export failures, built on AbstractSystemException and always carrying
 * an int error code. Every constructor is protected, so instances come from subclasses or
 * same-package code.
 */
package com.dornemex.abi.imexport.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

public class ImExportException extends AbstractSystemException {
    private static final long serialVersionUID = -6744944455603286291L;

    protected ImExportException(Throwable cause, int errorCode) {
        super(cause, errorCode);
    }

    protected ImExportException(int errorCode) {
        super(errorCode);
    }

    protected ImExportException(String message, Throwable e, int errorCode) {
        super(message, e, errorCode);
    }

    protected ImExportException(String message, int errorCode) {
        super(message, errorCode);
    }
}
