/*
 * Base for domain objects that load pin tab data for a list of book ids, holding the user context,
 * database executor and transaction management given at construction. Subclasses are created
 * reflectively by WorkbenchPinTabDomainFactory, which looks up a public constructor with exactly
 * these three parameter types.
 */
package com.dornemex.abi.workbench.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.workbench.model.AbstractPinTab;

import java.sql.SQLException;
import java.util.List;

/**
 * 工作簿的服务的抽象类
 *
 */
public abstract class AbstractPinTabDomain {
    protected UserContext userContext;
    protected IDBExecutor dbExecutor;
    protected ITransactionManagement tx;

    public AbstractPinTabDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
    }

    /**
     * 根据筛选条件加载汇总表数据
     *
     * @param bookIdList 工作簿Id列表
     * @return 汇总表数据
     * @throws AbstractException 业务异常
     * @throws SQLException      数据库执行异常
     */
    public abstract List<AbstractPinTab> loadPinTabs(List<String> bookIdList)
        throws AbstractException, SQLException;
}
