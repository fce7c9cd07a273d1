/*
 * Carries only the NOT_FOUNDD_PUBLISH_TARGET code. It has no message or cause, so callers identify
 * it by type.
 */
package com.dornemex.abi.workbench.exception;

/**
 * 未找到Workbench发布目标异常
 *
 */
public class PublishTargetNotFoundException extends AbstractWorkbenchException
{
    private static final long serialVersionUID = 270650274438949476L;

    public PublishTargetNotFoundException()
    {
        super(ErrorCode.NOT_FOUNDD_PUBLISH_TARGET);
    }
}
