/*
 * Reports a failed custom permission check as an export exception with code
 * CUSTOM_PERM_VERIFY_FAILED_EXCEPTION and a message.
 */
package com.dornemex.abi.export.common.exception;

import com.dornemex.abi.core.exception.ExportException;

public class ExportNoCustomPermException extends ExportException {
    public ExportNoCustomPermException(String message) {
        super(message, ExportErrorCode.CUSTOM_PERM_VERIFY_FAILED_EXCEPTION);
    }
}
