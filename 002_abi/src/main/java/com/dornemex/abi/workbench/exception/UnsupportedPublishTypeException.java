/*
 * Carries only the UNSUPPORTED_PUBLISH_TYPE code. It has no message and no cause attached.
 */
package com.dornemex.abi.workbench.exception;

public class UnsupportedPublishTypeException extends AbstractWorkbenchException
{
    private static final long serialVersionUID = 8735448315471554972L;

    public UnsupportedPublishTypeException()
    {
        super(ErrorCode.UNSUPPORTED_PUBLISH_TYPE);
    }
}
