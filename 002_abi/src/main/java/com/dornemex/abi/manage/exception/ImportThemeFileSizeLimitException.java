/*
 * Signals an import file that is too large, defaulting to IMPORT_THEME_FILE_SIZE_LIMIT. The second
 * constructor lets the caller substitute another code; both report isExpectedStatus as true.
 */
package com.dornemex.abi.manage.exception;

public class ImportThemeFileSizeLimitException extends ImportThemeException {

    private static final long serialVersionUID = 4526911953995392813L;

    public ImportThemeFileSizeLimitException(Throwable e) {
        super(e, ErrorCode.IMPORT_THEME_FILE_SIZE_LIMIT);
    }
    
    public ImportThemeFileSizeLimitException(Throwable e, int errorCode) {
        super(e, errorCode);
    }

    @Override
    public boolean isExpectedStatus() {
    	return true;
    }
}
