/*
 * Wraps an underlying cause under the REFERENCE_DATASOURCE_ERROR code. No separate message is set,
 * so any detail comes from that cause.
 */
package com.dornemex.abi.workbench.exception;

/**
 * Workbench所绑定的数据源异常
 *
 */
public class ReferenceDataSourceException extends AbstractWorkbenchException
{
    private static final long serialVersionUID = -4939826785886093581L;

    public ReferenceDataSourceException(Throwable cause)
    {
        super(cause, ErrorCode.REFERENCE_DATASOURCE_ERROR);
    }
}
