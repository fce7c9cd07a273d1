/*
 * Gives the schedule-execution framework a light-app lookup: findById reads a ScheduleExecuteVO by
 * schedule id through a LappDao that is created on first use and reused for this instance.
 */
package com.dornemex.abi.publish.target.lapp;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.target.lapp.dao.LappDao;
import com.dornemex.abi.schedule.domain.AbstractScheduleExecuteDomain;
import com.dornemex.abi.schedule.model.ScheduleExecuteVO;

import java.sql.SQLException;
import java.util.Map;

public class LappScheduleExecuteDomain  extends AbstractScheduleExecuteDomain {
    private LappDao lappDao;

    public LappScheduleExecuteDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        super(userContext, dbExecutor, tx);
    }

    private LappDao getLappDao(){
        if(lappDao == null){
            lappDao = new LappDao(dbExecutor);
        }
        return lappDao;
    }

    public ScheduleExecuteVO findById(String scheduleId) throws AbstractIntegratedException, SQLException {
        return getLappDao().findById(scheduleId);
    }

    public Map<String, Object> getResultInfo(ScheduleExecuteVO scheduleExecuteVO) throws AbstractIntegratedException, SQLException {
        return null;
    }

}
