package com.dornemex.abi.datasource.join.base;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;

import java.io.Closeable;
import java.util.Map;

/**
 * 数据集合的操作接口，不向{@link Iterator}一样，因为合并可能操作的分支比较多，如果返回IDataSet
 * 则程序可能时刻需要判断，判断是否是MemoryDataSet、DiskDataSet等，复杂的情况需要生成很多if条件
 * 
 */
public interface IDataSet extends Closeable {
	
	/**
	 * 添加关闭监听
	 * 
	 * @param closeListener 关闭监听
	 */
	void addCloseListener(DataSetCloseListener closeListener);
	
	/**
	 * 初始化，被调用后相当于调用了{@link #firstRow()}
	 * 
	 * @throws InterruptedException 如果传入{@link JoinTaskRuntime}，相关的导入任务已经中断，则抛出该异常
	 * @throws AbstractDataSourceException 执行相关的操作发生数据源异常
	 */
	void init() throws InterruptedException, AbstractDataSourceException;
	
	/**
	 * 下一行，游标向下移动
	 * 
	 * @return 游标向下移动后，是否还有可用的行，如果返回false，则表示已经没有可用的行了
	 * 
	 * @throws InterruptedException 如果传入{@link JoinTaskRuntime}，相关的导入任务已经中断，则抛出该异常
	 * @throws AbstractDataSourceException 执行相关的操作发生数据源异常
	 */
	boolean nextRow() throws InterruptedException, AbstractDataSourceException;
	
	/**
	 * 将游标移动都第一行上
	 * 
	 * @throws InterruptedException 如果传入{@link JoinTaskRuntime}，相关的导入任务已经中断，则抛出该异常
	 * @throws AbstractDataSourceException 执行相关的操作发生数据源异常
	 */
	void firstRow() throws InterruptedException, AbstractDataSourceException;
	
	/**
	 * 是否包含下一行，当前游标后面是否还有可用行
	 * 
	 * @return 如果还有可用的行，则返回true，否则返回false
	 * 
	 * @throws InterruptedException 如果传入{@link JoinTaskRuntime}，相关的导入任务已经中断，则抛出该异常
	 */
	boolean hasNextRow() throws InterruptedException;
	
	/**
	 * 获取当前数据行
	 * 
	 * @return 当前数据行
	 */
	Map<String, Object> getCurrentRow();
	
	/**
	 * 关闭相关的数据集合
	 */
	void close();
	
	/**
	 * 闭合事件的监听自
	 */
	public interface DataSetCloseListener {
		
		/**
		 * 数据集合闭合事件
		 */
		void onClose();
	}
}
