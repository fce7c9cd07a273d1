/*
 * Refuses export of a preset font; its only constructor uses
 * NO_PERMISSION_FOR_EXPORT_PRESET_FONT's message and code.
 */
package com.dornemex.abi.fontlibrary.exception;

/***
 * 不允许导出预置字体异常
 */
public class NoExportPermissionForPresetFont extends FontLibException {
    public NoExportPermissionForPresetFont() {
        super(ErrorCode.NO_PERMISSION_FOR_EXPORT_PRESET_FONT.getMessage(), ErrorCode.NO_PERMISSION_FOR_EXPORT_PRESET_FONT.getCode());
    }
}
