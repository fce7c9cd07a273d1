/*
 * Raised when a super query has no permission on the schema. Sub-code 109 becomes code 2020109
 * through the database base classes, with or without a message.
 */
package com.dornemex.abi.data.exception.db;

/**
 * <p>
 * Title: SuperQueryNoSchemaPermException.java
 * </p>
 * <p>
 * Description: 超级查询没有权限错误。
 * </p>
 */
public class SuperQueryNoSchemaPermException extends AbstractDBConnectException {

    private static final long serialVersionUID = -8574826897292949611L;

    public SuperQueryNoSchemaPermException() {
        super(ErrorCode.SUPER_QUERY_NO_SCHEMA_PERM);
    }

    /**
     * @param message
     */
    public SuperQueryNoSchemaPermException(String message) {
        super(message, ErrorCode.SUPER_QUERY_NO_SCHEMA_PERM);
    }
    

}
