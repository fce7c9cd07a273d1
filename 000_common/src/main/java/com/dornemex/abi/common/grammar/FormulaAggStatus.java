/*
 * The declaration order matters: FormulaChecker.combine keeps the later constant by ordinal.
 */
package com.dornemex.abi.common.grammar;

/**
 * 公式的聚合状态：Ref 取数据行的值，Agg 聚合运算，WithTotal 含合计值的计算，Interline 跨行（视图）计算。
 */
public enum FormulaAggStatus {
	Ref,
	Agg,
	WithTotal,
	Interline
}
