/*
 * Contract for converting one column of a Parquet record into a Java value chosen by the dataset's
 * DataType.
 */
package com.dornemex.abi.datasource.spec.qsdatahandler;

import com.dornemex.abi.datasource.meta.DataType;

import org.apache.parquet.example.data.Group;

/**
 * QingStorage数据处理者<br>
 * <strong>ABI的数据集数据类型与Parquet的数据类型有差异，所以需要针对不同的数据集数据类型使用特定的载入方式</strong>
 */
public interface IQsDataHandler {
	
	Object handle(Group _record, int colIndex, DataType dataType);
}
