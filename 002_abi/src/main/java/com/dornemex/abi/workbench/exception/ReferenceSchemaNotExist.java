/*
 * Carries only the REFERENCE_SCHEMA_NOT_EXIST code. It has no message or cause, so callers
 * identify it by type.
 */
package com.dornemex.abi.workbench.exception;

/**
 * 维度模型或数据集不存在异常
 *
 */
public class ReferenceSchemaNotExist extends AbstractWorkbenchException
{
    private static final long serialVersionUID = 6636545485239923122L;

    public ReferenceSchemaNotExist  ()
    {
        super(ErrorCode.REFERENCE_SCHEMA_NOT_EXIST);
    }
}
