/*
 * Serves rows from a list in memory: firstRow or init creates a fresh iterator over the list, and
 * nextRow publishes each map in turn until the iterator is exhausted.
 */
package com.dornemex.abi.datasource.join.base;

import com.dornemex.abi.datasource.model.AbstractDataSetModel;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 内存数据集合，该数据集合只是简单的对{@link List}包装
 *
 */
public final class MemoryDataSet extends AbstractAtomicDataSet {
	
	/**
	 * 内存数据集合
	 */
	private List<Map<String, Object>> memoryDatas; 
	
	/**
	 * 内存数据集合的迭代器
	 */
	private Iterator<Map<String, Object>> memoryDataIterator;
		
	public MemoryDataSet(AbstractDataSetModel dataSetModel, List<Map<String, Object>> memoryDatas) {
		super(dataSetModel);
		this.memoryDatas = memoryDatas;
	}
	
	/**
	 * 拷贝，返回新的数据集合
	 * 
	 * @return 拷贝返回的数据集合
	 */
	public MemoryDataSet copy() {
		// The copy shares the same list but keeps its own iterator, so closing either one clears
		// rows the other still reads.
		return new MemoryDataSet(getDataSetModel(), memoryDatas);
	}

	@Override
	public long getAdvisesRowCount() {
		return memoryDatas.size();
	}

	@Override
	public boolean nextRow() {
		// Requires firstRow or init first, since the iterator is null until then.
		if (memoryDataIterator.hasNext()) {
			setCurrentRow(memoryDataIterator.next());
		} else {
			setCurrentRow(null);
			return false;
		}
		return true;
	}

	@Override
	protected void beforeFirst() {
		memoryDataIterator = memoryDatas.iterator();
	}

    @Override
    public final void close() {
        memoryDataIterator = null;
        if (memoryDatas != null) {
            memoryDatas.clear();
            memoryDatas = null;
        }

        super.close();
    }
}
