/*
 * Raised when a super query lacks its logical table. Sub-code 110 becomes code 2020110 through the
 * database base classes, with or without a message.
 */
package com.dornemex.abi.data.exception.db;

/**
 * <p>
 * Title: SuperQueryMissTableException.java
 * </p>
 * <p>
 * Description: 超级查询缺少逻辑表异常。
 * </p>
 */
public class SuperQueryMissTableException extends AbstractDBConnectException {

    private static final long serialVersionUID = 2811162571365755620L;

    public SuperQueryMissTableException() {
        super(ErrorCode.SUPER_QUERY_MISS_TABLE);
    }

    /**
     * @param message
     */
    public SuperQueryMissTableException(String message) {
        super(message, ErrorCode.SUPER_QUERY_MISS_TABLE);
    }

}
