/*
 * Chains several atomic data sets so they read as one: rows come from the first member until it is
 * exhausted, then from the next. Every member is positioned on its first row up front, and the
 * composite copies each member's current row before advancing that member.
 */
package com.dornemex.abi.datasource.join.base;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.model.AbstractDataSetModel;
import com.dornemex.abi.util.CloseUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 复合数据集合，由多个{@link AbstractAtomicDataSet}串联形成，对外还是表现成为一个一个
 * 的{@link AbstractAtomicDataSet}
 *
 */
public final class CompositeDataSet extends AbstractAtomicDataSet {
	
	/**
	 * 数据集合
	 */
	private List<AbstractAtomicDataSet> dataSets;	
	
	/**
	 * 数据集合的迭代器
	 */
	private Iterator<AbstractAtomicDataSet> iterator;	
	
	/**
	 * 当前的数据集合
	 */
	private AbstractAtomicDataSet currentDataSet;
	
	private long rowCount = -1;
	
	protected CompositeDataSet(AbstractDataSetModel dataSetModel,
			List<AbstractAtomicDataSet> dataSets) {
		super(dataSetModel);
		this.dataSets = dataSets;
		// Advised counts are summed, and any negative member makes the total -1 (unknown). Members
		// advising 10 and 20 give 30; 10 and -1 give -1; an empty list gives 0.
		rowCount = 0l;
		for (AbstractAtomicDataSet atomicDataSet : dataSets) {
			if (atomicDataSet.getAdvisesRowCount() < 0) {
				rowCount = -1l;
				break;
			} else {
				rowCount += atomicDataSet.getAdvisesRowCount();
			}
		}
	}

	@Override
	public boolean nextRow() throws AbstractDataSourceException, InterruptedException {
		// 当前数据集合读完后切换到下一个数据集合
		while ((currentDataSet == null || !currentDataSet.hasNextRow()) && iterator.hasNext()) {
			currentDataSet = iterator.next();
		}
		
		if (currentDataSet != null && currentDataSet.hasNextRow()) {
			// The member is one row ahead: its current row is taken first, then the member is
			// advanced for the next call.
			setCurrentRow(currentDataSet.getCurrentRow());
			currentDataSet.nextRow();
		} else {
			setCurrentRow(null);
		}
		return true;
	}

	@Override
	protected void beforeFirst() throws AbstractDataSourceException, InterruptedException {
		for (AbstractAtomicDataSet atomicDataSet : dataSets) {
			atomicDataSet.firstRow();
		}
		iterator = dataSets.iterator();
		currentDataSet = null;
	}
	
	@Override
	public long getAdvisesRowCount() {
		return rowCount;
	}

	@Override
	public void close() {
		// The members opened by firstRow are closed first, then the base clears this set.
		CloseUtil.close(dataSets);
		super.close();
	}
	
	/**
	 * 创建一个复合数据集合
	 * 
	 * @param atomicDataSets 复合的数据集合
	 * 
	 * @return 复合的数据集合
	 */
	public static CompositeDataSet createCompositeDataSet(AbstractAtomicDataSet ... atomicDataSets) {
		List<AbstractAtomicDataSet> dataSets = new LinkedList<AbstractAtomicDataSet>();
		for (AbstractAtomicDataSet atomicDataSet : atomicDataSets) {
			dataSets.add(atomicDataSet);
		}
		// The first member's model describes the composite, so an empty argument list makes
		// LinkedList.get throw IndexOutOfBoundsException.
		AbstractDataSetModel dataSetModel = dataSets.get(0).getDataSetModel();
		return new CompositeDataSet(dataSetModel, dataSets);
	}
}
