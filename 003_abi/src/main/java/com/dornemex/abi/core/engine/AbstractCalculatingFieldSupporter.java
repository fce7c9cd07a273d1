/*
 * Shared base for supporters that evaluate a calculated measure on each aggregated cell.
 * setContext must run first; addTarget then registers each target and appends one assistant
 * measure per aggregation function to the caller's measure list, storing that position in the
 * function. pretreatInterlineFunctions prepares each interline function object once, and
 * executeOnCell later runs a target's formula through a CellContext that reads assistant values
 * from the cuboid. Subclasses supply values for any other expression through getOtherValue.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.common.grammar.AbstractExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractOpExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.func.AbstractAggregationFunction;
import com.dornemex.abi.core.engine.func.AbstractInterlineFunction;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaField;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 聚合之后才能取值的计算字段（聚合、跨行、含合计）的共用部分：
 * 公式中的每个聚合函数派生一个辅助度量，随普通度量一起聚合；聚合之后，
 * 公式在某个Cuboid单元格上求值，聚合函数取辅助度量的聚合值，跨行函数在同一Cuboid的其他行上求值，
 * 引用的其他聚合类计算字段按其公式递归求值。
 */
abstract class AbstractCalculatingFieldSupporter {

	/**
	 * Static and never reset, so generated assistant names stay distinct across all supporters in
	 * the same JVM.
	 */
	private static int _assistantSeq;

	private II18nContext _i18nContext;
	private Map<String, MetaField> _metaFields;
	protected List<AnalyticalField> _measureFields;
	/**
	 * Target fields keyed by measure index, in registration order; a repeated index replaces the
	 * earlier field.
	 */
	private Map<Integer, AnalyticalField> _targets = new LinkedHashMap<Integer, AnalyticalField>();
	/**
	 * Identity-based, so each interline function object is pretreated at most once, even when the
	 * same formula is reached through several targets or references.
	 */
	private Set<AbstractInterlineFunction> _pretreated = Collections
			.newSetFromMap(new IdentityHashMap<AbstractInterlineFunction, Boolean>());

