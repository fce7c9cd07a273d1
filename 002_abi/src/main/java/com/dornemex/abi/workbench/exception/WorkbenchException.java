/*
 * Wraps any cause under the general WORKBENCH_ERROR code, with no message of its own.
 */
package com.dornemex.abi.workbench.exception;

public class WorkbenchException extends AbstractWorkbenchException
{
    private static final long serialVersionUID = -6104276501549793087L;

    public WorkbenchException(Throwable e)
    {
        super(e, ErrorCode.WORKBENCH_ERROR);
    }
}
