/*
 * Raised when the file to import cannot be found, using NO_FOUND_IMPORT_FILE.
 */
package com.dornemex.abi.fontlibrary.exception;

public class NoFoundImportFileException extends FontLibException {
    public NoFoundImportFileException() {
        super(ErrorCode.NO_FOUND_IMPORT_FILE.getMessage(), ErrorCode.NO_FOUND_IMPORT_FILE.getCode());
    }
}
