/*
 * A mutable holder for one run and the object and space it belongs to, filled by setters and read
 * by getters. No field is checked or derived from another: object fields start as null, numbers as
 * 0 and flags as false until set. There is no equals or hashCode, so two instances are equal only
 * when they are the same object.
 */
package com.dornemex.abi.schedule.model;

/**
 * One run of a scheduled job as listed to the user (a row of T_ABI_SCHEDULE_EXECUTE with what the
 * job worked on).
 */
public class ScheduleExecuteVO {

    /**
     * The run's own key, the same kind of id that AbstractScheduleExecuteDomain.findById takes.
     */
    private String id;
    private String userId;
    private String scheduleName;
    private String methodName;
    /**
     * A plain int with no values defined here; it is 0 until a setter assigns one.
     */
    private int executeState;
    /**
     * Milliseconds as a number, next to executeTimeFormat as text; nothing keeps the two in step,
     * so whoever sets one must set the other.
     */
    private long executeTime;
    private String executeTimeFormat;
    /**
     * Like executeTime, this is paired with endTimeFormat, and the pair is kept in step only by
     * the caller.
     */
    private long endTime;
    private String endTimeFormat;
    /**
     * The source fields describe the object the run worked on: its id, name, path, path as names
     * and target type.
     */
    private String sourceId;
    private String sourceName;
    private String sourcePath;
    private String sourcePathName;
    private String sourceTargetType;
    /**
     * False by default, so a run whose source was never checked reads as having no source.
     */
    private boolean sourceExist;
    /**
     * The space fields describe the space that holds the source; spaceType is an int that defaults
     * to 0.
     */
    private String spaceId;
    private String spaceName;
    private int spaceType;
    private String spaceCreatorId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public int getExecuteState() {
        return executeState;
    }

    public void setExecuteState(int executeState) {
        this.executeState = executeState;
    }

    public long getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(long executeTime) {
        this.executeTime = executeTime;
    }

    public String getExecuteTimeFormat() {
        return executeTimeFormat;
    }

    public void setExecuteTimeFormat(String executeTimeFormat) {
        this.executeTimeFormat = executeTimeFormat;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getEndTimeFormat() {
        return endTimeFormat;
    }

    public void setEndTimeFormat(String endTimeFormat) {
        this.endTimeFormat = endTimeFormat;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getSourcePathName() {
        return sourcePathName;
    }

    public void setSourcePathName(String sourcePathName) {
        this.sourcePathName = sourcePathName;
    }

    public String getSourceTargetType() {
        return sourceTargetType;
    }

    public void setSourceTargetType(String sourceTargetType) {
        this.sourceTargetType = sourceTargetType;
    }

    public boolean isSourceExist() {
        return sourceExist;
    }

    public void setSourceExist(boolean sourceExist) {
        this.sourceExist = sourceExist;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public void setSpaceName(String spaceName) {
        this.spaceName = spaceName;
    }

    public int getSpaceType() {
        return spaceType;
    }

    public void setSpaceType(int spaceType) {
        this.spaceType = spaceType;
    }

    public String getSpaceCreatorId() {
        return spaceCreatorId;
    }

    public void setSpaceCreatorId(String spaceCreatorId) {
        this.spaceCreatorId = spaceCreatorId;
    }
}
