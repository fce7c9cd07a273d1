/*
 * Wraps a cause with a literal code, 2215011, that is kept outside ErrorCode.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectDmoNoPermissionException extends SubjectPrepareDataException {

    private static final long serialVersionUID = -77149366602478361L;

    public SubjectDmoNoPermissionException(Throwable e) {
        super(e, 2215011);
    }

}
