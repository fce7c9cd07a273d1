/*
 * Base for theme import errors. Subclasses choose a specific code through the protected
 * constructors. Public callers either pick a code with a cause, or pass only a cause and get
 * IMPORT_THEME.
 */
package com.dornemex.abi.manage.exception;

public class ImportThemeException extends ThemeManagementException{

	private static final long serialVersionUID = 8735448315471554972L;
	protected ImportThemeException(String message, Throwable throwable,
            int errorCode) {
        super(message, throwable, errorCode);
    }
    
    protected ImportThemeException(String message, int errorCode) {
        super(message, errorCode);
    }
    
    public ImportThemeException(Throwable throwable,
                                int errorCode) {
        super(throwable, errorCode);
    }
    
    protected ImportThemeException(int errorCode) {
        super(errorCode);
    }
	
	/**
	 * Cause-only form; the code defaults to IMPORT_THEME instead of the inherited
	 * THEME_PROGRAM_EXCEPTION.
	 */
	public ImportThemeException(Throwable e) {
        super(e, ErrorCode.IMPORT_THEME);
    }
}