	/**
	 * A target must be a valid calculation whose aggregation status is one of the given statuses;
	 * with no statuses passed, nothing matches.
	 */
	protected static boolean isValidTarget(MetaField mf, MetaField.FormulaAggStatus... statuses) {
		if (mf == null || !mf.isValidCalculation()) {
			return false;
		}
		for (MetaField.FormulaAggStatus status : statuses) {
			if (mf.getFormulaAggStatus() == status) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The measure list is kept by reference, so the assistants that addTarget appends land in the
	 * caller's list.
	 */
	protected void setContext(II18nContext i18nCtx, Meta meta, List<AnalyticalField> measureFields) {
		_i18nContext = i18nCtx;
		_metaFields = meta.createSearchingMap();
		_measureFields = measureFields;
	}

	/**
	 * 登记目标度量，并为其公式（含引用到的聚合类计算字段）中的聚合函数派生辅助度量
	 */
	protected void addTarget(AnalyticalField field, int idx) {
		_targets.put(idx, field);
		// visitedRefs is fresh for each target, so a field referenced by two targets is walked
		// once per target. Example: with three measures and the formula SUM([a])/SUM([b]), two
		// assistants are appended at indexes 3 and 4.
		deriveAssistants(field.getMetaField().getExpr(), new HashSet<String>());
	}

	protected final Integer[] getTargetIndexes() {
		return _targets.keySet().toArray(new Integer[0]);
	}

	protected final AnalyticalField getTarget(int idx) {
		return _targets.get(idx);
	}

	protected final void pretreatInterlineFunctions(List<AnalyticalField> dimensionFields) {
		for (AnalyticalField field : _targets.values()) {
			pretreatInterlineFunctions(field.getMetaField().getExpr(), dimensionFields, new HashSet<String>());
		}
	}

	private void pretreatInterlineFunctions(IExpr expr, List<AnalyticalField> dimensionFields, Set<String> visitedRefs) {
		if (expr instanceof AbstractInterlineFunction && _pretreated.add((AbstractInterlineFunction) expr)) {
			((AbstractInterlineFunction) expr).pretreat(dimensionFields);
		}
		// Only references to relative-aggregation calculated fields are followed, each at most
		// once per walk, which also stops cycles between fields.
		if (expr instanceof RefExpr) {
			MetaField mf = searchRelativeAggregation(((RefExpr) expr).getName());
			if (mf != null && visitedRefs.add(mf.getFullName())) {
				pretreatInterlineFunctions(mf.getExpr(), dimensionFields, visitedRefs);
			}
		} else if (expr instanceof AbstractOpExpr && ((AbstractOpExpr) expr).getSubExprs() != null) {
			for (IExpr sub : ((AbstractOpExpr) expr).getSubExprs()) {
				pretreatInterlineFunctions(sub, dimensionFields, visitedRefs);
			}
		}
	}

	private void deriveAssistants(IExpr expr, Set<String> visitedRefs) {
		if (expr == null) {
			return;
		}
		// The whole argument of the aggregation becomes the assistant measure, so the walk does
		// not descend into it.
		if (expr instanceof AbstractAggregationFunction) {
			AbstractAggregationFunction func = (AbstractAggregationFunction) expr;
			_measureFields.add(createAssistant(func.getSubExpr(), func.getAggregation()));
			// The stored index is the assistant's position in the measure list, which CellContext
			// uses to pick its aggregator.
			func.setRuntimeReplacedMeasureIndex(_measureFields.size() - 1);
			return;
		}
		if (expr instanceof RefExpr) {
			MetaField mf = searchRelativeAggregation(((RefExpr) expr).getName());
			if (mf != null && visitedRefs.add(mf.getFullName())) {
				deriveAssistants(mf.getExpr(), visitedRefs);
			}
			return;
		}
		if (expr instanceof AbstractOpExpr) {
			IExpr[] subs = ((AbstractOpExpr) expr).getSubExprs();
			if (subs != null) {
				for (IExpr sub : subs) {
					deriveAssistants(sub, visitedRefs);
				}
			}
		}
	}

	/**
	 * Returns null for unknown names, invalid calculations and fields whose status is not a
	 * relative aggregation.
	 */
	private MetaField searchRelativeAggregation(String name) {
		MetaField mf = _metaFields.get(name);
		if (mf != null && mf.isValidCalculation()
				&& MetaField.FormulaAggStatus.isRelativeAggregation(mf.getFormulaAggStatus())) {
			return mf;
		}
		return null;
	}

	private AnalyticalField createAssistant(IExpr subExpr, Aggregation aggregation) {
		MetaField mf = null;
		// A bare reference to an ordinary field, or to a calculated field that is not a relative
		// aggregation, reuses that field's meta so no synthetic field is made.
		if (subExpr instanceof RefExpr) {
			MetaField ref = _metaFields.get(((RefExpr) subExpr).getName());
			if (ref != null && !MetaField.FormulaAggStatus.isRelativeAggregation(ref.getFormulaAggStatus())) {
				mf = ref;
			}
		}
		if (mf == null) {
			mf = new MetaField();
			// Any other argument, such as a compound expression, gets a synthetic numeric field
			// named from a fixed prefix and the next value of the shared counter.
			mf.setPureName("qing_sys_assistant_" + nextAssistantSeq());
			mf.setPureDisplayName(mf.getPureName());
			mf.setDataType(DataType.NUMBER);
			mf.setFormula(subExpr.encode());
			mf.setExpr(subExpr);
			mf.setFormulaAggStatus(MetaField.FormulaAggStatus.Ref);
			mf.setAllDependence(collectDependence(subExpr, new HashSet<String>()));
		}
		AnalyticalField assistant = new AnalyticalField();
		assistant.setName(mf.getFullName());
		assistant.setRole(AnalyticalField.ROLE_MEASURE);
		assistant.bindMetaField(mf);
		assistant.setAggregation(aggregation);
		return assistant;
	}

	/**
	 * Synchronized so that concurrent callers never receive the same number.
	 */
	private static synchronized int nextAssistantSeq() {
		return ++_assistantSeq;
	}

	/**
	 * Gathers every referenced name plus the dependences already recorded on those fields' metas;
	 * a name already in the result is not expanded again.
	 */
	private Set<String> collectDependence(IExpr expr, Set<String> result) {
		if (expr instanceof RefExpr) {
			String name = ((RefExpr) expr).getName();
			if (result.add(name)) {
				MetaField mf = _metaFields.get(name);
				if (mf != null && mf.getAllDependence() != null) {
					result.addAll(mf.getAllDependence());
				}
			}
		} else if (expr instanceof AbstractOpExpr && ((AbstractOpExpr) expr).getSubExprs() != null) {
			for (IExpr sub : ((AbstractOpExpr) expr).getSubExprs()) {
				collectDependence(sub, result);
			}
		}
		return result;
	}

	/**
	 * 在指定Cuboid的单元格上执行目标字段的公式
	 */
	protected Object executeOnCell(int idx, CompositeKey key, Cuboid cuboid) throws ExecuteException {
		// idx must have been registered with addTarget; the context starts with both its fixed and
		// its current line at key.
		CellContext ctx = new CellContext(cuboid, key, idx);
		return getTarget(idx).getMetaField().getExpr().execute(ctx);
	}

	/**
	 * 执行上下文中取不到的表达式（例如合计函数）由子类给出值
	 */
	protected Object getOtherValue(IExpr expr, CellContext ctx) throws ExecuteException {
		// The base handles no other expressions, so any that reach here fail with ILLEGAL_ARGUMENT
		// unless a subclass overrides this.
		throw new ExecuteException(ExecuteException.ILLEGAL_ARGUMENT, expr);
	}

	/**
	 * 指向某个Cuboid单元格的公式执行上下文
	 */
	protected class CellContext extends AbstractExecuteContext implements AbstractInterlineFunction.IInterlineEnv {
		/**
		 * The fixed line is where evaluation started; the current line moves when an interline
		 * function calls previousLine, and aggregation functions read from it.
		 */
		private final Cuboid _cuboid;
		private final CompositeKey _thisLine;
		private final int _measureIndex;
		private CompositeKey _currentLine;

		CellContext(Cuboid cuboid, CompositeKey thisLine, int measureIndex) {
			_cuboid = cuboid;
			_thisLine = thisLine;
			_currentLine = thisLine;
			_measureIndex = measureIndex;
			setI18nContext(_i18nContext);
		}

		CompositeKey getCurrentLine() {
			return _currentLine;
		}

		@Override
		public Object getValue(IExpr expr) throws ExecuteException {
			if (expr instanceof AbstractAggregationFunction) {
				// A cell missing from the cuboid yields null rather than an error.
				Aggregator[] aggregators = _cuboid.getNullableCellAggregators(_currentLine);
				if (aggregators == null) {
					return null;
				}
				return aggregators[((AbstractAggregationFunction) expr).getRuntimeReplacedMeasureIndex()].getValue();
			} else if (expr instanceof AbstractInterlineFunction) {
				AbstractInterlineFunction func = (AbstractInterlineFunction) expr;
				// Pretreats on first use when pretreatInterlineFunctions was not called, using
				// this cuboid's dimensions.
				if (_pretreated.add(func)) {
					func.pretreat(_cuboid.getDimensionFields());
				}
				// The function gets a fresh context at the current line, so moving its line leaves
				// this context where it is.
				return func.interlineExecute(new CellContext(_cuboid, _currentLine, _measureIndex));
			} else if (expr instanceof RefExpr) {
				MetaField mf = searchRelativeAggregation(((RefExpr) expr).getName());
				// A reference that is not a relative-aggregation field evaluates to null here
				// rather than going to getOtherValue; a relative one runs in this same context, at
				// the current line.
				return mf == null ? null : mf.getExpr().execute(this);
			}
			return getOtherValue(expr, this);
		}

		@Override
		public CellContext createThisLineContext() {
			return new CellContext(_cuboid, _currentLine, _measureIndex);
		}

		@Override
		public void previousLine(CompositeKey dimKey) {
			_currentLine = dimKey;
		}

		@Override
		public int getCurrentMeasureIndex() {
			return _measureIndex;
		}

		@Override
		public CompositeKey getThisLineDimension() {
			return _thisLine;
		}

		@Override
		public Cuboid getCuboid() {
			return _cuboid;
		}
	}
}
