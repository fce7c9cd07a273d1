/*
 * Serves schedule-execution lookups for email configs. findById delegates to an EmailConfigDao
 * built on first use from the inherited user context and DB executor, and getResultInfo reports no
 * result info by returning null.
 */
package com.dornemex.abi.publish.target.email.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.target.email.dao.EmailConfigDao;
import com.dornemex.abi.schedule.domain.AbstractScheduleExecuteDomain;
import com.dornemex.abi.schedule.model.ScheduleExecuteVO;

import java.sql.SQLException;
import java.util.Map;

public class EmailScheduleExecuteDomain extends AbstractScheduleExecuteDomain {
    private EmailConfigDao emailConfigDao;

    public EmailScheduleExecuteDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        super(userContext, dbExecutor, tx);
    }

    protected EmailConfigDao getEmailConfigDao() {
        // Created lazily and then reused, so every findById call on this instance shares one DAO.
        if(emailConfigDao == null) {
            emailConfigDao = new EmailConfigDao(userContext, dbExecutor);
        }
        return emailConfigDao;
    }

    public ScheduleExecuteVO findById(String id) throws AbstractIntegratedException, SQLException {
        return getEmailConfigDao().findById(id);
    }

    public Map<String, Object> getResultInfo(ScheduleExecuteVO scheduleExecuteVO) throws AbstractIntegratedException, SQLException {
        // Callers receive null rather than an empty map and must check before reading it.
        return null;
    }
}
