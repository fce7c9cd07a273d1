/*
 * Numeric error codes that the subject exceptions pass to their base class, one distinct code for
 * each failure kind.
 */
package com.dornemex.abi.subject.exception;

class ErrorCode {
    public static final int SUBJECT_NOT_FOUND = 2010001;
    public static final int SUBJECT_FILE_SIZE_LIMIT = 2010002;
    public static final int SUBJECT_NOT_OWN = 2010003;
}
