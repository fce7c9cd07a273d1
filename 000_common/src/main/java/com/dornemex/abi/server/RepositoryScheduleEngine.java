/*
 * Stores jobs as rows of T_ABI_SCHEDULE_JOB, one per user, each holding its schedule, JSON
 * parameters and next run time in milliseconds. Saving computes the first run time and replaces
 * the rows with the same pkId and job type; start launches one timer thread that calls
 * fireDueJobs. Each pass reads every row whose FNEXTTIME has passed, moves it on or deletes it,
 * then runs the handler registered for its job type under a UserContext built from the row.
 */
package com.dornemex.abi.server;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.i18n.DefaultI18nContext;
import com.dornemex.abi.schedule.AbstractScheduleEngine;
import com.dornemex.abi.schedule.exception.ScheduleEngineException;
import com.dornemex.abi.schedule.exception.ScheduleModelParseException;
import com.dornemex.abi.schedule.model.AbstractJobParam;
import com.dornemex.abi.schedule.model.Schedule;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The schedule engine: jobs are kept in the repository (T_ABI_SCHEDULE_JOB) and a timer fires
 * each one when its time comes, handing it to the handler registered for its job type.
 */
public class RepositoryScheduleEngine extends AbstractScheduleEngine {

    /**
     * Thirteen placeholders in column order; the row arrays built in saveJobs must keep this
     * order.
     */
    private static final String INSERT = "INSERT INTO T_ABI_SCHEDULE_JOB (FID, FPKID, FJOBTYPE, FUSERID, FORGID, "
            + "FTENANTID, FPERIOD, FSTARTTIME, FENDTIME, FINTERVAL, FCRON, FPARAMS, FNEXTTIME) "
            + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private final JdbcDBExecutor dbExecutor;
    private ScheduledExecutorService timer;

    public RepositoryScheduleEngine(Repository repository) {
        this.dbExecutor = new JdbcDBExecutor(repository);
    }

