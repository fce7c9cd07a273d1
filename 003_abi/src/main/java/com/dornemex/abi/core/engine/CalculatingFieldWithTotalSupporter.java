/*
 * Supports calculated fields that use Total. deriveAssistants registers a target and flags, for
 * each direction, which subtotal levels its Total calls need, and the engine reads these flags.
 * Once subtotals exist, calculateAfterSubtotal evaluates a cell while holding the main and
 * subtotal cuboids, and getOtherValue answers each Total by finding the cuboid and line in which
 * the requested trailing dimensions are replaced by ALL.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractOpExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.AbstractEngine.ISubtotalDependance;
import com.dornemex.abi.core.engine.func.Total;
import com.dornemex.abi.core.exception.FormulaExecutingException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaField;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 含合计值的计算字段（如占比 SUM([a]) / Total(SUM([a]), 1, 0)）的支撑器：
 * 字段以AGG方式聚合，在小计完成后逐单元格计算；Total取当前单元格沿行、列方向
 * 各向上汇总若干层后所在小计Cuboid的值，所需的小计层由本支撑器向引擎申请。
 */
public class CalculatingFieldWithTotalSupporter extends AbstractCalculatingFieldSupporter {

	private Meta _meta;
	private ISubtotalDependance _subtotalDependance;
	private boolean[] _verticalRequest;
	private boolean[] _horizontalRequest;

	private boolean[] _currentCuboidTag;
	private Cuboid _mainCuboid;
	private Map<SubCuboidKey, Cuboid> _subCuboids;

	public static boolean isMyTarget(MetaField mf) {
		return isValidTarget(mf, MetaField.FormulaAggStatus.WithTotal);
	}

	public void setContext(II18nContext i18nCtx, Meta meta, List<AnalyticalField> measureFields,
			ISubtotalDependance sd) {
		setContext(i18nCtx, meta, measureFields);
		_meta = meta;
		_subtotalDependance = sd;
		// Each array has one slot per count of summarised trailing dimensions, from 0 up to all of
		// them; two row dimensions give three slots.
		_verticalRequest = new boolean[sd.getRowDimensionFields().size() + 1];
		_horizontalRequest = new boolean[sd.getColumnDimensionFields().size() + 1];
	}

	/**
	 * 为字段公式中的聚合函数派生辅助度量，并登记Total所需的小计层
	 */
	public void deriveAssistants(AnalyticalField field, int idx) {
		addTarget(field, idx);
		collectRequests(field.getMetaField().getExpr(), new HashSet<String>());
	}

	private void collectRequests(IExpr expr, Set<String> visitedRefs) {
		if (expr instanceof Total) {
			Total total = (Total) expr;
			try {
				request(_verticalRequest, total.getVerticalLevel());
				request(_horizontalRequest, total.getHorizontalLevel());
			} catch (ExecuteException ex) {
				// 层数不是常数：执行时报错，不申请小计
			}
		}
		if (expr instanceof RefExpr) {
			// Any valid calculated field reached by reference is followed, not only relative
			// aggregations, and a new search map is built for each reference.
			MetaField mf = _meta.createSearchingMap().get(((RefExpr) expr).getName());
			if (mf != null && mf.isValidCalculation() && visitedRefs.add(mf.getFullName())) {
				collectRequests(mf.getExpr(), visitedRefs);
			}
		} else if (expr instanceof AbstractOpExpr && ((AbstractOpExpr) expr).getSubExprs() != null) {
			for (IExpr sub : ((AbstractOpExpr) expr).getSubExprs()) {
				collectRequests(sub, visitedRefs);
			}
		}
	}

	/**
	 * 请求数组的下标为汇总掉的末尾维度数；从任何一层再向上汇总level层都可能用到，故申请level及以上各层
	 */
	private static void request(boolean[] request, int level) {
		if (level <= 0) {
			return;
		}
		// Example with three slots: level 1 marks slots 1 and 2; level 5 is capped at the last
		// slot and marks only slot 2.
		for (int i = Math.min(level, request.length - 1); i < request.length; i++) {
			request[i] = true;
		}
	}

