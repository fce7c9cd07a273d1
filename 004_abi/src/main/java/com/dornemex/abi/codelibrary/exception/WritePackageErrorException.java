/*
 * Wraps a failure while writing an export package, always tagged with WRITE_PACKAGE_ERROR.
 */
package com.dornemex.abi.codelibrary.exception;

import com.dornemex.abi.common.exception.AbstractException;

/**
 * 写入导出包发生异常
 *
 */
public class WritePackageErrorException extends AbstractException {

    public WritePackageErrorException(Throwable e) {
        super(e, ErrorCode.WRITE_PACKAGE_ERROR);
    }

}
