/*
 * Callback for work done just before a data source closes, given its QingStorageWriterWrapper.
 */
package com.dornemex.abi.datasource.spec;

import com.dornemex.abi.datasource.spec.qs.QingStorageWriterWrapper;

public interface IDataSourceCloseListener {
	
	/**
	 * 在关闭数据源之前
	 * @param dataSourceWriter 
	 */
	public void doCloseBefore(QingStorageWriterWrapper dataSourceWriter);

}
