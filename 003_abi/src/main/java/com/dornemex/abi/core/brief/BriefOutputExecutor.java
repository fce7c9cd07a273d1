/*
 * Selects rows from the engine's cuboid and turns them into a brief output. Rows are visited in
 * CuboidRows.sortedKeys order. Each row must pass the condition picker at each position, first for
 * every dimension member and then for every measure value. Passing rows become text cells, each
 * kept with its first measure for ranking. Preview builds a matrix with a header, and display runs
 * the post script or a plain join. setEngineOutput and setDefinition must be called before
 * pickCube.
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
import com.dornemex.abi.core.exception.BriefOutputException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.brief.BriefOutputDefinition;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 按简要输出定义从引擎结果中取数：维度、度量的取数器逐行筛选，选出的行组成预览矩阵，
 * 后处理脚本（缺省为逐行列出）生成展示文字。
 */
public class BriefOutputExecutor extends AbstractExecutor {

	private IEngineOutput _engineOutput;
	private BriefOutputDefinition _definition;
	private boolean _display;
	private boolean _preview;

	public void setEngineOutput(IEngineOutput engineOutput) {
		_engineOutput = engineOutput;
	}

	public void setDefinition(BriefOutputDefinition definition) {
		_definition = definition;
	}

	/**
	 * @param display 是否生成展示文字
	 * @param preview 是否生成预览矩阵
	 */
	public void setUsageContext(boolean display, boolean preview) {
		_display = display;
		_preview = preview;
	}

	/**
	 * Formula failures come back as a BriefOutput carrying the error code and message, not as an
	 * exception.
	 */
	public BriefOutput pickCube() {
		try {
			return pickCubeImpl();
		} catch (BriefOutputException ex) {
			return new BriefOutput(ex.getErrorCode(), ex.getMessage());
		}
	}

	private BriefOutput pickCubeImpl() throws BriefOutputException {
		Cuboid cuboid = _engineOutput.getCuboid();
		List<AnalyticalField> dimensionFields = cuboid.getDimensionFields();
		List<AnalyticalField> measureFields = cuboid.getMeasureFields();
		// A null field list counts as no fields, so its loops below are skipped.
		int dimCount = dimensionFields == null ? 0 : dimensionFields.size();
		int meaCount = measureFields == null ? 0 : measureFields.size();

		// One context serves every test; isPicked overwrites its value just before each expression
		// runs.
		ValueContext valueCtx = new ValueContext();
		valueCtx.setI18nContext(getI18nContext());

		List<PickedRow> picked = new ArrayList<PickedRow>();
		for (CompositeKey key : CuboidRows.sortedKeys(cuboid)) {
			// When a key has no aggregators, every measure is taken as null instead of the row
			// being skipped.
			Aggregator[] aggregators = cuboid.getNullableCellAggregators(key);
			boolean accepted = true;
			// The loop stops at the first rejecting dimension, and the measure loop never starts
			// once accepted is false.
			for (int i = 0; i < dimCount && accepted; i++) {
				accepted = isPicked(_definition.getDimensionPickers(), i, key.getMember(i), valueCtx);
			}
			// Measures are read before the measure pickers run because those pickers test these
			// values and the cells reuse them.
			Object[] measures = new Object[meaCount];
			for (int i = 0; i < meaCount; i++) {
				measures[i] = aggregators == null ? null : aggregators[i].getValue();
			}
			for (int i = 0; i < meaCount && accepted; i++) {
				accepted = isPicked(_definition.getMeasurePickers(), i, measures[i], valueCtx);
			}
			if (!accepted) {
				continue;
			}
			List<String> cells = new ArrayList<String>(dimCount + meaCount);
			for (int i = 0; i < dimCount; i++) {
				cells.add(formatDimension(key.getMember(i), dimensionFields.get(i)));
			}
			for (int i = 0; i < meaCount; i++) {
				cells.add(formatMeasure(measures[i], measureFields.get(i)));
			}
			// The first measure, or null when there is none, is what getRankedRowTexts sorts by.
			picked.add(new PickedRow(cells, dimCount, meaCount > 0 ? measures[0] : null));
		}

		BriefOutput briefOutput = new BriefOutput();
		if (_preview) {
			// Row 0 is the header of display names, so the matrix has one more row than there are
			// picked rows.
			List<List<String>> matrix = new ArrayList<List<String>>(picked.size() + 1);
			List<String> header = new ArrayList<String>(dimCount + meaCount);
			for (int i = 0; i < dimCount; i++) {
				header.add(dimensionFields.get(i).getDisplayName());
			}
			for (int i = 0; i < meaCount; i++) {
				header.add(measureFields.get(i).getDisplayName());
			}
			matrix.add(header);
			for (PickedRow row : picked) {
				matrix.add(row.cells);
			}
			briefOutput.setPreviewMatrix(matrix);
		}
		if (_display) {
			RowsContext rowsCtx = new RowsContext(picked);
			rowsCtx.setI18nContext(getI18nContext());
			IExpr postScriptExpr = _definition.getPostScriptExpr();
			String text;
			if (postScriptExpr == null) {
				text = String.join(BriefOutputFunctions.DEFAULT_SEPARATOR, rowsCtx.getRowTexts());
			} else {
				try {
					Object value = postScriptExpr.execute(rowsCtx);
					// BigDecimal results use toPlainString so that no exponent shows, and null
					// gives an empty string.
					text = value == null ? "" : (value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString());
				} catch (ExecuteException ex) {
					throw createExecuteException(
							getMLS("briefOutputPostScript", "后处理脚本"), ex);
				}
			}
			briefOutput.setDisplayText(text);
		}
		return briefOutput;
	}

