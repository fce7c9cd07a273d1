/*
 * Unchecked signal with a fixed message. AsyncServerRequestInvokeTask.call catches it from the
 * service method and returns null instead of an error response.
 */
package com.dornemex.abi.common.framework.server.task;

/**
 * 请求的工作已交给后台执行，本次调用不再等待结果；结果由后台任务回传
 */
public class DuplicatedWaitingWorkException extends RuntimeException {

    private static final long serialVersionUID = 5829264418307453772L;

    public DuplicatedWaitingWorkException() {
        super("The work goes on in the background; its result is sent back when it ends.");
    }
}
