/*
 * Carries only the WORKBENCH_NOT_PERMISSION code. It has no message and no cause attached.
 */
package com.dornemex.abi.workbench.exception;

public class WorkbenchNotPermissionException extends AbstractWorkbenchException
{
    private static final long serialVersionUID = 4701401782524285624L;

    public WorkbenchNotPermissionException()
    {
        super(ErrorCode.WORKBENCH_NOT_PERMISSION);
    }
}
