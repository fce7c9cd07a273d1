/*
 * Plain integer codes 1 to 9 for macro failures, with no prefix, so each value is used exactly as
 * written when passed to AbstractMacroException.
 */
package com.dornemex.abi.data.exception.macro;

public class ErrorCode {
	public static final int EXE_ERROR = 1;
	public static final int MACRO_NOT_FOUND = 2;
	public static final int MACRO_NOT_AUTH = 3;
	public static final int MACRO_DB_UNSET = 4;
	public static final int MACRO_SUPER_QUERY_NO_PERM = 5;
	public static final int MACRO_NO_FOUND_ENTITY = 6;
	public static final int DB_CENTER_NO_APP = 7;
	public static final int DB_CENTER_APP_CLOUD_DISABLED = 8;
	public static final int DB_CENTER_APP_DISABLED = 9;

}
