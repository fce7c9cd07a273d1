package com.dornemex.abi.common.thread;

/**
 * A task that GlobalScheduledExecutor runs once after its delay.
 */
public interface DelayedRunnable extends Runnable {

    /**
     * @return the milliseconds from the scheduling to the run
     */
    long getDelayTime();
}
