/*
 * Runs a warning rule over an engine result; the engine output, definition and preview flag must
 * be set before pickCube is called. Rows are walked in the sorted order from CuboidRows. Each
 * measure value of a row is placed in one shared Context as VALUE and tested against the custom
 * condition expressions until one returns TRUE. The same Context then carries the hit count into
 * the post script, whose RowsCount() reads it. A failure in either script becomes a
 * WarningRuleException, which pickCube reports as an error result.
 */
package com.dornemex.abi.core.brief;

import com.dornemex.abi.common.grammar.AbstractExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;
import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.IEngineOutput;
import com.dornemex.abi.core.exception.WarningRuleException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.brief.WarningRuleDefinition;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 按预警规则检查引擎结果：某行有一个度量值满足任一条件项即命中。
 * 后处理脚本（可用 RowsCount()）的结果作为展示文字；预览时列出命中的行。
 */
public class WarningRuleExecutor extends AbstractExecutor {

	private IEngineOutput _engineOutput;
	private WarningRuleDefinition _definition;
	private boolean _preview;

	public void setEngineOutput(IEngineOutput engineOutput) {
		_engineOutput = engineOutput;
	}

	public void setDefinition(WarningRuleDefinition definition) {
		_definition = definition;
	}

	public void setUsageContext(boolean preview) {
		_preview = preview;
	}

	/**
	 * Never lets a WarningRuleException escape; it becomes a WarningRule whose isError() is true
	 * and whose other fields keep their defaults.
	 */
	public WarningRule pickCube() {
		try {
			return pickCubeImpl();
		} catch (WarningRuleException ex) {
			return new WarningRule(ex.getErrorCode(), ex.getMessage());
		}
	}

	private WarningRule pickCubeImpl() throws WarningRuleException {
		Cuboid cuboid = _engineOutput.getCuboid();
		List<AnalyticalField> dimensionFields = cuboid.getDimensionFields();
		List<AnalyticalField> measureFields = cuboid.getMeasureFields();
		// A cuboid without dimension or measure lists is treated as having none, and with no
		// measures no row can hit.
		int dimCount = dimensionFields == null ? 0 : dimensionFields.size();
		int meaCount = measureFields == null ? 0 : measureFields.size();

		List<IExpr> conditions = new ArrayList<IExpr>();
		for (WarningRuleDefinition.ConditionItem item : _definition.getConditionItems()) {
			WarningRuleDefinition.AbstractCondition condition = item.getCondition();
			// Only custom conditions that have an expression take part. A rule with none leaves
			// every row unhit and the count at zero.
			if (condition instanceof WarningRuleDefinition.CustomCondition) {
				IExpr expr = ((WarningRuleDefinition.CustomCondition) condition).getConditionExpr();
				if (expr != null) {
					conditions.add(expr);
				}
			}
		}

		Context ctx = new Context();
		ctx.setI18nContext(getI18nContext());
		List<List<String>> hitRows = new ArrayList<List<String>>();
		for (CompositeKey key : CuboidRows.sortedKeys(cuboid)) {
			Aggregator[] aggregators = cuboid.getNullableCellAggregators(key);
			if (aggregators == null) {
				continue;
			}
			boolean hit = false;
			// Both loops stop at the first TRUE, and a null, FALSE or non-Boolean result counts as
			// no hit. E.g. with measures 5 and 12 and one condition VALUE > 10, the first measure
			// misses and the second hits.
			for (int i = 0; i < meaCount && !hit; i++) {
				ctx.value = aggregators[i].getValue();
				for (int j = 0; j < conditions.size() && !hit; j++) {
					try {
						hit = Boolean.TRUE.equals(conditions.get(j).execute(ctx));
					} catch (ExecuteException ex) {
						// The message names the failing condition by its 1-based position in the
						// collected list, and the exception ends the whole run.
						throw createExecuteException("which=row" + (j + 1), ex);
					}
				}
			}
			if (!hit) {
				continue;
			}
			ctx.hitRowsCount++;
			// Cells are formatted only in preview, dimensions first and then measures.
			if (_preview) {
				List<String> cells = new ArrayList<String>(dimCount + meaCount);
				for (int i = 0; i < dimCount; i++) {
					cells.add(formatDimension(key.getMember(i), dimensionFields.get(i)));
				}
				for (int i = 0; i < meaCount; i++) {
					cells.add(formatMeasure(aggregators[i].getValue(), measureFields.get(i)));
				}
				hitRows.add(cells);
			}
		}

		WarningRule warningRule = new WarningRule();
		warningRule.setHitRowsCount(ctx.hitRowsCount);
		IExpr postScriptExpr = _definition.getPostScriptExpr();
		if (postScriptExpr != null) {
			try {
				// The post script runs after the loop with the same Context, so RowsCount() sees
				// the final count. A BigDecimal result uses toPlainString, so 1E+1 shows as 10.
				Object value = postScriptExpr.execute(ctx);
				warningRule.setDisplayText(value == null ? null
						: (value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString()));
			} catch (ExecuteException ex) {
				throw createExecuteException(getMLS("briefOutputPostScript", "后处理脚本"), ex);
			}
		}
		if (_preview) {
			warningRule.setPreviewMatrix(hitRows);
		}
		return warningRule;
	}

	private WarningRuleException createExecuteException(String which, ExecuteException ex) {
		IExpr expr = ex.getExpr();
		// Joins the rule name, the failing part, the getMLS label and the encoded failing
		// expression with " | "; an exception without an expression leaves the last part empty.
		String what = expr == null ? "" : expr.encode();
		String message = _definition.getName() + " | " + which + " | "
				+ getMLS("briefOutputFormulaExecute", "执行出错") + " | " + what;
		return WarningRuleException.createFormulaExecuteException(message);
	}

	/**
	 * 条件中的 VALUE 取当前判断的度量值；后处理脚本取命中的行数
	 */
	private static class Context extends AbstractExecuteContext implements WarningRuleFunctions.IHitRowsContext {
		private Object value;
		private int hitRowsCount;

		@Override
		public Object getValue(IExpr expr) throws ExecuteException {
			// Any variable other than VALUE, matched case-insensitively, is reported as
			// REF_NOT_FOUND.
			if (expr instanceof VariantExpr && "VALUE".equalsIgnoreCase(((VariantExpr) expr).getName())) {
				return value;
			}
			throw new ExecuteException(ExecuteException.REF_NOT_FOUND, expr);
		}

		@Override
		public int getHitRowsCount() {
			return hitRowsCount;
		}
	}
}
