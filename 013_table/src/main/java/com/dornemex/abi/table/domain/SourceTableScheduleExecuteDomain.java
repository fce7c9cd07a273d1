/*
 * Loads a single execution record of the source-table data-extract schedule for the schedule
 * history. findById joins the execution row with its resource, that resource's directory and the
 * collaboration space, then fills a ScheduleExecuteVO. Timestamps are stored both as epoch
 * milliseconds and as text formatted by the registered IIntegratedHelperStrategy. getResultInfo
 * supplies no result details and returns null.
 */
package com.dornemex.abi.table.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.integrated.IIntegratedHelperStrategy;
import com.dornemex.abi.schedule.domain.AbstractScheduleExecuteDomain;
import com.dornemex.abi.schedule.model.ScheduleExecuteVO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

/**
 * 源表历史任务专用domain
 */
public class SourceTableScheduleExecuteDomain extends AbstractScheduleExecuteDomain {

    public SourceTableScheduleExecuteDomain(UserContext userContext, IDBExecutor dbExecutor,
                                    ITransactionManagement transactionManagement) {
        super(userContext, dbExecutor, transactionManagement);
    }


    @Override
    public ScheduleExecuteVO findById(String id) throws AbstractIntegratedException, SQLException {
        // LEFT JOINs keep the execution row even when the resource, directory or space row is
        // absent; those columns then read as null.
        String sql = "SELECT SE.FID, SE.FUSERID, SE.FSCHEDULENAME, SE.FSOURCEID, SE.FSOURCENAME, SE.FEXECUTESTATE, SE.FEXECUTETIME, SE.FENDTIME, SE.FMETHODNAME, SE.FSPACEID, "
                + "R.FNAME AS RESOURCENAME, RD.FNAME AS DIRECTORYNAME, "
                + "TS.FNAME AS SPACENAME, TS.FSPACETYPE AS SPACETYPE, TS.FCREATORID AS SPACECREATORID "
                + "FROM T_ABI_SCHEDULE_EXECUTE SE "
                + "LEFT JOIN T_ABI_RESOURCE R ON SE.FSOURCEID = R.FID AND R.FTYPE = '0' "
                + "LEFT JOIN T_ABI_RESOURCE_DIRECTORY RD ON R.FRESOURCEDIRECTORYID = RD.FID "
                + "LEFT JOIN T_ABI_COLLABORATION_SPACE TS ON SE.FSPACEID = TS.FID "
                + "WHERE SE.FID = ? AND SE.FMETHODNAME = ?";
        // The method-name parameter restricts matches to this extract job, so an id that belongs
        // to another schedule method returns null.
        Object[] params = { id, "abiSourceTableExtractData" };
        return dbExecutor.query(sql, params, new ResultHandler<ScheduleExecuteVO>(){
            @Override
            public ScheduleExecuteVO handle(ResultSet rs) throws SQLException {
                // Only the first row is read; no matching row gives null.
                if (!rs.next()) {
                    return null;
                }

                // The helper strategy is looked up only after a row exists, because it is needed
                // only to format the timestamps.
                IIntegratedHelperStrategy integratedHelper= CustomStrategyRegistrar.getStrategy(IIntegratedHelperStrategy.class);

                ScheduleExecuteVO scheduleExecute = new ScheduleExecuteVO();
                scheduleExecute.setId(rs.getString("FID"));
                scheduleExecute.setScheduleName(rs.getString("FSCHEDULENAME"));
                scheduleExecute.setSourceId(rs.getString("FSOURCEID"));
                String resourceName = rs.getString("RESOURCENAME");
                String directoryName = rs.getString("DIRECTORYNAME");
                scheduleExecute.setSourceName(resourceName);
                // A missing part is shown as "-"; for example, no directory and a resource named
                // "Sales" give "-/Sales".
                scheduleExecute.setSourcePathName((directoryName == null? "-": directoryName) + "/" + (resourceName == null? "-": resourceName));
                // The source counts as existing only when the resource join matched; otherwise the
                // VO's default value is left in place.
                if (resourceName != null) {
                    scheduleExecute.setSourceExist(true);
                }
                scheduleExecute.setMethodName(rs.getString("FMETHODNAME"));
                scheduleExecute.setExecuteState(rs.getInt("FEXECUTESTATE"));
                Timestamp executeTimestamp = rs.getTimestamp("FEXECUTETIME");
                // Null timestamps leave both the millisecond value and the formatted text unset.
                if (executeTimestamp != null) {
                    long fexecutetime = executeTimestamp.getTime();
                    scheduleExecute.setExecuteTime(fexecutetime);
                    String executeTimeFormat = integratedHelper.formatDateTime(new Date(fexecutetime));
                    scheduleExecute.setExecuteTimeFormat(executeTimeFormat);
                }
                Timestamp endTimestamp = rs.getTimestamp("FENDTIME");
                if (endTimestamp != null) {
                    long fendtime = endTimestamp.getTime();
                    scheduleExecute.setEndTime(fendtime);
                    String endTimeFormat = integratedHelper.formatDateTime(new Date(fendtime));
                    scheduleExecute.setEndTimeFormat(endTimeFormat);
                }
                scheduleExecute.setSpaceId(rs.getString("FSPACEID"));
                scheduleExecute.setSpaceName(rs.getString("SPACENAME"));
                // getInt returns 0 for SQL NULL, so an execution with no matching space gets space
                // type 0.
                scheduleExecute.setSpaceType(rs.getInt("SPACETYPE"));
                scheduleExecute.setSpaceCreatorId(rs.getString("SPACECREATORID"));

                return scheduleExecute;
            }
        });
    }

    @Override
    public Map<String, Object> getResultInfo(ScheduleExecuteVO scheduleExecuteVO) throws AbstractIntegratedException, SQLException {
        // No extra result information is built for source-table executions, so this override
        // always returns null.
        return null;
    }

}
