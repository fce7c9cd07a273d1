package com.dornemex.abi.core.condition;

/**
 * 规则类型枚举
 */
public enum OperatorEnum {
	/** 等于 */
	EQ,
	/** 不等于 */
	NE,
	/** 大于 */
	GT,
	/** 小于 */
	LT,
	/** 大于等于 */
	GTE,
	/** 小于等于 */
	LTE,
	/** 区间大于小于（两个值） */
	BETWEEN,
	/** 为空 */
	IS_EMPTY,
	/** 不为空 */
	NOT_EMPTY,
	/** 包括 */
	CONTAINS,
	/** 不包括 */
	NOT_CONTAINS,
	/** 开头是 */
	STARTS_WITH,
	/** 结尾是 */
	ENDS_WITH,
	/** 在列表中 */
	IN,
	/** 不在列表中 */
	NOT_IN,
	/** 开头不是 */
	NOT_STARTS_WITH,
	/** 结尾不是 */
	NOT_ENDS_WITH
}