    /**
     * Looks for due jobs every intervalSeconds.
     */
    public void start(long intervalSeconds) {
        // One thread with a fixed delay between passes, so passes never overlap even when jobs
        // outlast the interval; the first pass comes one interval after start.
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleWithFixedDelay(this::fireDueJobs, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    @Override
    public void saveJob(String userId, String orgId, String tenantId, Schedule schedule, AbstractJobParam jobParam)
            throws ScheduleEngineException, ScheduleModelParseException {
        // One user becomes a one-element list and keeps the org id; the list form below stores a
        // null org.
        saveJobs(Collections.singletonList(userId), orgId, tenantId, schedule, jobParam);
    }

    @Override
    public void saveJob(List<String> userIds, String tenantId, Schedule schedule, AbstractJobParam jobParam)
            throws ScheduleEngineException, ScheduleModelParseException {
        saveJobs(userIds, null, tenantId, schedule, jobParam);
    }

    private void saveJobs(List<String> userIds, String orgId, String tenantId, Schedule schedule,
            AbstractJobParam jobParam) throws ScheduleEngineException, ScheduleModelParseException {
        long next;
        try {
            // Computed once, from now, and shared by every user's row; a negative value means the
            // schedule has no run left.
            next = nextFireTime(schedule, System.currentTimeMillis());
        } catch (ParseException e) {
            throw new ScheduleModelParseException(e.getMessage());
        }
        if (next < 0) {
            throw new ScheduleModelParseException("The schedule has no run time left");
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        for (String userId : userIds) {
            // Each row gets its own generated FID but the same pkId, job type, schedule and
            // parameters.
            rows.add(new Object[] { dbExecutor.genUUID(), jobParam.getPkId(), jobParam.getJobType(), userId, orgId,
                    tenantId, schedule.getPeriod().toPersistance(), schedule.getStartTime(), schedule.getEndTime(),
                    schedule.getInterval(), schedule.getCronExpression(), JsonUtil.encodeToString(jobParam.getParams()),
                    next });
        }
        try {
            // Deleting first makes saving a replace: saving the same pkId and job type again
            // leaves only the new users' rows.
            dbExecutor.execute("DELETE FROM T_ABI_SCHEDULE_JOB WHERE FPKID = ? AND FJOBTYPE = ?",
                    new Object[] { jobParam.getPkId(), jobParam.getJobType() });
            dbExecutor.executeBatch(INSERT, rows);
        } catch (SQLException e) {
            throw new ScheduleEngineException(e.getMessage(), e);
        }
    }

    @Override
    public void deleteJob(String pkId) throws ScheduleEngineException {
        try {
            dbExecutor.execute("DELETE FROM T_ABI_SCHEDULE_JOB WHERE FPKID = ?", new Object[] { pkId });
        } catch (SQLException e) {
            throw new ScheduleEngineException(e.getMessage(), e);
        }
    }

    @Override
    public void deleteJob(UserContext userContext, String jobType, String pkId) throws ScheduleEngineException {
        // A null job type widens the delete to every row of the pkId.
        if (jobType == null) {
            deleteJob(pkId);
            return;
        }
        try {
            dbExecutor.execute("DELETE FROM T_ABI_SCHEDULE_JOB WHERE FPKID = ? AND FJOBTYPE = ?",
                    new Object[] { pkId, jobType });
        } catch (SQLException e) {
            throw new ScheduleEngineException(e.getMessage(), e);
        }
    }

    /**
     * Runs every job whose time has come, and moves it to its next run time, or deletes it when it
     * has none left.
     */
    public void fireDueJobs() {
        try {
            List<Object[]> due = dbExecutor.query("SELECT FID, FJOBTYPE, FUSERID, FORGID, FTENANTID, FPERIOD, "
                    + "FSTARTTIME, FENDTIME, FINTERVAL, FCRON, FPARAMS FROM T_ABI_SCHEDULE_JOB WHERE FNEXTTIME <= ?",
                    new Object[] { System.currentTimeMillis() }, rs -> {
                        List<Object[]> list = new ArrayList<Object[]>();
                        while (rs.next()) {
                            list.add(new Object[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                                    rs.getString(5), rs.getString(6), rs.getLong(7), rs.getLong(8), rs.getInt(9),
                                    rs.getString(10), rs.getString(11) });
                        }
                        return list;
                    });
            for (Object[] job : due) {
                // Each job is guarded on its own, so one failure does not stop the rest of the
                // pass.
                try {
                    fire(job);
                } catch (Exception e) {
                    LogUtil.error("Schedule engine: firing job " + job[0] + " failed", e);
                }
            }
        } catch (Exception e) {
            LogUtil.error("Schedule engine: reading due jobs failed", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void fire(Object[] job) throws Exception {
        Schedule schedule = new Schedule();
        schedule.setPeriod(Schedule.Period.fromPersistance((String) job[5]));
        schedule.setStartTime((Long) job[6]);
        schedule.setEndTime((Long) job[7]);
        schedule.setInterval((Integer) job[8]);
        schedule.setCronExpression((String) job[9]);
        // The row is moved on before the handler runs, so a handler that fails, or a job type with
        // no handler, does not leave the job due for the next pass.
        long next = nextFireTime(schedule, System.currentTimeMillis());
        if (next < 0) {
            dbExecutor.execute("DELETE FROM T_ABI_SCHEDULE_JOB WHERE FID = ?", new Object[] { job[0] });
        } else {
            dbExecutor.execute("UPDATE T_ABI_SCHEDULE_JOB SET FNEXTTIME = ? WHERE FID = ?", new Object[] { next, job[0] });
        }
        JobHandler handler = getJobHandler((String) job[1]);
        if (handler == null) {
            LogUtil.warn("Schedule engine: no handler for job type " + job[1]);
            return;
        }
        UserContext userContext = new UserContext();
        userContext.setUserId((String) job[2]);
        // The account id comes from the abi.account.id system property, not from the row.
        userContext.setAccountId(System.getProperty("abi.account.id"));
        userContext.setTenantId((String) job[4]);
        userContext.setIi18nContext(new DefaultI18nContext());
        // Set on the timer thread only while the handler runs and cleared in finally, so it never
        // carries over to the next job.
        UserContext.setCurrent(userContext);
        try {
            // Parameters are decoded from the JSON that saveJobs wrote with
            // JsonUtil.encodeToString.
            handler.execute(userContext, JsonUtil.decodeFromString((String) job[10], Map.class));
        } catch (Exception e) {
            LogUtil.error("Schedule engine: job " + job[1] + " failed", e);
        } finally {
            UserContext.setCurrent(null);
        }
    }
}
