/*
 * Builds a single-series funnel chart model from the cuboid. makeChart starts a fresh chart and
 * series, then, if at least one measure is designed, chooses one of three paths: a zero
 * placeholder for an empty cuboid, one category per dimension member valued by the first measure,
 * or one category per measure read from the first key. Each category and node pair is filtered or
 * made absolute by checkNegative, wrapped in a SortableItem, sorted, colored and appended in
 * sorted order. The _chart and _singleSeries fields are shared state that initChartModel must
 * reset before any output method runs.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.SortableByMeasure;
import com.dornemex.abi.core.engine.sort.CommonComparator;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.flattening.common.sort.PieDimensionSortGate;
import com.dornemex.abi.core.flattening.square.sort.CategoryAxisMemberCompareContext;
import com.dornemex.abi.core.flattening.square.sort.MemberSortComparisonService;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.chart.Funnel;
import com.dornemex.abi.core.model.analysis.square.chart.property.FunnelChartProperty;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel.Category;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel.Node;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel.Series;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

class MakerForFunnel extends AbstractSquareViewMaker {

	/**
	 * Set only for the duration of the dimension-path sort and cleared afterwards, so the
	 * multi-measure path always falls back to name or value ordering.
	 */
	private AnalyticalField _funnelSortDimensionField;
	private CategoryAxisMemberCompareContext _funnelMemberCompareCtx;
	private CommonComparator _comparer;
	private MultiSeriesChartModel _chart;
	private Series _singleSeries;

	private Funnel getDesignChartModel() {
		return (Funnel) getModel().getChartModel();
	}

	private FunnelChartProperty getDesignChartProperty() {
		return (FunnelChartProperty) getModel().getChartModel().getChartProperty();
	}

	@Override
	protected int getCategoryMemberLimitedCount() {
		return 16;
	}

	@Override
	protected int getSeriesMemberLimitedCount() {
		return 1;
	}

	@Override
	protected AbstractChartModel makeChart() throws AnalysisException {
		initChartModel();

		// With no measure the chart keeps only the empty, nameless series that initChartModel
		// created.
		if (getDesignChartModel().getMeasure().getFieldCount() > 0) {
			if (getCuboid().getCellCount() == 0) {
				makeChartWhenDataEmpty();
			} else {
				if (getDesignChartModel().getDimension().getFieldCount() > 0) {
					outputByDimensionMembers();
				} else {
					outputByMultiMeasures();
				}
			}
		}

		return _chart;
	}

	@Override
	protected AbstractChartModel makeEmptyChart() {
		initChartModel();

		makeChartWhenDataEmpty();

		return _chart;
	}

	private void initChartModel() {
		_chart = new MultiSeriesChartModel();

		// Every node lands in this one series; only the dimension path renames it, using the
		// measure title.
		_singleSeries = _chart.addSeries("");
	}

	/**
	 * Adds one blank category in the default color and one zero-valued node with empty text, so
	 * the chart still has a single point.
	 */
	private void makeChartWhenDataEmpty() {
		Category category = new Category();
		category.setLabel("");
		category.setColor(getDefaultColor());
		_chart.addCategory(category);

		Node node = createNode(BigDecimal.ZERO, null);
		node.setText("");
		_singleSeries.getNodes().add(node);
	}

	private void outputByDimensionMembers() {
		AnalyticalField dimensionField = getDesignChartModel().getDimension().getField(0);
		AnalyticalField measureField = getDesignChartModel().getMeasure().getField(0);
		// A one-element array used as an out-parameter; checkNegative resets it on each call.
		boolean[] ignore = new boolean[] { false };
		List<SortableItem> items = new ArrayList<MakerForFunnel.SortableItem>(5);
		// 读取所有的数据
		CompositeKey dimKey;
		BigDecimal measure;
		Iterator<CompositeKey> it = getCuboid().createDimensionKeyIterator();
		while (it.hasNext()) {
			dimKey = it.next();

			// Only the first aggregator is read, matching measure field 0.
			measure = getCuboid().getCellAggregators(dimKey)[0].getNumberValue();

			// The node shows the raw measure, while ordering uses the checked value: with
			// negatives shown, -5 displays as -5 but sorts as 5.
			BigDecimal sortableMeasure = checkNegative(measure, ignore);
			if (ignore[0]) {
				continue;
			}

			Object member = dimKey.getMember(0);
			Category category = createCategory(member, dimensionField);
			// Orders by the raw member rather than the formatted label.
			category.setOrderingValue(member);

			Node node = createNodeNotNull(measure, measureField);
			node.setOrderingValue(sortableMeasure);

			items.add(new SortableItem(category, node));
		}

		// The compare context must exist before sorting because compareTo reads it, and clearing
		// it afterwards keeps it from leaking into later sorts.
		prepareFunnelDimensionIfSorting(dimensionField);
		sortAndOutput(items, dimensionField);
		_funnelMemberCompareCtx = null;
		_funnelSortDimensionField = null;

		_chart.setCategoryTitle(dimensionField.getTitle(getI18nContext()));
		_singleSeries.setName(getMeasureTitle(measureField));
	}

	private void outputByMultiMeasures() {
		boolean[] ignore = new boolean[] { false };
		List<SortableItem> items = new ArrayList<MakerForFunnel.SortableItem>(5);
		// 读取所有的数据
		Iterator<CompositeKey> it = getCuboid().createDimensionKeyIterator();
		// makeChart calls this only when the cell count is non-zero, and only the first key's
		// aggregators are used, indexed by measure position.
		CompositeKey dimKey = it.next();
		Aggregator[] aggs = getCuboid().getCellAggregators(dimKey);
		BigDecimal measure;
		int c = getDesignChartModel().getMeasure().getFieldCount();
		for (int i = 0; i < c; i++) {
			Aggregator agg = aggs[i];

			measure = agg.getNumberValue();

			BigDecimal sortableMeasure = checkNegative(measure, ignore);
			if (ignore[0]) {
				continue;
			}

			AnalyticalField measureField = getDesignChartModel().getMeasure().getField(i);
			Category category = new Category();
			category.setLabel(getMeasureTitle(measureField));
			// The measure index serves as the name key, so name sorting keeps design order (0, 1,
			// 2…).
			category.setOrderingValue(i);

			Node node = createNodeNotNull(measure, measureField);
			node.setOrderingValue(sortableMeasure);

			items.add(new SortableItem(category, node));
		}

		// No color field and no dimension sort context apply to measure categories.
		sortAndOutput(items, null);
	}

	private void sortAndOutput(List<SortableItem> items, AnalyticalField colorField) {
		// Reached when every value was hidden, for example when all measures are negative and
		// hide-negative is on.
		if (items.isEmpty()) {
			makeChartWhenDataEmpty();
		} else {
			SortableItem[] itemArray = items.toArray(new SortableItem[0]);
			// Arrays.sort on objects is stable, so items that compare equal keep the order they
			// were read in.
			Arrays.sort(itemArray);
			String color;

			for (int i = 0; i < itemArray.length; i++) {
				SortableItem item = itemArray[i];
				Category category = item.getCategory();
				// Colors are assigned after sorting, and each category is added together with its
				// node, so category i and node i stay aligned.
				color = makeDiscreteColorValue(category, category.getLabel(), colorField, false);
				category.setColor(color);
				_chart.addCategory(category);
				_singleSeries.getNodes().add(item.getNode());
			}
		}
	}

	// 值为负数时，若指定隐藏负值则将ignore[0]置为true，否则返回绝对值；值不为负数则原样返回
	private BigDecimal checkNegative(BigDecimal measure, boolean[] ignore) {
		// The reset keeps an earlier ignored value from carrying over; a null measure passes
		// through unchanged.
		ignore[0] = false;
		if (measure != null && measure.compareTo(BigDecimal.ZERO) < 0) {
			if (getDesignChartProperty().isHideNegative()) {
				ignore[0] = true;
			} else {
				measure = measure.abs();
			}
		}
		return measure;
	}

	private Category createCategory(Object member, AnalyticalField dimensionField) {
		String text = formatValue(member, dimensionField);
		// The encoded value combines the raw member with its formatted text.
		String value = encodeCategoryValue(member, text);
		Category category = new Category();
		category.setLabel(text);
		category.setValue(value);
		return category;
	}

	/**
	 * Stores the field and clears any old context; a context is built only when the gate reports
	 * an explicit dimension sort, and its lookup returns the measure sort only for member index 0.
	 */
	private void prepareFunnelDimensionIfSorting(AnalyticalField dimensionField) {
		_funnelSortDimensionField = dimensionField;
		_funnelMemberCompareCtx = null;
		if (dimensionField == null) {
			return;
		}
		if (!PieDimensionSortGate.hasExplicitDimensionSort(dimensionField)) {
			return;
		}
		SortableByMeasure sm = PieDimensionSortGate.buildMeasureSortForPie(dimensionField, null, getCuboid());
		_funnelMemberCompareCtx = new CategoryAxisMemberCompareContext(getI18nContext().getLanManager().getLocale(), 1,
				this::formatValue, (i) -> i == 0 ? sm : null);
	}

	private CommonComparator getCommonComparator() {
		if (_comparer == null) {
			Locale locale = getI18nContext().getLanManager().getLocale();
			_comparer = new CommonComparator(locale);
			_comparer.setEmptyAheadAlways(false);// 空值不总是排在前面
		}
		return _comparer;
	}

	private class SortableItem implements Comparable<SortableItem> {
		private Category _category;
		private Node _node;

		public SortableItem(Category category, Node node) {
			_category = category;
			_node = node;
		}

		public Category getCategory() {
			return _category;
		}

		public Node getNode() {
			return _node;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public int compareTo(SortableItem o) {
			// An explicit dimension sort takes priority; a null member becomes an empty
			// CompositeKey, and a non-zero result ends the comparison.
			if (_funnelMemberCompareCtx != null && _funnelSortDimensionField != null) {
				Object m1 = _category.getOrderingValue();
				Object m2 = o._category.getOrderingValue();
				CompositeKey k1 = new CompositeKey();
				if (m1 != null) {
					k1.addMember(m1);
				}
				CompositeKey k2 = new CompositeKey();
				if (m2 != null) {
					k2.addMember(m2);
				}
				int byDim = MemberSortComparisonService.compareMembersLikeChartCategoryAxis(_funnelMemberCompareCtx, 0, 1, true,
						_funnelSortDimensionField, m1, m2, k1, k2, null);
				if (byDim != 0) {
					return byDim;
				}
			}
			Comparable<?> n1 = (Comparable<?>) _category.getOrderingValue();
			Comparable<?> n2 = (Comparable<?>) o._category.getOrderingValue();
			Comparable<?> v1 = (Comparable<?>) _node.getOrderingValue();
			Comparable<?> v2 = (Comparable<?>) o._node.getOrderingValue();
			int compared;
			// By name: compare the ordering values first, and break ties by node value, negated
			// when reversal is enabled. By value: compare node values first, negated when reversal
			// is enabled (a -1 becomes 1), and break ties by name without reversal.
			if (getDesignChartProperty().isSortByName()) {
				compared = getCommonComparator().compare(n1, n2);
				if (compared == 0) {
					int valueCompared = getCommonComparator().compare(v1, v2);
					compared = getCommonComparator().isReversedEnabled() ? -valueCompared : valueCompared;
				}
			} else {
				int valueCompared = getCommonComparator().compare(v1, v2);
				if (valueCompared == 0) {
					compared = getCommonComparator().compare(n1, n2);
				} else {
					compared = getCommonComparator().isReversedEnabled() ? -valueCompared : valueCompared;
				}
			}
			return compared;
		}
	}
}
