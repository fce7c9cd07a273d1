/*
 * Base exception for the code-library module, carrying one of the module's integer error codes and
 * an optional cause.
 */
package com.dornemex.abi.codelibrary.exception;

import com.dornemex.abi.common.exception.AbstractException;

/**
 * 代码库模块的异常基类
 *
 */
public class CodeLibException extends AbstractException {

    public CodeLibException(int errorCode) {
        super(errorCode);
    }

    public CodeLibException(Throwable e, int errorCode) {
        super(e, errorCode);
    }

}
