/*
 * Wraps a cause with literal code 2215020; the caller's text is kept in its own field and returned
 * by getMessage, because the super call passes no message.
 */
package com.dornemex.abi.preparedata.exception;

public class SubjectDmoPermissionException extends SubjectPrepareDataException {

    private static final long serialVersionUID = -77149366602478361L;

    private String message;
    
    public SubjectDmoPermissionException(Throwable e , String message) {
        super(e, 2215020);
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

}
