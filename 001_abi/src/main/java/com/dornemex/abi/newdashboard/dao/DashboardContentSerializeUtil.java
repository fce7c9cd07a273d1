/*
 * Converts between strings and UTF-8 bytes, and joins the FCONTENT column of every row in a result
 * set, in the order the rows arrive, into one UTF-8 string.
 */
package com.dornemex.abi.newdashboard.dao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 描述： 仪表板内容序列化工具
 */
class DashboardContentSerializeUtil {
	/**
	 * 构造函数
	 */
	private DashboardContentSerializeUtil() {
		super();
	}

	/**
	 * 编码
	 */
	static byte[] encode(String str) {
		if (str == null) {
			return new byte[0];
		}
		// 编码成UTF-8的字节流
		return str.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * 解码
	 */
	static String decode(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		// 解码成UTF-8的字符串
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static String decodeFromResultSet(ResultSet rs) throws SQLException {
		// 用流拼接各分片
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		while (rs.next()) {
			byte[] contents = rs.getBytes("FCONTENT");
			// Rows whose content column is null are skipped.
			if (contents != null) {
				try {
					// 放到流中,可能一片可能多片
					outputStream.write(contents);
				} catch (IOException e) {
					throw new SQLException("读取仪表板内容分片失败", e);
				}
			}
		}
		// 拼接后的字节即分片保存的仪表盘模型 XML
		byte[] result = outputStream.toByteArray();
		// Empty joined output yields null rather than an empty string, which the loader treats as
		// no content.
		if (result.length > 0) {
			return decode(result);
		}
		return null;
	}
}
