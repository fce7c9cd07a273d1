/*
 * Subclass of the JDK ForkJoinPool that adds a constructor taking a thread factory which names
 * worker threads. Names take the form prefix-thread-N, with N drawn from one counter shared across
 * all pools.
 */
package com.dornemex.abi.datasource.join.base;

import java.util.Locale;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

public class ForkJoinPool extends java.util.concurrent.ForkJoinPool {
	
	public ForkJoinPool() {
		super();
	}

	public ForkJoinPool(int parallelism,
			ForkJoinWorkerThreadFactory factory,
			Thread.UncaughtExceptionHandler handler, boolean asyncMode) {
		super(parallelism, factory, handler, asyncMode);
	}

	public ForkJoinPool(int parallelism) {
		super(parallelism);
	}
	
	public ForkJoinPool(int parallelism, NamedForkJoinWorkerThreadFactory factory) {
		// Passes no uncaught-exception handler and asyncMode false, so workers use the pool's
		// default LIFO order for local tasks.
		super(parallelism, factory, null, false);
	}

	public static class NamedForkJoinWorkerThreadFactory implements ForkJoinWorkerThreadFactory {
		private String threadNamePrefix;		
			
		public NamedForkJoinWorkerThreadFactory(String threadNamePrefix) {
			this.threadNamePrefix = threadNamePrefix;
		}

		@Override
		public ForkJoinWorkerThread newThread(java.util.concurrent.ForkJoinPool pool) {
			return new NameForkJoinWorkerThread(pool, threadNamePrefix);
		}		
	}
	
	private static class NameForkJoinWorkerThread extends ForkJoinWorkerThread {
		// 线程编号在所有工作线程间共享，保证线程名不重复
		private static final AtomicInteger threadNumber = new AtomicInteger(1);
		
		public NameForkJoinWorkerThread(java.util.concurrent.ForkJoinPool pool, String threadNamePrefix) {
			super(pool);			
			
			threadNamePrefix = String.format(Locale.ROOT, "%s-thread",
					checkPrefix(threadNamePrefix));
						
			// With the prefix join, successive workers get join-thread-1, join-thread-2 and so on,
			// regardless of which pool created them.
			String threadName = String.format(Locale.ROOT, "%s-%d", threadNamePrefix, threadNumber.getAndIncrement());
			setName(threadName);
		}
		
		private static String checkPrefix(String prefix){
            // A null or empty prefix falls back to a fixed default.
            return ((prefix == null) || (prefix.length() == 0)) ? "Qing" : prefix;
        }
	}
}
