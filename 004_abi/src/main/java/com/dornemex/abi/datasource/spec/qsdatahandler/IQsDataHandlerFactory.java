package com.dornemex.abi.datasource.spec.qsdatahandler;

import com.dornemex.abi.datasource.meta.DataType;

/**
 * Maps a dataset data type to the handler that loads its column values.
 */
public interface IQsDataHandlerFactory {
	/**
	 * 获取对应数据集数据类型的处理者
	 * @param dataType
	 * @return 对应数据类型的处理者
	 */
	IQsDataHandler getDataHandler(DataType dataType);

}
