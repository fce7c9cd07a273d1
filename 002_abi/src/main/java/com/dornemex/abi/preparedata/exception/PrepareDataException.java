/*
 * Base of the prepare-data exception family, where each constructor hands its error code to
 * AbstractSystemException. Protected constructors let subclasses pick a code. The public ones fix
 * it to PREPAREDATA, 2199000, so code outside the hierarchy can only raise the generic form.
 */
package com.dornemex.abi.preparedata.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

public class PrepareDataException extends AbstractSystemException {

    private static final long serialVersionUID = -5569528705976405165L;
    
    protected PrepareDataException(String message, Throwable e, int errorCode) {
        super(message, e, errorCode);
    }
    
    protected PrepareDataException(Throwable e, int errorCode) {
        super(e, errorCode);
    }
    
    protected PrepareDataException(String message, int errorCode) {
        super(message, errorCode);
    }

    protected PrepareDataException(int errorCode) {
        super(errorCode);
    }

    /**
     * Public forms for callers without a specific code; both require a cause and use PREPAREDATA.
     */
    public PrepareDataException(Throwable e) {
        super(e, ErrorCode.PREPAREDATA);
    }
    
    public PrepareDataException(String message, Throwable e) {
        super(message, e, ErrorCode.PREPAREDATA);
    }
    
}
