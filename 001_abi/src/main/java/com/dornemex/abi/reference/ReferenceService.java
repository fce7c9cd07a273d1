/*
 * Receives the user context, transaction manager and SQL executor through setters, and lazily
 * builds a single ReferenceDomain over that executor.
 */
package com.dornemex.abi.reference;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.reference.domain.ReferenceDomain;

/**
 * 引用关系表服务实现类
 *
 * 负责引用关系表相关的业务逻辑
 */
public class ReferenceService implements IUserContextable, IDBAccessable {


    private UserContext userContext;
    private ITransactionManagement tx;
    private IDBExecutor dbExecutor;

    private ReferenceDomain domain;

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * The domain is built on the first call and reused after that. setDBExecutor must therefore
     * run first, and a later executor change does not reach a domain that already exists.
     */
    private ReferenceDomain getReferenceDomain() {
        if (domain == null) {
            domain = new ReferenceDomain(dbExecutor);
        }
        return domain;
    }
}
