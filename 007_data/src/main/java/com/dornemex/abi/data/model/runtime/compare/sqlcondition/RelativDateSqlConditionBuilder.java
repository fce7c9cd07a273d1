/*
 * Builds a half-open range, field >= ? and field < ?, so it takes two bind values: the start
 * first, then the exclusive end. The result is not parenthesised.
 */
package com.dornemex.abi.data.model.runtime.compare.sqlcondition;

public class RelativDateSqlConditionBuilder extends SqlConditionBuilder {

		/**
		 * 大于等于起始日期，小于下一个起始日期
		 */
		@Override
		public String build(String fieldName) {
			StringBuilder sb = new StringBuilder();
			sb.append(fieldName).append(' ');
			sb.append(greater_equal).append(" ? ");
			sb.append(" and ");
			sb.append(fieldName).append(' ');
			sb.append(less).append(" ? ");
			
			return sb.toString();
		}

}
