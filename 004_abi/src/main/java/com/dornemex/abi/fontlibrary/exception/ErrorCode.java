/*
 * Central list of font-library error codes, each pairing a number in the 40277xxx range with an
 * English message; the exception classes pass the getMessage and getCode of one entry to their
 * super constructors.
 */
package com.dornemex.abi.fontlibrary.exception;

public enum ErrorCode {
    /**
     * 40277000 is also the default code FontLibException gives to a bare cause, so cause-only
     * constructors in subclasses report it rather than their own entry.
     */
    FONT_LIBRARY_EXCEPTION(40277000, "An error occurred with the font library operation."),
    FAILED_REQUIRE_LOCK(40277001, "Require lock timeout."),
    READ_DYNAMIC_TEMP_FILE_ERROR(40277002, "Failed to read the temporary file."),
    FONT_FILE_PERSISTENT_FAILURE(40277003, "Failed to persist font file."),
    UPDATE_DYNAMIC_FILE_ERROR(40277004, "Failed to update dynamic file."),
    /**
     * This entry and the next two back the FontDuplicatedException hierarchy: this one for both
     * fields repeated, the next two for the code or display name alone.
     */
    FONT_DUPLICATED_EXCEPTION(40277005, "The font code and display name are repeated."),
    FONT_NAME_DUPLICATED(40277006, "The font code is repeated."),
    FONT_DISPLAY_NAME_DUPLICATED(40277007, "the font display name is repeated."),
    NO_FONT_LIBRARY_MANAGE_PERMISSION(40277008, "no font library manage permission."),
    NO_PERMISSION_FOR_REMOVE_PRESET_FONT(40277009, "no permission to remove preset font."),
    UPLOAD_FILE_NO_EXIST(40277010, "upload file no exist."),
    FONT_NO_EXIST(40277011, "font no exist."),
    NO_FOUND_IMPORT_FILE(40277012, "the upload file can't be found."),
    PARSE_PACKAGE_META_FAILED(40277013, "parse packageMeta.xml failed."),
    NO_PERMISSION_FOR_EXPORT_PRESET_FONT(40277014, "no permission to export preset font."),
    CREATE_ZIP_INPUT_STREAM_ERROR(40277015, "failed to create zipInputStream."),
    NO_FOUND_FONT_CODE_ERROR(40277016, "font code is empty."),
    NO_FOUND_DISPLAYNAME_ERROR(40277017, "font displayName is empty."),
    FONT_NAME_OVER_LENGTH_ERROR(40277018, "The font code cannot exceed 50 characters."),
    FONT_DISPLAYNAME_OVER_LENGTH_ERROR(40277019, "The font display name cannot exceed 50 characters."),
    ILLEGAL_FONT_NAME_ERROR(40277020, "The font code must start with a letter and contains alphanumeric or underscores."),
    ILLEGAL_FONT_DISPLAYNAME_ERROR(40277021, "The font display name cannot contain special characters."),
    NO_FOUND_FONT_RESOURCE_ERROR(40277022, "Font resource file is missing or invalid."),
    /**
     * Catch-all at 40277999, outside the numbered run that ends at 40277022.
     */
    OTHER(40277999, "fontLib exception."),
    ;
    /**
     * Fixed per constant at construction.
     */
    private final int errCode;
    private final String errMessage;

    ErrorCode(final int code, final String msg) {
        this.errCode = code;
        this.errMessage = msg;
    }

    public int getCode() {
        return errCode;
    }

    public String getMessage() {
        return errMessage;
    }
}
