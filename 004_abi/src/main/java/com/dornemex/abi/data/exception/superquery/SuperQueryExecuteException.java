/*
 * Execute-failure exception that may carry an owner name; getMessage returns that name in place of
 * any inherited message, and getOwnerName exposes the same value.
 */
package com.dornemex.abi.data.exception.superquery;

import com.dornemex.abi.data.exception.AbstractSourceException;

public class SuperQueryExecuteException extends AbstractSourceException {

    private static final long serialVersionUID = 781111535245283460L;
    /**
     * 主体名
     */
    private String ownerName;

    public SuperQueryExecuteException(String ownerName) {
        super(ErrorCode.SQ_EXECUTE_EXCEPTION);
        this.ownerName = ownerName;
    }

    /**
     * Leaves ownerName null, so getMessage returns null for this form even when the cause has a
     * message.
     */
    public SuperQueryExecuteException(Throwable cause) {
        super(cause, ErrorCode.SQ_EXECUTE_EXCEPTION);
    }

    public SuperQueryExecuteException(Throwable cause,String ownerName) {
        super(cause, ErrorCode.SQ_EXECUTE_EXCEPTION);
        this.ownerName = ownerName;
    }

    public String getOwnerName() {
        return ownerName;
    }

    @Override
    public String getMessage() {
        return ownerName;
    }
}
