/*
 * Turns a Parquet binary column into a value: NUMBER columns are decoded from their bytes to a
 * decimal, and any other type is read as text.
 */
package com.dornemex.abi.datasource.spec.qsdatahandler;

import com.dornemex.abi.datasource.meta.DataType;

import q.storage.columnar.util.QingStorageUtils;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.io.api.Binary;

public class BinaryDataHandler implements IQsDataHandler {
	/**
	 * 构造函数
	 * @param usePrimitive 未使用
	 */
	public BinaryDataHandler(boolean usePrimitive) {
	}

	@Override
	public Object handle(Group _record, int colIndex, DataType dataType) {
		// STRING and BOOLEAN, which the default factory routes here, both take the text branch.
		if(dataType == DataType.NUMBER) {
			Binary value = _record.getBinary(colIndex, 0);
			return QingStorageUtils.decodeBigDecimal(value.getBytes());
		} else {
			return _record.getString(colIndex, 0);
		}
	}

}
