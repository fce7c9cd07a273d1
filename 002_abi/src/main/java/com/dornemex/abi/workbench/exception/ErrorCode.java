/*
 * Holds the numeric codes that each workbench error subclass hands to AbstractWorkbenchException.
 * The class is package-private, so only this package reads them.
 */
package com.dornemex.abi.workbench.exception;

class ErrorCode
{
    /**
     * Every code here begins with the digits 1011. A new value must not repeat an existing one, or
     * two error types would report the same number.
     */
    public static final int UNSUPPORTED_PUBLISH_TYPE = 1011001;
    public static final int WORKBENCH_PARSE_ERROR = 1011002;
    public static final int WORKBENCH_DUPLICATE_NAME = 1011003;
    public static final int WORKBENCH_NOT_FOUND = 1011004;
    public static final int WORKBENCH_NOT_PERMISSION = 1011005;
    public static final int WORKBENCH_ERROR = 1011008;
    public static final int UNSUPPORTED_REFHANDLER_TYPE = 1011009;
    public static final int PERSISTENT_REFEXT_PARSE_ERROR = 1011010;
    public static final int REFERENCE_DATASOURCE_ERROR = 1011012;
    public static final int REFERENCE_SCHEMA_NOT_EXIST = 1011013;
    public static final int DISABLE_DELETE_LAST_WORKBENCH = 1011014;
    public static final int OVER_CREATE_WORKBENCH_COUNT = 1011015;
    public static final int NOT_FOUNDD_PUBLISH_TARGET = 1011016;
    public static final int NOT_FOUND_THEME = 1011017;
    public static final int NOT_DEFINED_SUBJECT_MODEL = 1011018;
}
