/*
 * Reports a missing font-library manage permission; the no-arg and cause forms use
 * NO_FONT_LIBRARY_MANAGE_PERMISSION, while the other two pass message, optional cause and code
 * through.
 */
package com.dornemex.abi.fontlibrary.exception;

/***
 * 没有字体库管理权限异常
 */
public class NoFontLibManagePermissionException extends FontLibException {
    public NoFontLibManagePermissionException(final String message, final int errorCode) {
        super(message, errorCode);
    }

    public NoFontLibManagePermissionException(final String message, final Throwable e, final int errorCode) {
        super(message, e, errorCode);
    }

    public NoFontLibManagePermissionException() {
        super(ErrorCode.NO_FONT_LIBRARY_MANAGE_PERMISSION.getMessage(),
                ErrorCode.NO_FONT_LIBRARY_MANAGE_PERMISSION.getCode());
    }

    /**
     * Unlike the inherited cause-only form, this one keeps the permission code instead of the
     * generic 40277000.
     */
    public NoFontLibManagePermissionException(final Throwable e) {
        super(ErrorCode.NO_FONT_LIBRARY_MANAGE_PERMISSION.getMessage(),
                e,
                ErrorCode.NO_FONT_LIBRARY_MANAGE_PERMISSION.getCode());
    }
}
