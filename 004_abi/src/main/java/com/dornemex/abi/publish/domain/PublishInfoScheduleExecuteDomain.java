/*
 * Gives the schedule framework access to timed publish task executions. Lookups by id go to the
 * publish DAO. getResultInfo supplies no result map and returns null.
 */
package com.dornemex.abi.publish.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.schedule.domain.AbstractScheduleExecuteDomain;
import com.dornemex.abi.schedule.model.ScheduleExecuteVO;

import java.sql.SQLException;
import java.util.Map;

/**
 * <p>描述:定时发布任务执行信息领域</p>
 */
public class PublishInfoScheduleExecuteDomain extends AbstractScheduleExecuteDomain{

    private PublishInfoDao publishInfoDao;

    /**
     * Built on first use from the dbExecutor set by the parent constructor.
     */
    private PublishInfoDao getPublishInfoDao(){
        if(publishInfoDao == null){
            publishInfoDao = new PublishInfoDao(this.dbExecutor);
        }
        return publishInfoDao;
    }

    public PublishInfoScheduleExecuteDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        super(userContext, dbExecutor, tx);
    }

    public ScheduleExecuteVO findById(String id) throws AbstractIntegratedException, SQLException {
        return getPublishInfoDao().findById(id);
    }

    public Map<String, Object> getResultInfo(ScheduleExecuteVO scheduleExecuteVO) throws AbstractIntegratedException, SQLException {
        return null;
    }
}
