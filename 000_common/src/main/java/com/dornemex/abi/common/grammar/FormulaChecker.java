/*
 * Walks an expression tree recursively, validating references and deriving its aggregation status.
 * check dispatches on the node type. Field references go to checkRef, aggregation and interline or
 * with-total functions check their arguments' statuses, and other operators merge child statuses
 * through combine. checkRef recurses into a calculated field's own expression, pushing the field
 * name on refQueue to catch cycles and storing the computed status and dependencies on the field.
 * Errors carry the field at the top of refQueue and the character position in the formula.
 */
package com.dornemex.abi.common.grammar;

import com.dornemex.abi.common.grammar.exception.FormulaCheckException;
import com.dornemex.abi.common.grammar.exception.FormulaCheckException.MixedException;
import com.dornemex.abi.common.grammar.expr.AbstractOpExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.grammar.func.AbstractAggregationFunctionExpr;
import com.dornemex.abi.common.grammar.func.AbstractInterlineFunctionExpr;
import com.dornemex.abi.common.grammar.func.AbstractWithTotalFunctionExpr;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 公式的引用关系与聚合状态检查。
 * <ul>
 * <li>引用的字段须存在、有效且不是预聚合度量，计算字段之间不能循环引用；</li>
 * <li>聚合运算不能与数据行取值混合，不能嵌套；</li>
 * <li>视图计算与含合计计算的第一个参数须是聚合运算，且不能嵌套或出现在聚合函数的参数中。</li>
 * </ul>
 */
public class FormulaChecker {

	private FormulaChecker() {
	}

	/**
	 * 检查表达式，返回其聚合状态（没有字段引用的常量公式为null）。
	 *
	 * @param expr 待检查的表达式
	 * @param fieldsMap 可引用的字段，键为字段名或别名
	 * @param dependence 收集直接与间接引用的全部字段名
	 * @param refQueue 当前的引用链，首个为被检查的字段名，用于发现循环引用
	 */
	public static FormulaAggStatus checkAll(IExpr expr, Map<String, ? extends IFormulaField> fieldsMap,
			Set<String> dependence, List<String> refQueue) throws FormulaCheckException {
		return check(expr, fieldsMap, dependence, refQueue);
	}

	private static FormulaAggStatus check(IExpr expr, Map<String, ? extends IFormulaField> fieldsMap,
			Set<String> dependence, List<String> refQueue) throws FormulaCheckException {
		if (expr instanceof RefExpr) {
			return checkRef((RefExpr) expr, fieldsMap, dependence, refQueue);
		}
		// Literals and other non-operator nodes have no status; null is ignored by combine.
		if (!(expr instanceof AbstractOpExpr)) {
			return null;
		}
		IExpr[] subExprs = ((AbstractOpExpr) expr).getSubExprs();
		if (expr instanceof AbstractAggregationFunctionExpr) {
			// An aggregation over an aggregation fails with NestedAgg. A plain field argument
			// (Ref) is accepted and turned into Agg.
			for (IExpr sub : subExprs) {
				FormulaAggStatus status = check(sub, fieldsMap, dependence, refQueue);
				if (status == FormulaAggStatus.Agg) {
					throw new MixedException(MixedException.Type.NestedAgg, currentField(refQueue), sub.getCharIndexAtFormula());
				}
				if (status == FormulaAggStatus.Interline || status == FormulaAggStatus.WithTotal) {
					throw new MixedException(MixedException.Type.AggBeforeInterline, currentField(refQueue), sub.getCharIndexAtFormula());
				}
			}
			return FormulaAggStatus.Agg;
		}
		if (expr instanceof AbstractInterlineFunctionExpr || expr instanceof AbstractWithTotalFunctionExpr) {
			for (int i = 0; i < subExprs.length; i++) {
				FormulaAggStatus status = check(subExprs[i], fieldsMap, dependence, refQueue);
				if (status == FormulaAggStatus.Interline || status == FormulaAggStatus.WithTotal) {
					throw new MixedException(MixedException.Type.NestedInterline, currentField(refQueue),
							subExprs[i].getCharIndexAtFormula());
				}
				// Only the first argument must be Agg, while later ones may be anything but
				// interline or with-total. A function whose first argument is a plain field fails
				// at the function's own position.
				if (i == 0 && status != FormulaAggStatus.Agg) {
					throw new MixedException(MixedException.Type.InterlineWithoutAgg, currentField(refQueue),
							expr.getCharIndexAtFormula());
				}
			}
			// With no arguments the loop never runs, so the missing first argument is caught here.
			if (subExprs.length == 0) {
				throw new MixedException(MixedException.Type.InterlineWithoutAgg, currentField(refQueue), expr.getCharIndexAtFormula());
			}
			return expr instanceof AbstractInterlineFunctionExpr ? FormulaAggStatus.Interline : FormulaAggStatus.WithTotal;
		}
		// For a plain operator, agg(x) + 1 combines Agg with null into Agg, while x + agg(y) with
		// a plain field x fails with AggMixRef.
		FormulaAggStatus result = null;
		for (IExpr sub : subExprs) {
			FormulaAggStatus status = check(sub, fieldsMap, dependence, refQueue);
			result = combine(result, status, sub, refQueue);
		}
		return result;
	}

