/*
 * Rebuilds chart content that is stored split over several rows into one byte array. It reads from
 * a result set the caller has already opened, so row order decides chunk order, and the query must
 * sort the chunks.
 */
package com.dornemex.abi.chart.dao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 描述： 图表内容分片的拼接
 */
class ChartContentSerializeUtil {

	/**
	 * Private, so the class is used only through its static method.
	 */
	private ChartContentSerializeUtil() {
		super();
	}

	/**
	 * Joins the FCONTENT chunks of all rows in order. No rows, or only empty chunks, gives null.
	 */
	static byte[] decodeFromResultSet(ResultSet rs) throws SQLException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		while (rs.next()) {
			byte[] contents = rs.getBytes("FCONTENT");
			if (contents != null) {
				try {
					outputStream.write(contents);
				} catch (IOException e) {
					throw new SQLException("读取图表内容分片失败", e);
				}
			}
		}
		byte[] result = outputStream.toByteArray();
		return result.length > 0 ? result : null;
	}
}
