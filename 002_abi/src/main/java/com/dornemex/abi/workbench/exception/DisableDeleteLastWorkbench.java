/*
 * Carries only the DISABLE_DELETE_LAST_WORKBENCH code, with no message or cause, so callers can
 * tell it apart only by type or code.
 */
package com.dornemex.abi.workbench.exception;

/**
 * 禁止删除最后一个可用工作台异常
 *
 */
public class DisableDeleteLastWorkbench extends AbstractWorkbenchException
{
    private static final long serialVersionUID = 270650274438949464L;

    public DisableDeleteLastWorkbench()
    {
        super(ErrorCode.DISABLE_DELETE_LAST_WORKBENCH);
    }
}
