package com.dornemex.abi.datasource.join.worknodes;

public interface TaskReleaseListener {
    /**
     * submitTask releases with ERROR when a node refuses a task.
     */
    public final static int SUCCEED = 0;
    public final static int ERROR = -1;

    /**
     * when a task finished, this method will be invoked
     *
     * @param doneFlag either {@code TaskReleaseListener#SUCCEED} or {@code  TaskReleaseListener#ERROR}
     */
    public void taskReleased(int doneFlag);
}
