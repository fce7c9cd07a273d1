/*
 * Base class for the data source exceptions. It passes a message, a cause and an error code up to
 * AbstractSystemException.
 */
package com.dornemex.abi.datasource.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

public class SourceManageException extends AbstractSystemException{

    private static final long serialVersionUID = 1712690840972325795L;

    /**
     * The constructors that take an explicit code together with a message or cause are protected,
     * so outside code uses a subclass or one of the public forms.
     */
    protected SourceManageException(String msg, Throwable e, int errorCode) {
        super(msg, e, errorCode);
    }

    protected SourceManageException(Throwable e, int errorCode) {
        super(e, errorCode);
    }

    protected SourceManageException(String msg, int errorCode) {
        super(msg, errorCode);
    }

    public SourceManageException(int errorCode) {
        super(errorCode);
    }

    /**
     * The public cause-only and message-only forms fall back to SOURCE_MANAGE, which is 3409900.
     */
    public SourceManageException(Throwable e) {
        super(e, SourceManageErrorCode.SOURCE_MANAGE);
    }

    public SourceManageException(String msg) {
        super(msg, SourceManageErrorCode.SOURCE_MANAGE);
    }
}
