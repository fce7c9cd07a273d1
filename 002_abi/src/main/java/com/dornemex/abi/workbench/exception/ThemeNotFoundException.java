/*
 * Carries only the NOT_FOUND_THEME code. It has no message and no cause attached.
 */
package com.dornemex.abi.workbench.exception;

/**
 * 未找到Workbench主题异常
 *
 */
public class ThemeNotFoundException extends AbstractWorkbenchException
{
    private static final long serialVersionUID = 594996117585941324L;

    public ThemeNotFoundException()
    {
        super(ErrorCode.NOT_FOUND_THEME);
    }
}
