/*
 * Dashboard exception that wraps a cause and tags it with the sub-code
 * MODEL_BOOK_TEMPORARY_STORAGE (903001) through the parent constructor.
 */
package com.dornemex.abi.dashboard.exception;

public class ModelBookTemporaryStorageException extends DashboardException {
    private static final long serialVersionUID = -6498474189987601294L;

    public ModelBookTemporaryStorageException(Throwable cause) {
        super(cause, SubErrorCode.MODEL_BOOK_TEMPORARY_STORAGE);
    }
}
