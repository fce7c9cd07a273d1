/*
 * Root of the publish exceptions, each carrying an int code that is passed up to
 * AbstractSystemException. Constructors that take a message or cause together with a code are
 * protected, so only subclasses can use them. The public constructors either take just a code or
 * set the code to ErrorCode.PUBLISH.
 */
package com.dornemex.abi.publish.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

public class PublishException extends AbstractSystemException {

    private static final long serialVersionUID = 1712690840972325794L;

    protected PublishException(String message, Throwable e, int errorCode) {
        super(message, e, errorCode);
    }

    protected PublishException(Throwable e, int errorCode) {
        super(e, errorCode);
    }

    protected PublishException(String message, int errorCode) {
        super(message, errorCode);
    }

    public PublishException(int errorCode) {
        super(errorCode);
    }

    public PublishException(Throwable e) {
        super(e, ErrorCode.PUBLISH);
    }

    public PublishException(String message) {
        super(message, ErrorCode.PUBLISH);
    }

}
