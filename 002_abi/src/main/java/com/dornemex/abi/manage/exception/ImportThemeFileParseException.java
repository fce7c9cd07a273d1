/*
 * Signals an unreadable import file. All four constructors fix the code to IMPORT_THEME_FILE_PARSE
 * and differ only in whether a message and a cause are supplied.
 */
package com.dornemex.abi.manage.exception;

public class ImportThemeFileParseException extends ImportThemeException{

    private static final long serialVersionUID = -473816522057976264L;

    public ImportThemeFileParseException() {
        super(ErrorCode.IMPORT_THEME_FILE_PARSE);
    }
    
    public ImportThemeFileParseException(String message) {
        super(message,ErrorCode.IMPORT_THEME_FILE_PARSE);
    }
    
    public ImportThemeFileParseException(Throwable e) {
        super(e, ErrorCode.IMPORT_THEME_FILE_PARSE);
    }
    
    public ImportThemeFileParseException(String message,Throwable throwable) {
        super(message,throwable,ErrorCode.IMPORT_THEME_FILE_PARSE);
    }
}
