package com.dornemex.abi.data.domain.source;

import com.dornemex.abi.data.exception.AbstractSourceException;

import java.util.Map;

/**
 * 数据源数据迭代器
 */
public interface IDataSourceIterator {

	/**
	 * 获取一行数据源的数据
	 */
	Map<String, Object> next() throws AbstractSourceException;

	/**
	 * 判断是否还有数据源数据
	 */
	boolean hasNext() throws InterruptedException, AbstractSourceException;

	/**
	 * 关闭迭代器，释放资源
	 */
	void close();

}
