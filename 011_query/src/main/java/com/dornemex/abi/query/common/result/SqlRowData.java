/*
 * Holds one row's converted column values for a SqlQueryResult and finds them by field id through
 * that result's index map. refresh reads each column with a conversion chosen by its type and
 * passes it through the handler at the same position. The array is reused across rows, so copy is
 * what keeps a row from changing.
 */
package com.dornemex.abi.query.common.result;

import com.dornemex.abi.query.api.result.RowData;
import com.dornemex.abi.query.common.result.handler.DataHandler;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

public class SqlRowData implements RowData {
	
	/**
	 * Index i holds the handled value of JDBC column i + 1.
	 */
	private Object[] dataArray;
	private final SqlQueryResult sqlQueryResult;
	
	public SqlRowData(int dataArrayCount, SqlQueryResult sqlQueryResult) {
		this.sqlQueryResult = sqlQueryResult;
		dataArray = new Object[dataArrayCount];
	}

	/**
	 * idx is 1-based, as JDBC requires. All listed numeric types come back as BigDecimal, dates as
	 * java.sql.Date, times as java.sql.Time and timestamps as java.sql.Timestamp.
	 */
	private Object readData(ResultSet rs, int idx, int columnType) throws SQLException {
		switch (columnType) { 
		case Types.VARCHAR:
		case Types.CHAR:
			return rs.getString(idx);
			
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.REAL:
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.FLOAT:
		case Types.DOUBLE:
			return rs.getBigDecimal(idx);

		case Types.BOOLEAN:
		case Types.BIT:
			// getBoolean gives false for SQL NULL, so wasNull is checked to return null instead of
			// false.
			boolean booleanValue = rs.getBoolean(idx);
			return rs.wasNull() ? null : Boolean.valueOf(booleanValue);
			
		case Types.DATE:
			return rs.getDate(idx);
		case Types.TIME:
		case Types.TIME_WITH_TIMEZONE:
			return rs.getTime(idx);
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return rs.getTimestamp(idx);
			
		case Types.ARRAY:
			Array sqlArray = rs.getArray(idx);
			// The driver's array is cast to Object[] and wrapped as a List view, and its elements
			// keep the driver's types.
			return sqlArray == null ? null : Arrays.asList((Object[])sqlArray.getArray());
			
		default:
			// The text of other types becomes a BigDecimal when it parses as a number, so "12.5"
			// becomes 12.5; otherwise the string itself is returned, and null stays null.
			Object object = rs.getObject(idx);
			if (object == null) return object;
			try {
				return new BigDecimal(object.toString());
			} catch (NumberFormatException e) {
				return object.toString();
			}
		}
	}

	public Object[] getDataArray() {
		return dataArray;
	}
	
	public SqlRowData copy() {
		SqlRowData copy = new SqlRowData(dataArray.length, sqlQueryResult);
		// The copy is shallow and shares element references, which is enough because refresh
		// replaces array slots rather than changing their contents.
		System.arraycopy(dataArray, 0, copy.dataArray, 0, dataArray.length);
		return copy;
	}

	public void refresh(ResultSet rs, int[] columnTypes) throws SQLException {
		for (int i = 0 ; i < columnTypes.length ; i++) {
			DataHandler dataHandler = sqlQueryResult.getDataHandler(i);
			// Conversion runs before the handler, so a handler receives the converted value, such
			// as a BigDecimal for any integer column.
			dataArray[i] = dataHandler.handle(readData(rs, i + 1, columnTypes[i]));
		}
	}

	public Object getData(String id) {
		int index = sqlQueryResult.getIndex(id);
		if (index == -1) return null;
		return dataArray[index];
	}

	public String[] getNames() {
		return sqlQueryResult.getFieldIds();
	}
}
