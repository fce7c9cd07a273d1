/*
 * Base class for reading the runs of one kind of job. Subclasses get the user, the SQL executor
 * and the transaction handle when they are built, and they implement lookup by id and the details
 * of a run's result.
 */
package com.dornemex.abi.schedule.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.schedule.model.ScheduleExecuteVO;

import java.sql.SQLException;
import java.util.Map;

/**
 * Reads the runs of one kind of scheduled job: a run by its id, and what the run produced.
 */
public abstract class AbstractScheduleExecuteDomain {

    protected UserContext userContext;

    protected IDBExecutor dbExecutor;

    protected ITransactionManagement tx;

    /**
     * The three collaborators are stored as given, and subclasses reach them through the protected
     * fields.
     */
    protected AbstractScheduleExecuteDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
    }

    /**
     * Returns one run, with the row and what it worked on filled into a ScheduleExecuteVO.
     */
    public abstract ScheduleExecuteVO findById(String id) throws AbstractIntegratedException, SQLException;

    /**
     * Takes a run rather than an id, so a caller must fetch the run first, for example with
     * findById.
     */
    public abstract Map<String, Object> getResultInfo(ScheduleExecuteVO scheduleExecuteVO)
            throws AbstractIntegratedException, SQLException;
}
