/*
 * Callback for a pool task's outcome: success or exception, followed by completion.
 */
package com.dornemex.abi.common.thread;

/**
 * 线程池任务的回调：任务成功时 onSuccess，抛出异常时 onException，之后总会调用 onDone
 */
public interface ListenableFutureCallback<T> {

    void onSuccess(T result);

    void onException(Throwable t);

    void onDone();
}
