/*
 * Wraps a failure while reading an import package, always tagged with READ_PACKAGE_ERROR.
 */
package com.dornemex.abi.codelibrary.exception;

import com.dornemex.abi.common.exception.AbstractException;

/**
 * 导入包读取异常
 *
 */
public class ReadPackageErrorException extends AbstractException {

    public ReadPackageErrorException(Throwable e) {
        super(e, ErrorCode.READ_PACKAGE_ERROR);
    }

}
