package com.dornemex.abi.collaboration.exception;

import com.dornemex.abi.common.exception.AbstractException;

/**
 * 协作空间异常
 *
 */
public class CollaborationSpaceException extends AbstractException
{
    /**
     * 带异常错误码参数的构造器
     *
     * @param message   message
     * @param e         e
     * @param errorCode errorCode
     */
    public CollaborationSpaceException(String message, Throwable e, int errorCode)
    {
        // ErrorCode values are 23770000 plus an offset; for example SPACE_NOT_FOUND is 23771003
        // and SPACE_MEMBER_NOT_EXIST is 23771015.
        super(message, e, errorCode);
    }

    /**
     * 带异常错误码参数的构造器
     *
     * @param e         e
     * @param errorCode errorCode
     */
    public CollaborationSpaceException(Throwable e, int errorCode)
    {
        super(e, errorCode);
    }

    /**
     * 带异常错误码参数的构造器
     *
     * @param message   message
     * @param errorCode errorCode
     */
    public CollaborationSpaceException(String message, int errorCode)
    {
        super(message, errorCode);
    }

    /**
     * 带异常错误码参数的构造器
     *
     * @param errorCode errorCode
     */
    public CollaborationSpaceException(int errorCode)
    {
        super(errorCode);
    }

}
