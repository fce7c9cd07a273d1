/*
 * Numeric error codes for database management: DBINFO is the base and each specific code adds a
 * small offset, for example DB_NOT_FOUND = 1300000 + 3 = 1300003.
 */
package com.dornemex.abi.dbmanage.exception;

public class ErrorCode {
    public static final int DBINFO=1300000;
    public static final int DB_DUPLICATE_NAME = DBINFO + 1;
    public static final int DB_DUPLICATE_HASHCODE = DBINFO + 2;
    public static final int DB_NOT_FOUND = DBINFO+3;
    public static final int NO_DB_MANAGE_PERM = DBINFO + 4;
}
