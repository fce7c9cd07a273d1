/*
 * Reads ODPS numeric columns by looking up the column's JDBC type in a static table of per-type
 * readers. Each reader returns a BigDecimal, or null on SQL NULL, and DECIMAL, DOUBLE and FLOAT
 * values are rounded HALF_UP to at most 15 decimal places. Types absent from the table skip both
 * conversion and rounding.
 */
package com.dornemex.abi.data.domain.source.db.dataconvert.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public class OdpsResultSetDataConvertor extends DefaultResultSetDataConvertor {

	/**
	 * Built once in the static block and only read afterwards, so all instances share it; keys are
	 * java.sql.Types constants as returned by getColumnType.
	 */
	private static final Map<Integer, OdpsTypeConverter> converterMap = new HashMap<>();

	static {
		converterMap.put(Types.DECIMAL, new OdpsTypeConverter() {
			@Override
			public Object getResult(ResultSet rs, int columnIndex) throws SQLException {
				// getBigDecimal returns null for SQL NULL, so no wasNull check is needed, and any
				// SQLException propagates rather than becoming null.
				BigDecimal bigDecimal = rs.getBigDecimal(columnIndex);
				if (bigDecimal != null && bigDecimal.scale() > 15) {
					bigDecimal = bigDecimal.setScale(15, RoundingMode.HALF_UP);
				}
				return bigDecimal;
			}
		});

		converterMap.put(Types.BIGINT, new OdpsTypeConverter() {
			@Override
			public Object getResult(ResultSet rs, int columnIndex) throws SQLException {
				// The primitive getter returns 0 for SQL NULL, so wasNull is what tells a stored 0
				// apart from a missing value.
				Long value = rs.getLong(columnIndex);
				return rs.wasNull() ? null : BigDecimal.valueOf(value);
			}
		});

		converterMap.put(Types.INTEGER, new OdpsTypeConverter() {
			@Override
			public Object getResult(ResultSet rs, int columnIndex) throws SQLException {
				int value = rs.getInt(columnIndex);
				return rs.wasNull() ? null : BigDecimal.valueOf(value);
			}
		});

		// SMALLINT and TINYINT are both read through getInt and widened to int before wrapping.
		converterMap.put(Types.SMALLINT, new OdpsTypeConverter() {
			@Override
			public Object getResult(ResultSet rs, int columnIndex) throws SQLException {
				int value = rs.getInt(columnIndex);
				return rs.wasNull() ? null : BigDecimal.valueOf(value);
			}
		});

		converterMap.put(Types.TINYINT, new OdpsTypeConverter() {
			@Override
			public Object getResult(ResultSet rs, int columnIndex) throws SQLException {
				int value = rs.getInt(columnIndex);
				return rs.wasNull() ? null : BigDecimal.valueOf(value);
			}
		});

		converterMap.put(Types.DOUBLE, new OdpsTypeConverter() {
			@Override
			public Object getResult(ResultSet rs, int columnIndex) throws SQLException {
				double value = rs.getDouble(columnIndex);
				BigDecimal bigDecimal = rs.wasNull() ? null : BigDecimal.valueOf(value);
				if (bigDecimal != null && bigDecimal.scale() > 15) {
					bigDecimal = bigDecimal.setScale(15, RoundingMode.HALF_UP);
				}
				return bigDecimal;
			}
		});

		converterMap.put(Types.FLOAT, new OdpsTypeConverter() {
			@Override
			public Object getResult(ResultSet rs, int columnIndex) throws SQLException {
				float value = rs.getFloat(columnIndex);
				BigDecimal bigDecimal = rs.wasNull() ? null : BigDecimal.valueOf(value);
				if (bigDecimal != null && bigDecimal.scale() > 15) {
					bigDecimal = bigDecimal.setScale(15, RoundingMode.HALF_UP);
				}
				return bigDecimal;
			}
		});

	}

	@Override
	protected Object getNumber(ResultSet resultSet, int columnIndex) throws SQLException {
		ResultSetMetaData metaData = resultSet.getMetaData();
		int type = metaData.getColumnType(columnIndex);
		OdpsTypeConverter typeConverter = converterMap.get(type);
		if (null != typeConverter) {
			return typeConverter.getResult(resultSet, columnIndex);
		}
		// Unmapped types such as NUMERIC or REAL return whatever object the driver supplies; it
		// may not be a BigDecimal and is not rounded.
		return resultSet.getObject(columnIndex);
	}

	/**
	 * Per-type reader called by getNumber with the cursor already on a row; it returns the
	 * converted value or null.
	 */
	private interface OdpsTypeConverter {
		Object getResult(ResultSet rs, int columnIndex) throws SQLException;
	}

}
