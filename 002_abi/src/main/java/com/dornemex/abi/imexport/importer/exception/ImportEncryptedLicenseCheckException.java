/*
 * Import error for encrypted license checks: either a caller-chosen message and error id, or a
 * cause under ImportException's default id 9020000.
 */
package com.dornemex.abi.imexport.importer.exception;

public class ImportEncryptedLicenseCheckException extends ImportException {
    private static final long serialVersionUID = 2350717074051786175L;

    public ImportEncryptedLicenseCheckException(String message, int errorId) {
        super(message, errorId);
    }

    public ImportEncryptedLicenseCheckException(Throwable cause) {
        super(cause);
    }

}
