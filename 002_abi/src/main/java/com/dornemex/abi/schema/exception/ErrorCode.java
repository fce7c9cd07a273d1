/*
 * Integer error codes that the schema exceptions pass to their base class. The class is
 * package-private, so only code in this package can read them.
 */
package com.dornemex.abi.schema.exception;

class ErrorCode {
    public static final int SCHEMA = 2299000;

    public static final int NAME_EXIST = 2201001;
    public static final int NOT_FOUND = 2201002;
    public static final int DEFAULT_SCHEMA_NOT_FOUND = 2201003;

    public static final int CUSTOM_SCHEMA_LOAD_ERROR = 2299100;
    public static final int NO_ALLOW_SHARE_ERROR = 2299100;
}
