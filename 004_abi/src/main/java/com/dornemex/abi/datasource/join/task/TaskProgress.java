/*
 * Counts the result rows written for one join task with an atomic counter. Many threads can record
 * rows while others compare the count against limits or reset it for a retry.
 */
package com.dornemex.abi.datasource.join.task;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 任务写出行的进度，用于记录已写出的结果行数。
 * 
 *
 */
public class TaskProgress implements Comparable<TaskProgress> {
	
	/** 处理行数。 **/
	private AtomicLong writeRowCount = new AtomicLong(0);
		
	/**
	 * 重试前清空计数。
	 * 
	 * 
	 */
	public void clearForRetry() {
		this.writeRowCount.set(0);
	}
	
	/**
	 * 每完成处理一行，都应该记录一行。
	 * 
	 * 
	 */
	public void dealOneRow() {
		this.writeRowCount.incrementAndGet();
	}
	
	/**
	 * 返回已经处理完成的行数，目前是写出的行数。
	 * 
	 * 
	 * @return
	 */
	public long getHandledRowCount() {
		return writeRowCount.get();
	}
	
	/**
	 * 是否达到最大行限制。
	 * 
	 * 
	 * @param maxLimit
	 * @return
	 */
	public boolean exceedMaxLimit(long maxLimit) {
		// Both limit checks are inclusive. At 100 rows, exceedMaxLimit(100) and isSafe(100) both
		// return true.
		return this.writeRowCount.get() >= maxLimit;
	}

	
	/**
	 * 是否未超过安全行数。
	 * 
	 * 
	 * @return
	 */
	public boolean isSafe(long safeLimit) {
		return this.writeRowCount.get() <= safeLimit;
	}


	@Override
	public int compareTo(TaskProgress o) {
		return Long.compare(this.writeRowCount.get(), o.writeRowCount.get());
	}

	
}
