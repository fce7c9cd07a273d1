/*
 * Refuses removal of a preset font; only the no-arg form supplies
 * NO_PERMISSION_FOR_REMOVE_PRESET_FONT, and the rest forward caller values to FontLibException
 * unchanged.
 */
package com.dornemex.abi.fontlibrary.exception;

/***
 * 不允许删除预置字体异常
 */
public class NoRemovePermissionForPresetFont extends FontLibException {
    public NoRemovePermissionForPresetFont(final String message, final int errorCode) {
        super(message, errorCode);
    }

    public NoRemovePermissionForPresetFont() {
        super(ErrorCode.NO_PERMISSION_FOR_REMOVE_PRESET_FONT.getMessage(), ErrorCode.NO_PERMISSION_FOR_REMOVE_PRESET_FONT.getCode());
    }

    /**
     * Code only, with no message passed.
     */
    public NoRemovePermissionForPresetFont(final int errorCode) {
        super(errorCode);
    }

    public NoRemovePermissionForPresetFont(final String message, final Throwable throwable, final int errorCode) {
        super(message, throwable, errorCode);
    }

    public NoRemovePermissionForPresetFont(final Throwable throwable, final int errorCode) {
        super(throwable, errorCode);
    }

    /**
     * A bare cause gets FontLibException's generic 40277000, not the preset-removal code 40277009.
     */
    public NoRemovePermissionForPresetFont(final Throwable throwable) {
        super(throwable);
    }
}
