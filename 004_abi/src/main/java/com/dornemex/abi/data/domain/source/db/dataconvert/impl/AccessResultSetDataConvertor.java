/*
 * Reads Access numeric columns as BigDecimal, rounding HALF_UP to at most 15 decimal places;
 * unlike the default hook, an SQLException from getBigDecimal propagates instead of becoming null.
 */
package com.dornemex.abi.data.domain.source.db.dataconvert.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AccessResultSetDataConvertor extends DefaultResultSetDataConvertor {

	public AccessResultSetDataConvertor() {
	}

	@Override
	protected Object getNumber(ResultSet resultSet, int columnIndex) throws SQLException {
		BigDecimal bigDecimal = resultSet.getBigDecimal(columnIndex);
		if (bigDecimal != null && bigDecimal.scale() > 15) {
				bigDecimal = bigDecimal.setScale(15, RoundingMode.HALF_UP);
		}
		return bigDecimal;
	}

}
