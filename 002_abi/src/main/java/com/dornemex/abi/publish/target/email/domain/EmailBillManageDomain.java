/*
 * Assembles a bill subscription for a push configuration by reading its control key and its joined
 * filter bytes through a lazily created EmailBillDao.
 */
package com.dornemex.abi.publish.target.email.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.model.TimingPushBillPO;
import com.dornemex.abi.publish.target.email.dao.EmailBillDao;

import java.sql.SQLException;

/**
 * 单据订阅域
 */
public class EmailBillManageDomain {
    protected IDBExecutor dbExecutor;
    protected UserContext userContext;
    protected ITransactionManagement tx;

    private EmailBillDao emailBillDao;

    public EmailBillManageDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
    }

    private EmailBillDao getEmailBillDao() {
        if (emailBillDao == null) {
            emailBillDao = new EmailBillDao(dbExecutor);
        }
        return emailBillDao;
    }

    /**
     * 加载单据订阅信息
     */
    public TimingPushBillPO loadBillInfo(String configId) throws AbstractIntegratedException, SQLException {
        // Two separate queries read the same rows: the first gives the control key, the second the
        // full filter; with no rows the result is a non-null object holding an empty filter.
        TimingPushBillPO bill = getEmailBillDao().loadBillInfo(configId);
        byte[] filterContentBytes = getEmailBillDao().loadFilterContent(configId);
        bill.setFilterContent(filterContentBytes);
        return bill;
    }

}
