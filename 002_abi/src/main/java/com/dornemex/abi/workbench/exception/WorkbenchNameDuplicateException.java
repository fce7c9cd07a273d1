/*
 * Carries only the WORKBENCH_DUPLICATE_NAME code. It has no message and no cause attached.
 */
package com.dornemex.abi.workbench.exception;

public class WorkbenchNameDuplicateException extends AbstractWorkbenchException
{
    private static final long serialVersionUID = 3239150844330424577L;

    public WorkbenchNameDuplicateException()
    {
        super(ErrorCode.WORKBENCH_DUPLICATE_NAME);
    }
}
