/*
 * Carries an AbstractIntegratedException through callbacks that may only throw IOException.
 * Because the cause is fixed by the constructor, the cast in getCause always holds, and it returns
 * null only when null was passed.
 */
package com.dornemex.abi.filesystem.exception;

import java.io.IOException;

import com.dornemex.abi.common.exception.AbstractIntegratedException;

/**
 * 在只能抛出 IOException 的写文件回调中携带一个 AbstractIntegratedException，调用方取出原异常再抛
 */
public class IntegratedIOException extends IOException {

    private static final long serialVersionUID = 1L;

    public IntegratedIOException(AbstractIntegratedException cause) {
        super(cause);
    }

    @Override
    public synchronized AbstractIntegratedException getCause() {
        return (AbstractIntegratedException) super.getCause();
    }
}