	/**
	 * 合并同一运算中各部分的聚合状态：数据行取值不能与任何聚合类状态同时出现，
	 * 聚合类状态取 Interline &gt; WithTotal &gt; Agg。
	 */
	private static FormulaAggStatus combine(FormulaAggStatus a, FormulaAggStatus b, IExpr at, List<String> refQueue)
			throws FormulaCheckException {
		// null marks a constant part, so the other side decides.
		if (a == null) {
			return b;
		}
		if (b == null || a == b) {
			return a;
		}
		if (a == FormulaAggStatus.Ref || b == FormulaAggStatus.Ref) {
			throw new MixedException(MixedException.Type.AggMixRef, currentField(refQueue), at.getCharIndexAtFormula());
		}
		// Ref is ruled out above, so only Agg(1), WithTotal(2) and Interline(3) reach here; Agg
		// with Interline gives Interline.
		return a.ordinal() > b.ordinal() ? a : b;
	}

	private static FormulaAggStatus checkRef(RefExpr ref, Map<String, ? extends IFormulaField> fieldsMap,
			Set<String> dependence, List<String> refQueue) throws FormulaCheckException {
		String name = ref.getName();
		int position = ref.getCharIndexAtFormula();
		// The lookup may use an alias; field.getName is used from here on, so a name and its alias
		// count as one field for cycles and dependencies.
		IFormulaField field = fieldsMap.get(name);
		if (field == null) {
			throw new FormulaCheckException.FieldNotFoundException(name, position);
		}
		if (field.isInvalid()) {
			throw new FormulaCheckException.InvalidReferenceException(name, position);
		}
		if (field.isPreAggregation()) {
			throw new FormulaCheckException.PreAggregationUnsupportedException(name, position);
		}
		String fieldName = field.getName();
		// Example: with refQueue [A, B], a reference to A inside B's formula is a cycle.
		if (refQueue.contains(fieldName)) {
			throw new FormulaCheckException.CycleReferenceException(fieldName, position);
		}
		// Recorded before the recursion, so plain fields are listed as dependencies too.
		dependence.add(fieldName);
		if (!field.isCalculation()) {
			return FormulaAggStatus.Ref;
		}
		if (field.getExpr() == null) {
			throw new FormulaCheckException.InvalidReferenceException(name, position);
		}
		// A fresh set, so the field stores only its own direct and indirect dependencies; they are
		// merged into the caller's set afterwards.
		Set<String> subDependence = new HashSet<String>();
		refQueue.add(fieldName);
		FormulaAggStatus status;
		try {
			status = check(field.getExpr(), fieldsMap, subDependence, refQueue);
		} finally {
			// Popped in finally so the queue is back to its caller's state even when a nested
			// check throws.
			refQueue.remove(refQueue.size() - 1);
		}
		// Cached on the field; it is null for a calculated field with no field references.
		field.setFormulaAggStatus(status);
		field.setAllDependence(subDependence);
		dependence.addAll(subDependence);
		return status;
	}

	private static String currentField(List<String> refQueue) {
		// null when checkAll was called with an empty refQueue.
		return refQueue.isEmpty() ? null : refQueue.get(refQueue.size() - 1);
	}
}
