/*
 * Reports a missing object export permission as an export exception with code
 * NO_ENTITY_EXPORT_PERM_EXCEPTION (800) and a message.
 */
package com.dornemex.abi.export.common.exception;

import com.dornemex.abi.core.exception.ExportException;

public class ExportNoEntityPermException extends ExportException {
    private static final long serialVersionUID = -6333544931837583569L;

    public ExportNoEntityPermException(String message) {
        super(message, ExportErrorCode.NO_ENTITY_EXPORT_PERM_EXCEPTION);
    }
}
