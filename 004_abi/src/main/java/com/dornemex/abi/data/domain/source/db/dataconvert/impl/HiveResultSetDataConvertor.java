/*
 * Reads Hive numeric columns by their reported JDBC type: FLOAT and DOUBLE through the primitive
 * getters, BIGINT and INTEGER as exact integers, each wrapped in BigDecimal with SQL NULL detected
 * by wasNull. Any other type falls back to the default getBigDecimal path.
 */
package com.dornemex.abi.data.domain.source.db.dataconvert.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class HiveResultSetDataConvertor extends DefaultResultSetDataConvertor {

	public HiveResultSetDataConvertor() {
	}

	@Override
	protected Object getNumber(ResultSet resultSet, int columnIndex) throws SQLException {
		ResultSetMetaData metaData = resultSet.getMetaData();
		int type = metaData.getColumnType(columnIndex);
		if(type == Types.FLOAT) {
			float value = resultSet.getFloat(columnIndex);
			if (resultSet.wasNull()) {
				return null;
			}
			// The float widens to double before valueOf, so 0.1f becomes 0.10000000149011612
			// (scale 17) and rounds to 0.100000001490116.
			BigDecimal bigDecimal = BigDecimal.valueOf(value);
			if (bigDecimal.scale() > 15) {
				bigDecimal = bigDecimal.setScale(15, RoundingMode.HALF_UP);
			}
			return bigDecimal;
		}
		else if(type == Types.DOUBLE) {
			double value = resultSet.getDouble(columnIndex);
			if (resultSet.wasNull()) {
				return null;
			}
			BigDecimal bigDecimal = BigDecimal.valueOf(value);
			if (bigDecimal.scale() > 15) {
				bigDecimal = bigDecimal.setScale(15, RoundingMode.HALF_UP);
			}
			return bigDecimal;
		}
		else if(type == Types.BIGINT) {
			long value = resultSet.getLong(columnIndex);
			if (resultSet.wasNull()) {
				return null;
			}
			// Integer values have scale 0, so no rounding step is needed.
			BigDecimal bigDecimal = BigDecimal.valueOf(value);
			return bigDecimal;
		}
		else if(type == Types.INTEGER) {
			int value = resultSet.getInt(columnIndex);
			if (resultSet.wasNull()) {
				return null;
			}
			BigDecimal bigDecimal = BigDecimal.valueOf(value);
			return bigDecimal;
		}
		return super.getNumber(resultSet, columnIndex);
	}
}
