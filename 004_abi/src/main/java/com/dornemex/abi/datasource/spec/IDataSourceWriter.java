package com.dornemex.abi.datasource.spec;

import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.meta.MetaInfo;

/**
 * 数据源数据的写入类，写入的数据为一般数据库举行的行数据
 */
public interface IDataSourceWriter {

	/**
	 * 初始化，需要指定数据进行的数据格式
	 * @param metaInfo
	 */
	public void start(MetaInfo metaInfo);
	
	/**
	 *  写入一行数据
	 * @param row
	 */
	public void writeData(Object[] row)throws DataSourcePersistenceException, InterruptedException;
	
	/**
	 *  完成数据写入
	 */
	public void finishWriteData() throws DataSourcePersistenceException;
	
	/**
	 *  关闭写入
	 */
	public void close(Exception exception);
}
