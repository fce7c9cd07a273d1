/*
 * Builds a parameterised IN condition for paramNum values. The placeholders are split into groups
 * of at most MAX_IN_PARAM_NUM, and the groups are joined with OR. build computes the group count,
 * then asks getParamSize for each group's size and buildInConditionString for its text. Bind
 * values must be supplied in the same order, one per placeholder.
 */
package com.dornemex.abi.data.model.runtime.compare.sqlcondition;

/**
 * in条件需要特殊处理。
 * 
 *
 */
public class InSqlConditionBuilder extends SqlConditionBuilder {

		private int paramNum;
		
		/**
		 * 单个in条件的最大参数个数，超出时分为多个条件进行处理
		 */
		public final static int MAX_IN_PARAM_NUM = 256;
		
		public InSqlConditionBuilder(int paramNum){
			this.paramNum = paramNum;
		}

		@Override
		public String build(String fieldName) {
			
			// Ceiling of paramNum / 256. For 600, 600 % 256 = 88, so inCount = 2 + 1 = 3; for 512
			// it is exactly 2. With paramNum 0 the loop never runs and an empty string is
			// returned.
			int inCount = (paramNum % MAX_IN_PARAM_NUM == 0) ? paramNum / MAX_IN_PARAM_NUM : (paramNum / MAX_IN_PARAM_NUM) + 1;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < inCount; i++) {
				int paramSize = getParamSize(inCount, i);
				String inCondition = buildInConditionString(fieldName, paramSize);
				if(i == inCount - 1) {
					sb.append(inCondition);
				}else {
					sb.append(inCondition).append(' ').append("OR").append(' ');
				}
			}
			// Several groups are parenthesised so that the OR chain stays one condition when
			// combined with others; a single group is left bare.
			if(inCount != 1) {
				sb.insert(0, " ( ");
				sb.append(" ) ");
			}
			
			return sb.toString();
		}

		
		/**
		 * Every group but the last is full; the last takes the remainder, e.g. 600 - 2 * 256 = 88.
		 */
		private int getParamSize(int inCount,int i) {
			if(i == inCount - 1) {
				return paramNum - (inCount - 1) * MAX_IN_PARAM_NUM;
			}else {
				return MAX_IN_PARAM_NUM;
			}
		}

		/**
		 * Produces "field in ( ? , ? )" style text with paramSize comma-separated placeholders.
		 */
		private String buildInConditionString(String fieldName, int paramSize) {
			StringBuilder sb = new StringBuilder();
			sb.append(fieldName).append(" in (");
			for (int i = 0; i < paramSize; i++) {
				if (i < paramSize - 1) {
					sb.append(" ? ").append(',');
				} else {
					sb.append(" ? ");
				}
			}
			sb.append(" ) ");
			return sb.toString();
		}		
}
