package com.dornemex.abi.schedule;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.schedule.exception.ScheduleEngineException;
import com.dornemex.abi.schedule.exception.ScheduleModelParseException;
import com.dornemex.abi.schedule.model.AbstractJobParam;
import com.dornemex.abi.schedule.model.Schedule;

import java.util.List;
import java.util.Map;

/**
 * Keeps the scheduled jobs and runs each on its schedule. A job is known by the id of the object
 * it works on ("pkId" of its parameters); saving a job for an id replaces the one saved before.
 */
public interface IScheduleEngine {

    /**
     * The parameters of a job; "JobType" names what the job does, "pkId" its object.
     */
    AbstractJobParam createJobParam(Map<String, Object> params);

    /**
     * Saves the job, run on behalf of the user.
     *
     * @throws ScheduleModelParseException when the schedule can't be read (no run time)
     */
    void saveJob(String userId, String orgId, String tenantId, Schedule schedule, AbstractJobParam jobParam)
            throws AbstractIntegratedException, ScheduleEngineException, ScheduleModelParseException;

    /**
     * Saves the job, run once for each of the users.
     */
    void saveJob(List<String> userIds, String tenantId, Schedule schedule, AbstractJobParam jobParam)
            throws AbstractIntegratedException, ScheduleEngineException, ScheduleModelParseException;

    /**
     * Deletes the jobs of the object id.
     */
    void deleteJob(String pkId) throws ScheduleEngineException;

    /**
     * Deletes the jobs of the object id, only those of the job type when it is given.
     */
    void deleteJob(UserContext userContext, String jobType, String pkId) throws AbstractIntegratedException, ScheduleEngineException;
}
