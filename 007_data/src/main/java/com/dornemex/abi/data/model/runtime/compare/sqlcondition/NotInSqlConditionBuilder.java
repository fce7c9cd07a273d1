/*
 * Builds a NOT IN condition that also matches rows where the field is null, in the form ( field is
 * null OR ( field not in (...) AND field not in (...) ) ). Placeholders are split into groups of
 * at most MAX_IN_PARAM_NUM. The groups are joined with AND, since a value lies outside the whole
 * list only when it lies outside every group. One bind value is needed per placeholder; the null
 * test takes none.
 */
package com.dornemex.abi.data.model.runtime.compare.sqlcondition;

/**
 * not_in 条件 和 or 后面的in不能使用在一个条件内 not in 如果内部有一个null 则所有条件均为false 因此 需要进些条件转换
 * 
 *
 */
public class NotInSqlConditionBuilder extends SqlConditionBuilder {

	private int paramNum;

	/**
	 * 单个not in条件的最大参数个数，超出时分为多个条件进行处理
	 */
	public final static int MAX_IN_PARAM_NUM = 256;

	public NotInSqlConditionBuilder(int paramNum) {
		this.paramNum = paramNum;

	}

	/**
	 * 改方法主要是解决既要这个值，又要null 的条件，改造为 A is null or (A not in (...) and A not in (...))
	 */
	@Override
	public String build(String fieldName) {
		// Ceiling of paramNum / 256; for 300 values this gives 2 groups, of 256 and 44.
		int inCount = (paramNum % MAX_IN_PARAM_NUM == 0) ? paramNum / MAX_IN_PARAM_NUM
				: (paramNum / MAX_IN_PARAM_NUM) + 1;

		StringBuilder sb = new StringBuilder();
		// SQL NOT IN never yields true for a null field, so the null test is added explicitly with
		// OR.
		sb.append(fieldName).append(" is null ");
		sb.append(" OR ");
		sb.append(" ( ");
		for (int i = 0; i < inCount; i++) {
			int paramSize = getParamSize(inCount, i);
			String inCondition = buildInConditionString(fieldName, paramSize);
			if (i == inCount - 1) {
				sb.append(inCondition);
			} else {
				sb.append(inCondition).append(' ').append("AND").append(' ');
			}
		}
		sb.append(" ) ");
		// Unlike the IN builder, this one always adds the outer parentheses, so that the leading
		// OR cannot bind to surrounding conditions.
		sb.insert(0, " ( ");
		sb.append(" ) ");
		return sb.toString();
	}

	/**
	 * Every group but the last holds 256 placeholders; the last takes the remainder, e.g. 300 -
	 * 256 = 44.
	 */
	private int getParamSize(int inCount, int i) {
		if (i == inCount - 1) {
			return paramNum - (inCount - 1) * MAX_IN_PARAM_NUM;
		} else {
			return MAX_IN_PARAM_NUM;
		}
	}

	/**
	 * Emits "field not in ( ? , ? )" style text with paramSize comma-separated placeholders.
	 */
	private String buildInConditionString(String fieldName, int paramSize) {
		StringBuilder sb = new StringBuilder();
		sb.append(fieldName).append(" not in ( ");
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
