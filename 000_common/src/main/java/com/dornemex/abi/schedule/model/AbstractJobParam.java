/*
 * Holds a job's parameter map and reads its two known keys as text; subclasses hand the map in
 * through the constructor.
 */
package com.dornemex.abi.schedule.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a job: its type ("JobType"), the id of the object it works on ("pkId") and
 * whatever the job's handler reads.
 */
public abstract class AbstractJobParam {

    public static final String JOB_TYPE = "JobType";

    public static final String PK_ID = "pkId";

    private final Map<String, Object> params;

    protected AbstractJobParam(Map<String, Object> params) {
        // The map is copied into a new insertion-ordered map, so later changes to the caller's map
        // don't reach the job; a null map gives an empty one.
        this.params = params == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>(params);
    }

    public String getJobType() {
        Object type = params.get(JOB_TYPE);
        // Any value type is turned into text, so a numeric 42 reads as "42"; a missing key gives
        // null.
        return type == null ? null : type.toString();
    }

    public String getPkId() {
        Object id = params.get(PK_ID);
        return id == null ? null : id.toString();
    }

    public Map<String, Object> getParams() {
        // A read-only view of the private copy, so callers can't change the job's parameters.
        return Collections.unmodifiableMap(params);
    }
}
