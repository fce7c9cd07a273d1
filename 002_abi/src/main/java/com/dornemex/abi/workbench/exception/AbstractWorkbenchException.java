/*
 * Common base for the workbench error types. Each constructor passes its message, cause and
 * numeric code straight to AbstractSystemException, so subclasses differ only in which ErrorCode
 * value they supply.
 */
package com.dornemex.abi.workbench.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

public abstract class AbstractWorkbenchException extends AbstractSystemException
{
    private static final long serialVersionUID = 3500469559547483061L;

    protected AbstractWorkbenchException(String message, Throwable e, int errorCode)
    {
        super(message, e, errorCode);
    }

    protected AbstractWorkbenchException(Throwable e, int errorCode)
    {
        super(e, errorCode);
    }

    protected AbstractWorkbenchException(String message, int errorCode)
    {
        super(message, errorCode);
    }

    protected AbstractWorkbenchException(int errorCode)
    {
        super(errorCode);
    }
}
