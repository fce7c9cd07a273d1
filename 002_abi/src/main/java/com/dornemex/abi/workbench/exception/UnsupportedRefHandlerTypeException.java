/*
 * Carries only the UNSUPPORTED_REFHANDLER_TYPE code. It has no message and no cause attached.
 */
package com.dornemex.abi.workbench.exception;

public class UnsupportedRefHandlerTypeException extends AbstractWorkbenchException
{
    private static final long serialVersionUID = -4452835776797468948L;

    public UnsupportedRefHandlerTypeException()
    {
        super(ErrorCode.UNSUPPORTED_REFHANDLER_TYPE);
    }
}
