/*
 * Raised when the database's stored procedure mode is not supported. It carries no message, only
 * sub-code 503, which gives code 2020503.
 */
package com.dornemex.abi.data.exception.db;

import com.dornemex.abi.data.exception.AbstractDBSourceException;

/**
 * <p>
 * Description: 不支持数据库存储过程模式异常
 * </p>
 *
 */
public class DBSPNotSupportException extends AbstractDBSourceException {

    private static final long serialVersionUID = -1512605521462606468L;

    public DBSPNotSupportException() {
        super(ErrorCode.DB_STOREDPROCEDURE_NOT_SUPPORT);
    }
}
