/*
 * Gives each name one LockState in a static map and makes NamedLock objects that find that state
 * by name, so locks of the same key created separately still exclude each other. A take registers
 * with enter() and then waits on the state's monitor while another thread owns it. unlock() lowers
 * the holds, wakes the waiters when they reach zero and calls leave(), which drops a state nobody
 * uses.
 */
package com.dornemex.abi.common.lock;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Creates named locks. Locks of the same name, created anywhere in the server, exclude each
 * other. A global lock is named in its own space, for work that all servers share; this server
 * runs alone, so its global locks are held in the same memory.
 */
public class LockFactory {

    /** Longest wait of lock(). */
    private static final long LOCK_WAIT_MILLIS = TimeUnit.MINUTES.toMillis(2);

    /**
     * The key "job" becomes "local:job" or "global:job", two separate states.
     */
    private static final String LOCAL_PREFIX = "local:";
    private static final String GLOBAL_PREFIX = "global:";

    /** The state of each name that is held or waited for; dropped when neither. */
    private static final Map<String, LockState> STATES = new HashMap<>();

    private LockFactory() {
    }

    public static ILock createLock(String key) {
        return new NamedLock(LOCAL_PREFIX + key);
    }

    public static ILock createGlobalLock(String key) {
        return new NamedLock(GLOBAL_PREFIX + key);
    }

    /**
     * Registering before waiting keeps leave() from dropping a state that a thread still waits on
     * or holds.
     */
    private static LockState enter(String name) {
        synchronized (STATES) {
            LockState state = STATES.computeIfAbsent(name, n -> new LockState());
            state.users++;
            return state;
        }
    }

    private static void leave(String name, LockState state) {
        synchronized (STATES) {
            state.users--;
            if (state.users <= 0 && state.holds == 0) {
                // The two-argument remove drops the mapping only if it still points to this state
                // object.
                STATES.remove(name, state);
            }
        }
    }

    private static final class LockState {
        /** Threads using the state: holders and waiters. Guarded by STATES. */
        private int users;
        /** Guarded by this. */
        private Thread owner;
        /**
         * Takes of the owner through all lock objects of the name; each reentrant take counts
         * once.
         */
        private int holds;
        /**
         * Kept per lock object, compared by identity: unlock() gives back only the takes made
         * through the same object.
         */
        private final Map<NamedLock, Integer> holdsByLock = new IdentityHashMap<>();
    }

    private static final class NamedLock implements ILock {

        private final String name;

        private NamedLock(String name) {
            this.name = name;
        }

        @Override
        public void lock() throws LockRequireException, InterruptedException {
            if (!acquire(LOCK_WAIT_MILLIS)) {
                throw new LockRequireException("Lock " + name + " not obtained within " + LOCK_WAIT_MILLIS + " ms.");
            }
        }

        @Override
        public boolean tryLock() throws InterruptedException {
            return acquire(0);
        }

        @Override
        public boolean tryLock(long waitMillis) throws InterruptedException {
            // A negative wait acts as zero: one check and no waiting.
            return acquire(Math.max(0, waitMillis));
        }

        private boolean acquire(long waitMillis) throws InterruptedException {
            LockState state = enter(name);
            boolean taken = false;
            try {
                // With waitMillis 500 at time 1000 the deadline is 1500; each wakeup recomputes
                // what is left, so early or unrelated wakeups don't lengthen the wait.
                long deadline = System.currentTimeMillis() + waitMillis;
                Thread current = Thread.currentThread();
                synchronized (state) {
                    // The owner passes straight through, which makes the lock reentrant.
                    while (state.holds > 0 && state.owner != current) {
                        long remaining = deadline - System.currentTimeMillis();
                        if (remaining <= 0) {
                            return false;
                        }
                        state.wait(remaining);
                    }
                    state.owner = current;
                    state.holds++;
                    state.holdsByLock.merge(this, 1, Integer::sum);
                    taken = true;
                    return true;
                }
            } finally {
                // A thread that timed out or was interrupted unregisters here; one that took the
                // lock stays registered until its unlock().
                if (!taken) {
                    leave(name, state);
                }
            }
        }

        @Override
        public void unlock() {
            LockState state;
            synchronized (STATES) {
                state = STATES.get(name);
            }
            // No state means that nobody holds or waits for the name.
            if (state == null) {
                return;
            }
            synchronized (state) {
                Integer mine = state.holdsByLock.get(this);
                if (mine == null) {
                    return;
                }
                if (mine <= 1) {
                    state.holdsByLock.remove(this);
                } else {
                    state.holdsByLock.put(this, mine - 1);
                }
                state.holds--;
                // Only the last take frees the owner; every waiter wakes and rechecks holds in its
                // loop.
                if (state.holds == 0) {
                    state.owner = null;
                    state.notifyAll();
                }
            }
            // Balances the enter() of the take just given back.
            leave(name, state);
        }
    }
}
