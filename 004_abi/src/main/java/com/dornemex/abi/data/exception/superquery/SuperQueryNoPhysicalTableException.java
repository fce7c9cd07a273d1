/*
 * Wraps a cause under SQ_MISS_PHYSICAL_TABLE_EXCEPTION; only a cause can be given, with no message
 * or table name.
 */
package com.dornemex.abi.data.exception.superquery;

import com.dornemex.abi.data.exception.AbstractSourceException;

/**
 * 物理表不存在异常
 *
 */
public class SuperQueryNoPhysicalTableException extends AbstractSourceException {

    private static final long serialVersionUID = -1030829541338875129L;

    public SuperQueryNoPhysicalTableException(Throwable cause) {
        super(cause,ErrorCode.SQ_MISS_PHYSICAL_TABLE_EXCEPTION);
    }
}
