/*
 * Per-thread channel between long-running work and the request that started it. The request
 * installs a handler with setHandler, and the work calls sendProgress and isStoppedByEnv, which do
 * nothing without a handler. Passing null to setHandler removes the handler from the thread.
 */
package com.dornemex.abi.domain.progress;

/**
 * Sends the progress of the work of the current thread to whoever waits for it (the client of the
 * request). The server installs a handler on the thread of a request that wants progress.
 */
public class ProcessingFeedback {

    /**
     * Receives the progress of one request and tells whether the request was stopped.
     */
    public interface IProgressHandler {

        void sendProgress(Object progress);

        boolean isStopped();
    }

    /**
     * One handler per thread, so work moved to another thread reports nothing unless a handler is
     * also set there.
     */
    private static final ThreadLocal<IProgressHandler> HANDLER = new ThreadLocal<IProgressHandler>();

    private ProcessingFeedback() {
    }

    public static void setHandler(IProgressHandler handler) {
        if (handler == null) {
            // remove drops the thread's entry entirely, so a pooled thread does not carry the
            // handler over to its next task.
            HANDLER.remove();
        } else {
            HANDLER.set(handler);
        }
    }

    public static boolean isHandlerExist() {
        return HANDLER.get() != null;
    }

    /**
     * Hands the progress to the thread's handler; without a handler nothing happens.
     */
    public static void sendProgress(Object progress) {
        IProgressHandler handler = HANDLER.get();
        if (handler != null) {
            handler.sendProgress(progress);
        }
    }

    /**
     * Whether the request of the thread was stopped.
     */
    public static boolean isStoppedByEnv() {
        IProgressHandler handler = HANDLER.get();
        // A thread without a handler is never reported as stopped.
        return handler != null && handler.isStopped();
    }
}
