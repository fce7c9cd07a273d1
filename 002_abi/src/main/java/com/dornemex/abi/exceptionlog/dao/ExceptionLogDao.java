/*
 * Reads and writes exception log rows through the injected IDBExecutor, located by the pair of
 * business ID and the enum's stored bizType string. insert assigns a fresh ID, select maps the
 * first matching row or returns null, and delete removes every row for the pair.
 */
package com.dornemex.abi.exceptionlog.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.exceptionlog.model.ExceptionLog;
import com.dornemex.abi.exceptionlog.model.ExceptionLogBizTypeEnum;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * T_ABI_EXCEPTION_LOG
 */
public class ExceptionLogDao {

    private final IDBExecutor dbExecutor;

    public ExceptionLogDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public void insert(ExceptionLog exceptionLog) throws AbstractIntegratedException, SQLException {
        // The generated ID replaces any ID already on the object and stays on it, so the caller
        // can read it after insert. getBizTypeEnum must be non-null, or the statement is never
        // reached.
        exceptionLog.setId(dbExecutor.genUUID());
        dbExecutor.execute("INSERT INTO T_ABI_EXCEPTION_LOG (FID, FBIZID, FBIZTYPE, FERRORCODE, FERRORMESSAGE) VALUES (?,?,?,?,?)",
                new Object[] { exceptionLog.getId(), exceptionLog.getBizId(), exceptionLog.getBizTypeEnum().getBizType(),
                        exceptionLog.getErrorCode(), exceptionLog.getErrorMessage() });
    }

    /**
     * Null when the record has no exception log.
     */
    public ExceptionLog selectByBizIdAndBizType(String bizId, final ExceptionLogBizTypeEnum bizType) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query("SELECT FID, FBIZID, FERRORCODE, FERRORMESSAGE FROM T_ABI_EXCEPTION_LOG WHERE FBIZID = ? AND FBIZTYPE = ?",
                new Object[] { bizId, bizType.getBizType() }, new ResultHandler<ExceptionLog>() {
                    @Override
                    public ExceptionLog handle(ResultSet rs) throws SQLException {
                        // When several rows share the pair, only the first is mapped; when there
                        // are none, the result is null.
                        if (!rs.next()) {
                            return null;
                        }
                        ExceptionLog exceptionLog = new ExceptionLog();
                        exceptionLog.setId(rs.getString("FID"));
                        exceptionLog.setBizId(rs.getString("FBIZID"));
                        // FBIZTYPE is not selected, so the type comes from the argument. The stack
                        // trace is not read and stays null.
                        exceptionLog.setBizTypeEnum(bizType);
                        // getInt yields 0 when FERRORCODE is SQL NULL.
                        exceptionLog.setErrorCode(rs.getInt("FERRORCODE"));
                        exceptionLog.setErrorMessage(rs.getString("FERRORMESSAGE"));
                        return exceptionLog;
                    }
                });
    }

    public void delete(String bizId, ExceptionLogBizTypeEnum bizType) throws AbstractIntegratedException, SQLException {
        dbExecutor.execute("DELETE FROM T_ABI_EXCEPTION_LOG WHERE FBIZID = ? AND FBIZTYPE = ?",
                new Object[] { bizId, bizType.getBizType() });
    }
}
