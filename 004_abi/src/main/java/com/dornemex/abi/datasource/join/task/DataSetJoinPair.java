/*
 * Holds the two atomic data sets taken into a join and closes them together.
 */
package com.dornemex.abi.datasource.join.task;

import com.dornemex.abi.datasource.join.base.AbstractAtomicDataSet;
import com.dornemex.abi.datasource.join.base.MemoryDataSet;
import com.dornemex.abi.util.CloseUtil;

import java.io.Closeable;

public class DataSetJoinPair {

	private AbstractAtomicDataSet left;
	private AbstractAtomicDataSet right;

	public DataSetJoinPair(AbstractAtomicDataSet left, AbstractAtomicDataSet right) {
		super();
		this.left = left;
		this.right = right;
	}

	public AbstractAtomicDataSet getLeft() {
		return left;
	}

	public AbstractAtomicDataSet getRight() {
		return right;
	}
	

	/**
	 * Memory data sets are skipped; each other side is passed to CloseUtil as a Closeable, one at
	 * a time.
	 */
	public void close() {
		if (!(left instanceof MemoryDataSet)) {
			CloseUtil.close(new Closeable[]{left});
		}
		if (!(right instanceof MemoryDataSet)) {
			CloseUtil.close(new Closeable[]{right});
		}
	}

}
