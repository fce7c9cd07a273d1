/*
 * Raised when a super query lacks its physical table. Sub-code 111 becomes code 2020111 through
 * AbstractDBConnectException and AbstractDBSourceException, with or without a message.
 */
package com.dornemex.abi.data.exception.db;

/**
 * <p>
 * Title: SuperQueryMissPhysicalTableException.java
 * </p>
 * <p>
 * Description: 超级查询缺少物理表异常。
 * </p>
 */
public class SuperQueryMissPhysicalTableException extends AbstractDBConnectException {

    private static final long serialVersionUID = -7157349512669426217L;

    public SuperQueryMissPhysicalTableException() {
        super(ErrorCode.SUPER_QUERY_MISS_PHYSICAL_TABLE);
    }

    /**
     * @param message
     */
    public SuperQueryMissPhysicalTableException(String message) {
        super(message, ErrorCode.SUPER_QUERY_MISS_PHYSICAL_TABLE);
    }

}
