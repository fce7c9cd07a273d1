/*
 * Holds the integer codes that the two publish exception classes in this package attach to their
 * instances; the class is package-private, so only this package refers to it.
 */
package com.dornemex.abi.newpublish.exception;

/**
 * 发布模块错误码常量
 * 区间: dir 5010xxx / record 5020xxx
 */
class PublishErrorCode {

    // dir 错误码 (5010xxx)
    public static final int DIR_PROGRAM_ERROR = 5010001;
    /**
     * Codes 5010002 to 5010006 each back one directory exception factory method.
     */
    public static final int DIR_DEPTH_EXCEEDED = 5010002;
    public static final int DIR_NAME_DUPLICATE = 5010003;
    public static final int DIR_NOT_FOUND = 5010004;
    public static final int DIR_HAS_CHILDREN = 5010005;
    public static final int DIR_HAS_RECORDS = 5010006;

    // record 错误码 (5020xxx)
    public static final int PUBLISH_RECORD_PROGRAM_EXCEPTION = 5020001;
    /**
     * Codes 5020002 to 5020006 likewise back the record exception factory methods.
     */
    public static final int PUBLISH_RECORD_NOT_FOUND = 5020002;
    public static final int PUBLISH_NOT_FOUND = 5020003;
    public static final int PUBLISH_RECORD_PARAM_INVALID = 5020004;
    public static final int RECORD_NAME_DUPLICATE = 5020005;
    public static final int PUBLISH_RECORD_PERMISSION_DENIED = 5020006;
}
