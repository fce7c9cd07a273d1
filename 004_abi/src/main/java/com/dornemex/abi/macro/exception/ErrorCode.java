/*
 * Integer error codes for the macro module, counting up from the general code 1200000. Exception
 * classes in this package pass one of these codes to their superclass constructor.
 */
package com.dornemex.abi.macro.exception;

public class ErrorCode {
    /**
     * General macro code, used by the MacroException constructors that take only a message or only
     * a cause.
     */
    public static final int MACRO = 1200000;
    public static final int MACRO_DUPLICATE_NAME = 1200001;
    public static final int MACRO_EXECUTE_FAILED = 1200002;
    public static final int MACRO_NOT_FOUND = 1200003;
    public static final int MACRO_NO_AUTH = 1200004;
    public static final int MACRO_DUPLICATE_UID = 1200005;
    public static final int SHARED_MACRO_DUPLICATE_UID = 1200006;
    public static final int SHARED_MACRO_DUPLICATE_NAME = 1200007;

    public static final int MACRO_DB_UNSET = 1200008;
    /**
     * NoMacroManagePermException passes this code to a DBManageException constructor, not a macro
     * one.
     */
    public static final int NO_MACRO_MANAGE_PERM = 1200009;
    public static final int MACRO_DB_NO_EXIST = 1200010;
    public static final int MACRO_NO_DB_CENTER_PERM = 1200011;
    public static final int MACRO_NO_PUBLIC_DB_PERM = 1200012;
    public static final int MACRO_NO_SUPER_QUERY_PERM = 1200012;
    public static final int MACRO_NO_ENTITY_PERM = 1200013;
    public static final int MACRO_ENTITY_NO_EXIST = 1200014;
    public static final int MACRO_DB_CENTER_NO_APP_METADATA = 1200015;
    public static final int MACRO_DB_CENTER_APP_CLOUD_DISABLED = 1200016;
    public static final int MACRO_DB_CENTER_APP_DISABLED = 1200017;
    public static final int MACRO_DB_CENTER_NO_APP = 1200018;
    public static final int MACRO_REJECT_EXECUTE = 1200019;
}
