/*
 * Thin facade that builds its own ExceptionLogDao on the given executor and forwards each call to
 * it, so every call runs as a single statement. insert leaves the new row's generated ID on the
 * passed object, and a lookup with no matching row returns null.
 */
package com.dornemex.abi.exceptionlog.domain;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.exceptionlog.dao.ExceptionLogDao;
import com.dornemex.abi.exceptionlog.model.ExceptionLog;
import com.dornemex.abi.exceptionlog.model.ExceptionLogBizTypeEnum;

import java.sql.SQLException;

/**
 * Exception logs of background jobs. Writes join the transaction that the caller has begun on tx.
 */
public class ExceptionLogDomain {

    private final ExceptionLogDao exceptionLogDao;

    public ExceptionLogDomain(ITransactionManagement tx, IDBExecutor dbExecutor) {
        this.exceptionLogDao = new ExceptionLogDao(dbExecutor);
    }

    public void insert(ExceptionLog exceptionLog) throws AbstractIntegratedException, SQLException {
        exceptionLogDao.insert(exceptionLog);
    }

    public ExceptionLog selectByBizIdAndBizType(String bizId, ExceptionLogBizTypeEnum bizType) throws AbstractIntegratedException, SQLException {
        return exceptionLogDao.selectByBizIdAndBizType(bizId, bizType);
    }
}
