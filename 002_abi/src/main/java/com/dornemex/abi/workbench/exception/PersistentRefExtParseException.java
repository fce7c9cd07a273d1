/*
 * Reports a failure to read a persisted reference extension. QingReferenceExt.checkVersion throws
 * it with a message for a wrong version, and with the cause when the version is missing.
 */
package com.dornemex.abi.workbench.exception;

public class PersistentRefExtParseException extends AbstractWorkbenchException
{
    private static final long serialVersionUID = -4939826785886093582L;

    public PersistentRefExtParseException(String message)
    {
        super(message, ErrorCode.PERSISTENT_REFEXT_PARSE_ERROR);
    }

    public PersistentRefExtParseException(Throwable cause)
    {
        super(cause, ErrorCode.PERSISTENT_REFEXT_PARSE_ERROR);
    }
}