	public boolean[] getVerticalCalculatingRequest() {
		return _verticalRequest;
	}

	public boolean[] getHorizontalCalculatingRequest() {
		return _horizontalRequest;
	}

	public Integer[] getTargetMeasureFieldsIndex() {
		return getTargetIndexes();
	}

	/**
	 * @param currentCuboidTag 当前Cuboid的维度使用标志，主Cuboid为null
	 */
	public Object calculateAfterSubtotal(int idx, CompositeKey key, Cuboid currentCuboid,
			boolean[] currentCuboidTag, Cuboid mainCuboid, Map<SubCuboidKey, Cuboid> subCuboids)
			throws FormulaExecutingException {
		// These fields hold per-call state for getOtherValue and are cleared in finally, so calls
		// on one supporter must not overlap.
		_currentCuboidTag = currentCuboidTag;
		_mainCuboid = mainCuboid;
		_subCuboids = subCuboids;
		try {
			return executeOnCell(idx, key, currentCuboid);
		} catch (ExecuteException ex) {
			throw new FormulaExecutingException(ex);
		} finally {
			_currentCuboidTag = null;
			_mainCuboid = null;
			_subCuboids = null;
		}
	}

	@Override
	protected Object getOtherValue(IExpr expr, CellContext ctx) throws ExecuteException {
		if (!(expr instanceof Total)) {
			return super.getOtherValue(expr, ctx);
		}
		Total total = (Total) expr;
		int rowCount = _subtotalDependance.getRowDimensionFields().size();
		int colCount = _subtotalDependance.getColumnDimensionFields().size();
		// A level larger than the kept dimensions clamps to zero, which summarises every dimension
		// in that direction.
		int keptRows = Math.max(0, countKept(0, rowCount) - total.getVerticalLevel());
		int keptCols = Math.max(0, countKept(rowCount, colCount) - total.getHorizontalLevel());

		// Example: two row dimensions and one column dimension on the main cuboid, with vertical
		// level 1 and horizontal level 0, give keptRows 1, keptCols 1 and the tag [true, false,
		// true], so the subtotal cuboid for that tag is used.
		boolean[] tag = new boolean[rowCount + colCount];
		boolean isMain = true;
		for (int i = 0; i < tag.length; i++) {
			tag[i] = i < rowCount ? i < keptRows : i - rowCount < keptCols;
			isMain &= tag[i];
		}
		// An all-true tag means nothing is summarised, so the main cuboid is used; a subtotal
		// cuboid that was not built yields null.
		Cuboid cuboid = isMain ? _mainCuboid : _subCuboids.get(SubCuboidKey.createSearchingKey(tag));
		if (cuboid == null) {
			return null;
		}

		CompositeKey line = ctx.getCurrentLine();
		CompositeKey totalLine = new CompositeKey();
		for (int i = 0; i < line.getMemberCount(); i++) {
			// Members past the row and column dimensions are kept as they are; summarised
			// positions become ALL.
			boolean kept = i >= tag.length || tag[i];
			totalLine.addMember(kept ? line.getMember(i) : SubCuboidCalculater.ALL);
		}
		if (cuboid.getNullableCellAggregators(totalLine) == null) {
			return null;
		}
		// The aggregation runs in a new context on the total cell, keeping the measure index of
		// the cell being calculated.
		return total.getAggregationExpr().execute(new CellContext(cuboid, totalLine, ctx.getCurrentMeasureIndex()));
	}

	/**
	 * 当前Cuboid在[from, from+count)这段维度上保留的前导维度数
	 */
	private int countKept(int from, int count) {
		int kept = 0;
		// Counts leading true flags only, so the first false stops the count; a null tag (the main
		// cuboid) and positions past the tag count as kept. Example: tag [true, false, true] with
		// from 0 and count 2 gives 1.
		while (kept < count && (_currentCuboidTag == null || from + kept >= _currentCuboidTag.length
				|| _currentCuboidTag[from + kept])) {
			kept++;
		}
		return kept;
	}
}
