package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql;

/**
 * PostgreSQL sql utils.
 */
public class SqlUtils {

	/**
	 * 创建extract函数表达式。
	 * @param part 字段
	 * @param srcSql 数值
	 * @return EXTRACT函数表达式
	 */
	public static String extract(final String part, final String srcSql) {
		// part is inserted verbatim: extract("YEAR", "t.d") yields EXTRACT(YEAR FROM t.d).
		return String.format("EXTRACT(%1$s FROM %2$s)", part, srcSql);
	}

}
