/*
 * Lets a data source register listeners that run before it closes.
 */
package com.dornemex.abi.datasource.spec;

public interface IQsDataSourceClosable {
	/**
	 * 添加 IDataSourceCloseListener
	 * @param dataSourceCloseListener
	 */
	public void addBeforeCloseListener(IDataSourceCloseListener dataSourceCloseListener);

}