	/**
	 * A value is accepted when there is no picker at its position, the picker is not a condition,
	 * or it has no expression. Otherwise only Boolean.TRUE accepts, so a null or non-boolean
	 * result rejects the row.
	 */
	private boolean isPicked(List<BriefOutputDefinition.AbstractPicker> pickers, int index, Object value,
			ValueContext valueCtx) throws BriefOutputException {
		if (pickers == null || index >= pickers.size()) {
			return true;
		}
		BriefOutputDefinition.AbstractPicker picker = pickers.get(index);
		if (picker == null || picker.getType() != BriefOutputDefinition.PickerType.CONDITION) {
			return true;
		}
		IExpr expr = ((BriefOutputDefinition.ConditionPicker) picker).getConditionExpr();
		if (expr == null) {
			return true;
		}
		valueCtx.value = value;
		try {
			Object result = expr.execute(valueCtx);
			return Boolean.TRUE.equals(result);
		} catch (ExecuteException ex) {
			throw createExecuteException(getMLS("briefOutputCondition", "筛选条件"), ex);
		}
	}

	private BriefOutputException createExecuteException(String which, ExecuteException ex) {
		IExpr expr = ex.getExpr();
		// When the exception names the failing expression, it is encoded back to text so that the
		// message shows it.
		String what = expr == null ? "" : expr.encode();
		String message = _definition.getName() + " | " + which + " | "
				+ getMLS("briefOutputFormulaExecute", "执行出错") + " | " + what;
		return BriefOutputException.createFormulaExecuteException(message);
	}

	/**
	 * One accepted row: its formatted cells, how many of them are dimensions, and the value used
	 * for ranking.
	 */
	private static class PickedRow {
		private final List<String> cells;
		private final int dimCount;
		private final Object rankValue;

		PickedRow(List<String> cells, int dimCount, Object rankValue) {
			this.cells = cells;
			this.dimCount = dimCount;
			this.rankValue = rankValue;
		}

		/**
		 * 维度以空格相连，度量以逗号相连，两者以冒号分隔，如“华东 2024: 1,234.00”
		 */
		String toText() {
			// With dimCount 1 and the cells "East", "12", "3", this builds "East: 12, 3"; with no
			// dimensions every gap is ", ", and with no measures no colon appears.
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < cells.size(); i++) {
				if (i > 0) {
					sb.append(i == dimCount ? ": " : (i < dimCount ? " " : ", "));
				}
				sb.append(cells.get(i));
			}
			return sb.toString();
		}
	}

	/**
	 * 条件脚本中的 VALUE 取当前判断的值
	 */
	private static class ValueContext extends AbstractExecuteContext {
		private Object value;

		@Override
		public Object getValue(IExpr expr) throws ExecuteException {
			// Only the variable VALUE, in any case, resolves; any other reference fails with
			// REF_NOT_FOUND and ends the pick with a formula error.
			if (expr instanceof VariantExpr && "VALUE".equalsIgnoreCase(((VariantExpr) expr).getName())) {
				return value;
			}
			throw new ExecuteException(ExecuteException.REF_NOT_FOUND, expr);
		}
	}

	/**
	 * Context for the post script: it exposes the picked rows as texts through
	 * BriefOutputFunctions but resolves no variables.
	 */
	private static class RowsContext extends AbstractExecuteContext implements BriefOutputFunctions.IPickedRowsContext {
		private final List<PickedRow> rows;
		private List<String> texts;
		private List<String> ranked;

		RowsContext(List<PickedRow> rows) {
			this.rows = rows;
		}

		@Override
		public Object getValue(IExpr expr) throws ExecuteException {
			throw new ExecuteException(ExecuteException.REF_NOT_FOUND, expr);
		}

		@Override
		public List<String> getRowTexts() {
			// Built once and reused by later calls during the same script run.
			if (texts == null) {
				texts = new ArrayList<String>(rows.size());
				for (PickedRow row : rows) {
					texts.add(row.toText());
				}
			}
			return texts;
		}

		@Override
		public List<String> getRankedRowTexts() {
			if (ranked == null) {
				List<PickedRow> sorted = new ArrayList<PickedRow>(rows);
				// 从大到小，空值在后；同值保持维度顺序
				sorted.sort((r1, r2) -> -compareRankValue(r1.rankValue, r2.rankValue));
				ranked = new ArrayList<String>(sorted.size());
				for (PickedRow row : sorted) {
					ranked.add(row.toText());
				}
			}
			return ranked;
		}

		/**
		 * Null sorts below any value and two nulls are equal; non-null values are compared by
		 * CuboidRows.compareMember.
		 */
		private static int compareRankValue(Object v1, Object v2) {
			if (v1 == v2) {
				return 0;
			}
			if (v1 == null) {
				return -1;
			}
			if (v2 == null) {
				return 1;
			}
			return CuboidRows.compareMember(v1, v2);
		}
	}
}
