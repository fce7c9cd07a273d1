/*
 * Deletes every user's recent-access rows for one referenced object, matching its ID, type and
 * subtype, through the supplied database executor.
 */
package com.dornemex.abi.behavior.accessrecord.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;

import java.sql.SQLException;

/**
 * 最近访问记录领域层：对象（如发布）删除后，删除所有用户对它的访问记录
 */
public class AccessRecordDomain {

    private static final String DELETE_ACCESS_RECORD = "DELETE FROM T_ABI_ACCESS_RECORD WHERE FREFID = ? AND FREFTYPE = ? AND FREFSUBTYPE = ?";

    private ITransactionManagement tx;
    private IDBExecutor dbExecutor;
    private UserContext userContext;

    public AccessRecordDomain(ITransactionManagement tx, IDBExecutor dbExecutor, UserContext userContext) {
        this.tx = tx;
        this.dbExecutor = dbExecutor;
        this.userContext = userContext;
    }

    /**
     * 删除对象的访问记录
     *
     * @param refId      被访问对象的id
     * @param refType    被访问对象的类型
     * @param refSubType 被访问对象的子类型
     */
    public void deleteAccessRecord(String refId, String refType, String refSubType) throws SQLException {
        // All three values must match exactly. A null argument compares as unknown in SQL, so such
        // a call deletes nothing. Failures reach the caller as SQLException.
        dbExecutor.execute(DELETE_ACCESS_RECORD, new Object[] { refId, refType, refSubType });
    }
}
