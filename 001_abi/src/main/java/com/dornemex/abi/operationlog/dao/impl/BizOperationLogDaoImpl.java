/*
 * Keeps one operation-log row per user, business id and business type, using an injected SQL
 * executor and the statements in BizOperationLogSqlContent. saveOrUpdateLog looks up an existing
 * row by that triple. If it finds one, it updates that row in place; if not, it inserts a row
 * keyed by a random UUID. getBizContent reads back the content for the same triple, taking the
 * newest operation time first. The type is always stored as the enum's code.
 */
package com.dornemex.abi.operationlog.dao.impl;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.operationlog.dao.BizOperationLogSqlContent;
import com.dornemex.abi.operationlog.dao.IBizOperationLogDao;
import com.dornemex.abi.operationlog.dao.enums.BizOperationEnum;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

/**
 * IBizOperationLogDao实现类
 */
public class BizOperationLogDaoImpl implements IBizOperationLogDao {
    private final IDBExecutor dbExecutor;

    public BizOperationLogDaoImpl(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public void saveOrUpdateLog(String userId, String bizId, String bizContent, BizOperationEnum bizType) throws AbstractIntegratedException, SQLException {
        // One timestamp is taken before the lookup, so the stored operation time is the same
        // whichever branch runs.
        Date now = new Date();

        // Only the first matching row's id is read. If several rows share the triple, only that
        // one is updated.
        String existingId = dbExecutor.query(
                BizOperationLogSqlContent.SELECT_BY_USER_AND_BIZ,
                new Object[]{userId, bizId, bizType.getCode()},
                new ResultHandler<String>() {
                    @Override
                    public String handle(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            return rs.getString("FID");
                        }
                        return null;
                    }
                }
        );

        // The update rewrites id, content and time only; the row's user and type already match the
        // lookup.
        if (existingId != null) {
            dbExecutor.execute(
                    BizOperationLogSqlContent.UPDATE_LOG,
                    new Object[]{bizId, bizContent, now, existingId}
            );
        } else {
            String id = UUID.randomUUID().toString();
            dbExecutor.execute(
                    BizOperationLogSqlContent.INSERT_LOG,
                    new Object[]{id, userId, bizId, bizContent, bizType.getCode(), now}
            );
        }
    }

    @Override
    public String getBizContent(String userId, String bizId, BizOperationEnum bizType) throws AbstractIntegratedException, SQLException {
        String content = dbExecutor.query(
                BizOperationLogSqlContent.SELECT_CONTENT_BY_BIZ_ID,
                new Object[]{userId, bizId, bizType.getCode()},
                new ResultHandler<String>() {
                    @Override
                    public String handle(ResultSet rs) throws SQLException {
                        // The query sorts by operation time descending, so the first row is the
                        // latest content. No row gives null.
                        if (rs.next()) {
                            return rs.getString("FBIZCONTENT");
                        }
                        return null;
                    }
                }
        );
        return content;
    }
}
