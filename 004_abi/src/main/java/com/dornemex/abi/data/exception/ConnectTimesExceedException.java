package com.dornemex.abi.data.exception;

import com.dornemex.abi.common.exception.AbstractException;

/**
 * <p>
 * Title: ConnectTimesExceedException.java
 * </p>
 * <p>
 * Description: 接口访问重试次数超标异常类
 * </p>
 * 
 */
public class ConnectTimesExceedException extends AbstractException {

    private static final long serialVersionUID = 8187421169578085378L;

    /**
     * @param message .
     */
    public ConnectTimesExceedException(String message) {
        // This class extends AbstractException directly, so catching SubjectDataModelingException
        // does not catch it. Its code is 2015000.
        super(message,ErrorCode.CONNECT_TIMES_EXCEED);
    }
}
