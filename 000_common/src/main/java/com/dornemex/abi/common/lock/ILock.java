package com.dornemex.abi.common.lock;

/**
 * A named lock. The holder is the thread that took it, which may take it again (each take is
 * given back by one unlock); any code that was handed the lock may give it back.
 */
public interface ILock {

    /**
     * Waits for the lock.
     *
     * @throws LockRequireException when it is not free within the longest wait of the factory
     */
    void lock() throws LockRequireException, InterruptedException;

    /**
     * Takes the lock when it is free now.
     *
     * @return whether it was taken
     */
    boolean tryLock() throws LockRequireException, InterruptedException;

    /**
     * Waits at most the given milliseconds for the lock.
     *
     * @return whether it was taken
     */
    boolean tryLock(long waitMillis) throws LockRequireException, InterruptedException;

    /**
     * Gives back one take of the lock; does nothing when this lock object holds none.
     */
    void unlock();
}
