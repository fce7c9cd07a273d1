/*
 * Base of the map errors, passing an error code up to AbstractSystemException. The public
 * constructor wraps any throwable under the default MAP_PROGRAM_EXCEPTION code; the protected ones
 * let subclasses choose their own code, with or without message and cause.
 */
package com.dornemex.abi.map.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

/**
 * 地图相关异常
 */
public class MapException extends AbstractSystemException
{
    private static final long serialVersionUID = 5299327063208494214L;

    public MapException(Throwable e)
    {
        super(e, ErrorCode.MAP_PROGRAM_EXCEPTION);
    }

    protected MapException(String message, Throwable cause, int errCode)
    {
        super(message, cause, errCode);
    }

    protected MapException(String message, int errCode)
    {
        super(message, errCode);
    }

    protected MapException(Throwable cause, int errCode)
    {
        super(cause, errCode);
    }

    protected MapException(int errCode)
    {
        super(errCode);
    }

}
