/*
 * Carries only the WORKBENCH_NOT_FOUND code. It has no message and no cause attached.
 */
package com.dornemex.abi.workbench.exception;

/**
 * 工作台未找到异常
 *
 */
public class WorkbenchNotFoundException extends AbstractWorkbenchException
{
    private static final long serialVersionUID = 270650274438949463L;

    public WorkbenchNotFoundException()
    {
        super(ErrorCode.WORKBENCH_NOT_FOUND);
    }
}
