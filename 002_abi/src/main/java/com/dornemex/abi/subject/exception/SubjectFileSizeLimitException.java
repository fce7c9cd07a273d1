/*
 * Exception that wraps an underlying cause for a subject file exceeding a size limit, and carries
 * the file-size-limit error code.
 */
package com.dornemex.abi.subject.exception;

import com.dornemex.abi.data.exception.SubjectDataModelingException;

public class SubjectFileSizeLimitException extends SubjectDataModelingException {

    private static final long serialVersionUID = -3647180816175142966L;

    public SubjectFileSizeLimitException(Throwable cause) {
        super(cause, ErrorCode.SUBJECT_FILE_SIZE_LIMIT);
    }

    /**
     * Returns true for every instance, so this failure is always reported as an expected status.
     */
    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
