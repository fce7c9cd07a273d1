/*
 * Defines what an analysis run uses to report to the runtime monitor: stop and cell-ceiling
 * checks, keyed memory requests, and progress notifications.
 */
package com.dornemex.abi.monitor;

import com.dornemex.abi.core.exception.ConfigCeilingException;
import com.dornemex.abi.core.exception.EnvCeilingException;
import com.dornemex.abi.core.exception.UserStoppedException;

import java.util.Map;

public interface ICorrespondent {

    /**
     * Each KEY_ constant indexes a run's per-key byte counts, so values must stay distinct and
     * below ALL_KEY_COUNT; adding a key means raising ALL_KEY_COUNT.
     */
    public static final int KEY_ALL_OVER = 0;
    public static final int KEY_CUBE_CELLS = 1;
    public static final int KEY_SUB_CUBE_CELLS = 2;
    public static final int KEY_DS_FILTER_PREPARED_VALUE = 3;
    public static final int KEY_CUBE_FILTER_PREPARED_VALUE = 4;
    public static final int KEY_RELATIVED_FILTER_PREPARED_VALUE = 5;
    public static final int KEY_FLAT_MAPPING = 6;
    public static final int KEY_OUTPUT_MERGE_BLOCK = 7;
    public static final int KEY_OUTPUT_TOP_HEAD = 8;
    public static final int KEY_OUTPUT_ROWS = 9;
    public static final int KEY_FLAT_CHART = 10;
    public static final int KEY_OUTPUT_HEAD_CELL = 11;
    public static final int ALL_KEY_COUNT = 12;

    public void checkStoppedByUser() throws UserStoppedException;
    public void checkMoreThanMaxCubeCells(long cellCount) throws ConfigCeilingException;
    /**
     * bytes is the new total for key, not an increment; in Correspondent a refused request throws
     * and leaves the earlier counts in place.
     */
    public void applyForMemory(int key, long bytes)throws EnvCeilingException;
    public void resetMalloc(int[] keys)throws EnvCeilingException;
    public Map<String,Object> getPerformanceInfo();

    public void setProgressOfCubeEngineUsage(String usageDesc);
    public void sendProgressOfVisitingData(int rowCount);
    public void sendProgressOfCubeEngine();
    public void sendProgressOfVisualEngine();
    public void logProgressFinished();
}
