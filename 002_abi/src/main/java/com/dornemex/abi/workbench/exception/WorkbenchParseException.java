/*
 * Reports an unreadable workbench document under the WORKBENCH_PARSE_ERROR code.
 * WorkbenchModel.fromXml throws it with a message when the Page node is missing.
 */
package com.dornemex.abi.workbench.exception;

public class WorkbenchParseException extends AbstractWorkbenchException
{
    private static final long serialVersionUID = -4939826785886093581L;

    public WorkbenchParseException(String message)
    {
        super(message, ErrorCode.WORKBENCH_PARSE_ERROR);
    }

    public WorkbenchParseException(Throwable cause)
    {
        super(cause, ErrorCode.WORKBENCH_PARSE_ERROR);
    }
}
