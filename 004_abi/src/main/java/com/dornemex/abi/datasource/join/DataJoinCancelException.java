/*
 * Data source exception raised when a join task is cancelled; it carries the cancel type, whose
 * description becomes the message.
 */
package com.dornemex.abi.datasource.join;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.join.taskadvise.TaskCancelType;

/**
 * 任务取消异常
 *
 */
public class DataJoinCancelException extends AbstractDataSourceException {



    /**
     * Set only by the TaskCancelType constructor; the other constructors leave it null.
     */
    private TaskCancelType cancelType;

    public DataJoinCancelException(TaskCancelType cancelType) {
        super(cancelType.getCancelDesc());
        this.cancelType = cancelType;
    }

    public DataJoinCancelException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataJoinCancelException(Throwable cause) {
        super(cause);
    }

    public TaskCancelType getCancelType() {
        return cancelType;
    }

}
