/*
 * Base cursor for data sets: init runs firstRow once, and firstRow calls the subclass's
 * beforeFirst reset and then nextRow, while subclasses publish each row through setCurrentRow or
 * setCurrentArrayDatas. The current row is held both as a map and as an array laid out by the
 * model's MetaInfo, and hasNextRow only reports whether the last published row was non-null. close
 * resets the cursor, fires each registered close listener once and clears them, so a later init
 * starts over from the first row.
 */
package com.dornemex.abi.datasource.join.base;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.join.util.JoinUtil;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.model.AbstractDataSetModel;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 数据集合抽象类
 *
 */
public abstract class AbstractDataSet implements IDataSet {
	
	/**
	 * 闭合事件的监听自
	 */
	private final List<DataSetCloseListener> closeListeners = new LinkedList<DataSetCloseListener>();
		
	/**
	 * 数据集合的描述
	 */
	private final AbstractDataSetModel dataSetModel;
	
	/**
	 * 是否已经初始化
	 */
	private boolean isInited = false;
	
	/**
	 * 是否还有下一行
	 */
	private boolean hasNextRow;
	
	/**
	 * 当前数据行
	 */
	private Map<String, Object> currentRow;
	
	/**
	 * 当前数据Object[]形式
	 */
	private Object[] currentArrayDatas;
	
	/**
	 * 是否访问原始数据
	 */
	private boolean visitPrimitiveData;
	
	/**
	 * Taken from the model at construction and used to order the array form of each row.
	 */
	private MetaInfo metaInfo;
	
	protected AbstractDataSet(AbstractDataSetModel dataSetModel) {
		this.dataSetModel = dataSetModel;
		this.metaInfo = dataSetModel.getMetaInfo();
	} 
	
	public MetaInfo getMetaInfo() {
		return metaInfo;
	}

	/**
	 * 获取所属的元数据信息
	 * 
	 * @return 所属的元数据信息
	 */
	public AbstractDataSetModel getDataSetModel() {
		return dataSetModel;
	}
	
	@Override
	public void init() throws InterruptedException, AbstractDataSourceException {
		// Guards against repeated init; close clears the flag, so calling init after close
		// positions the cursor on the first row again.
		if (isInited) {
			return;
		}
		isInited = true;
		firstRow();
	}
	
	@Override
	public final void firstRow() throws InterruptedException,
			AbstractDataSourceException {
		beforeFirst();
		nextRow();
	}
	
	/**
	 * 初始化数据集合，相关的初始化工作需要放到这里处理
	 * 
	 * @throws InterruptedException 如果传入{@link JoinTaskRuntime}，相关的导入任务已经中断，则抛出该异常
	 * @throws AbstractDataSourceException 执行相关的操作发生数据源异常
	 */
	protected abstract void beforeFirst() throws InterruptedException, AbstractDataSourceException;
	
	@Override
	public final boolean hasNextRow() {
		return hasNextRow;
	}
	
	@Override
	public final Map<String, Object> getCurrentRow() {
		return currentRow;
	}
	
	/**
	 * 获取当前行的数组格式
	 * 
	 * @return 当前行的数组格式
	 */
	public final Object[] getCurrentArrayDatas() {
		return currentArrayDatas;
	}
	
	/**
	 * 保护函数，在实现{@link IDataSet}接口的nextRow函数时，调用该函数设置当前行
	 * 
	 * @param currentRow 当前行
	 */
	protected final void setCurrentRow(Map<String, Object> currentRow) {
		this.currentRow = currentRow;
		// A null row marks the end: both forms are cleared and hasNextRow becomes false.
		if (currentRow != null) {
			this.currentArrayDatas = JoinUtil.mapToObject(metaInfo, currentRow);
		} else {
			this.currentArrayDatas = null;
		}
		hasNextRow = currentRow != null;
	}
	
	/**
	 * 将数组格式的rowDatas设置为当前行，如果rowDatas为null，则意味着没有下一行了，否则当前行有效
	 * 
	 * @param rowDatas 数组格式的rowDatas
	 */
	protected final void setCurrentArrayDatas(Object[] rowDatas) {
		// Only the array form changes here; currentRow keeps whatever value it had before.
		this.currentArrayDatas = rowDatas;
		hasNextRow = rowDatas != null;
	}
	
	@Override
	public final void addCloseListener(DataSetCloseListener closeListener) {
		if (closeListener != null) {
			closeListeners.add(closeListener);
		}
	}
	
	/**
	 * 关闭数据集合，完成相关资源的释放
	 */
	public void close() {		
		currentRow = null;
		hasNextRow = false;
		isInited = false; //重置为未初始化
		// Listeners run in the order they were added; clearing them afterwards means a second
		// close notifies no one.
		if (closeListeners != null) {
			for (DataSetCloseListener closeListener : closeListeners) {
				closeListener.onClose();
			}
			closeListeners.clear();
		}
	}

	/**
	 * 设置是否访问原始数据
	 * @param visitPrimitiveData
	 */
	public void setVisitPrimitiveData(boolean visitPrimitiveData) {
		this.visitPrimitiveData = visitPrimitiveData;
	}

	/**
	 * Package-private, so only classes in this package read the flag.
	 */
	boolean isVisitPrimitiveData() {
		return visitPrimitiveData;
	}	
	
	/**
	 * 是否按照某个字段的排序
	 * 
	 * @param field 字段名称
	 * 
	 * @return 是否按照某个字段的排序
	 */
	public final boolean isSortedBy(DSFieldKey field) {
		return dataSetModel.isSortedBy(field);
	}
}
