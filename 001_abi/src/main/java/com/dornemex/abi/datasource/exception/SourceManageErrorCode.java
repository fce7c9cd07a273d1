/*
 * Holds the integer error codes for data source management. Each code is 3400000 plus an offset:
 * 1xxx for parameter, lookup, rights and duplicate problems, 2xxx for failed source save, update,
 * delete and query, and 3xxx for permission failures.
 */
package com.dornemex.abi.datasource.exception;

public class SourceManageErrorCode {

    private static final int PREFIX = 3400000;
    /**
     * Generic fallback code, 3409900. SourceManageException uses it when no specific code is
     * given.
     */
    public static final int SOURCE_MANAGE = PREFIX + 9900;

    public static final int SOURCE_MANAGE_PARAMS_ERROR = PREFIX + 1001;

    public static final int SOURCE_MANAGE_NOT_FOUND = PREFIX + 1002;

    public static final int SOURCE_MANAGE_NAME_DUPLICATE = PREFIX + 1005;

    public static final int SOURCE_MANAGE_HASHCODE_DUPLICATE = PREFIX + 1006;

    public static final int SOURCE_MANAGE_DELETE_NOAUTH = PREFIX + 1004;

    public static final int SOURCE_MANAGE_SAVE_ERROR = PREFIX + 2001;

    public static final int SOURCE_MANAGE_UPDATE_ERROR = PREFIX + 2002;

    public static final int SOURCE_MANAGE_DELETE_ERROR = PREFIX + 2003;

    public static final int SOURCE_MANAGE_QUERY_ERROR = PREFIX + 2004;

    public static final int SOURCE_PERM_SAVE_ERROR = PREFIX + 3001;

    public static final int SOURCE_PERM_QUERY_ERROR = PREFIX + 3002;
}
