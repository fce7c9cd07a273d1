/*
 * Wraps a cause thrown during theme export, always tagged with error code EXPORT_THEME.
 */
package com.dornemex.abi.manage.exception;

public class ExportThemeException extends ThemeManagementException{

	private static final long serialVersionUID = 8735448315471554972L;

	public ExportThemeException(Throwable e) {
        super(e, ErrorCode.EXPORT_THEME);
    }
}
