/*
 * Maps each dataset DataType to the handler that reads its Parquet column, filling the map once
 * when the factory is built. The constructor's bit flag is split into one boolean per type and
 * passed to that type's handler; Int64DataHandler returns raw Longs when its flag is set. Types
 * with no entry get a shared handler that always returns null.
 */
package com.dornemex.abi.datasource.spec.qsdatahandler;

import com.dornemex.abi.datasource.meta.DataType;

import java.util.HashMap;
import java.util.Map;

import org.apache.parquet.example.data.Group;

/**
 * 默认的QsReader数据处理者工厂
 */
public class DefaultDataHandlerFactory implements IQsDataHandlerFactory {
	//数据类型-->数据处理者
	private Map<DataType,IQsDataHandler> dataHandlerMap = new HashMap<DataType,IQsDataHandler>();
	
	/**
	 * Static and stateless, so one instance serves every factory; it is also what a null or
	 * unmapped type receives.
	 */
	private static IQsDataHandler NULL_DATAHANDLER = new NullDataHandler();
	
	/**
	 * 构造函数
	 * @param outputPrimitiveFlag
	 * 用二进制标志来标记输出转换类型
	 *  dataType	|	二进制标志
	 * -------------+------------
	 * BOOLEAN		|	0x01
	 * INT			|	0x02
	 * NUMBER		|	0x04
	 * DATE			|	0x08
	 * DATETIME		|	0x10
	 * STRING		|	0x20
	 */
	public DefaultDataHandlerFactory(int outputPrimitiveFlag) {
		initDataHandles(outputPrimitiveFlag);
	}
	
	/**
	 * Example: 0x12 sets only INT (0x02) and DATETIME (0x10), so those two return Longs while DATE
	 * still returns a Calendar.
	 */
	protected final void initDataHandles(int outputPrimitiveFlag) {
		//判断输出的数据类型
		boolean stringUsePrimitive = (outputPrimitiveFlag&0x20)==0x20;
		boolean numberUsePrimitive = (outputPrimitiveFlag&0x04)==0x04;
		boolean dateUsePrimitive = (outputPrimitiveFlag&0x08)==0x08;
		boolean datetimeUsePrimitive = (outputPrimitiveFlag&0x10)==0x10;
		boolean intUsePrimitive = (outputPrimitiveFlag&0x02)==0x02;
		boolean booleanUsePrimitive = (outputPrimitiveFlag&0x01)==0x01;
		
		// Text, decimal and boolean types go to the binary handler; date, datetime and int go to
		// the long handler.
		dataHandlerMap.put(DataType.STRING, new BinaryDataHandler(stringUsePrimitive));
		dataHandlerMap.put(DataType.NUMBER, new BinaryDataHandler(numberUsePrimitive));
		dataHandlerMap.put(DataType.DATE, new Int64DataHandler(dateUsePrimitive));
		dataHandlerMap.put(DataType.DATETIME, new Int64DataHandler(datetimeUsePrimitive));
		dataHandlerMap.put(DataType.INT, new Int64DataHandler(intUsePrimitive));
		dataHandlerMap.put(DataType.BOOLEAN, new BinaryDataHandler(booleanUsePrimitive));
	}
	
	@Override
	public IQsDataHandler getDataHandler(DataType dataType) {
		IQsDataHandler dataHandler = dataHandlerMap.get(dataType);
		return dataHandler==null? NULL_DATAHANDLER : dataHandler;
	}

	private static class NullDataHandler implements IQsDataHandler {

		@Override
		public Object handle(Group _record, int colIndex, DataType dataType) {
			return null;
		}
		
	}
}
