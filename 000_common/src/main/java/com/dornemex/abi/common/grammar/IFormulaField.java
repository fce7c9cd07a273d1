/*
 * Exposes a field's formula and flags, with setters for the invalid flag, aggregation status and
 * full dependency set so a checker can store its results on the field.
 */
package com.dornemex.abi.common.grammar;

import com.dornemex.abi.common.grammar.expr.IExpr;

import java.util.Set;

/**
 * 参与公式检查的字段。
 */
public interface IFormulaField {

	String getName();

	boolean isCalculation();

	boolean isInvalid();

	void setInvalid(boolean invalid);

	IExpr getExpr();

	FormulaAggStatus getFormulaAggStatus();

	void setFormulaAggStatus(FormulaAggStatus status);

	/**
	 * 是否指标模型中预聚合的度量，计算字段中不能引用。
	 */
	boolean isPreAggregation();

	Set<String> getAllDependence();

	void setAllDependence(Set<String> dependence);
}
