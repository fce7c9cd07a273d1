/*
 * Raised with only the OVER_CREATE_WORKBENCH_COUNT code, with no message or cause attached, when
 * the workbench count limit is exceeded.
 */
package com.dornemex.abi.workbench.exception;

/**
 * 超出创建工作台数量限制异常
 *
 */
public class OverCreateWorkbenchCountException extends AbstractWorkbenchException
{
    private static final long serialVersionUID = 270650274438949465L;

    public OverCreateWorkbenchCountException()
    {
        super(ErrorCode.OVER_CREATE_WORKBENCH_COUNT);
    }
}
