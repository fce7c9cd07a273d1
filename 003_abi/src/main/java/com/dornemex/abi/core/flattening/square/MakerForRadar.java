/*
 * Turns a radar design model and its aggregated cuboid into a multi-series chart model. makeChart
 * uses the chart property's measure-outside flag to pick one of two inner handlers. One puts
 * measures on the categories and first-dimension members in the series. The other puts
 * first-dimension members on the categories, with either measures or second-dimension members in
 * the series. Both handlers create categories and series, sort them through the shared sort
 * helpers, and place nodes at positions taken from the sorted lists; an empty cuboid or absent
 * required fields yields a five-spoke placeholder.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.SortableByMeasure;
import com.dornemex.abi.core.flattening.common.Palette;
import com.dornemex.abi.core.flattening.common.sort.PieDimensionSortGate;
import com.dornemex.abi.core.flattening.square.sort.CategoryAxisMemberCompareContext;
import com.dornemex.abi.core.flattening.square.sort.MemberSortComparisonService;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Radar;
import com.dornemex.abi.core.model.analysis.square.chart.property.RadarChartProperty;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 将{@link Radar}类型的设计模型转换成绘制数据模型的制作器。
 * 
 */
class MakerForRadar extends AbstractSquareViewMaker {

	/**
	 * Orders the chart's categories in place. Without a field or an explicit dimension sort on it,
	 * this falls back to the chart's locale sort. Otherwise each category is mapped back to its
	 * raw member through categoryMemberMap and compared like a category-axis member, using a
	 * measure sort built for the dimension at dimIdxInCuboid.
	 */
	private void sortCategoriesByDimensionSortConfig(MultiSeriesChartModel chart, AnalyticalField categoryField,
			Map<AbstractNormalChartModel.Category, Object> categoryMemberMap, int dimIdxInCuboid) {
		final Locale locale = getI18nContext().getLanManager().getLocale();
		if (categoryField == null || !PieDimensionSortGate.hasExplicitDimensionSort(categoryField)) {
			chart.sortCategories(locale);
			return;
		}
		final SortableByMeasure measureSort = buildSingleDimensionMeasureSort(categoryField, dimIdxInCuboid);
		// The context covers a single dimension level, and its index lookup returns the same
		// measure sort for any index asked.
		final CategoryAxisMemberCompareContext ctx = new CategoryAxisMemberCompareContext(locale, 1,
				this::formatValue, idx -> measureSort);
		List<AbstractNormalChartModel.Category> categories = chart.getCategories();
		categories.sort((c1, c2) -> {
			// A category absent from the map yields a null member, which is handed to the
			// comparison as it is.
			final Object m1 = categoryMemberMap.get(c1);
			final Object m2 = categoryMemberMap.get(c2);
			return MemberSortComparisonService.compareMembersLikeChartCategoryAxis(ctx, 0, 1, true, categoryField, m1,
					m2, null, null, null);
		});
	}

	/**
	 * Applies the same ordering scheme to series. Both paths end with every series coloured from
	 * its series field text, or from its name when that text is null.
	 */
	private void sortSeriesByDimensionSortConfig(MultiSeriesChartModel chart, AnalyticalField seriesField,
			Map<AbstractNormalChartModel.Series, Object> seriesMemberMap, boolean isLegendLonelyIgnored,
			int dimIdxInCuboid) {
		final Locale locale = getI18nContext().getLanManager().getLocale();
		if (seriesField == null || !PieDimensionSortGate.hasExplicitDimensionSort(seriesField)) {
			sortSeriesAndConfirmColor(chart, seriesField, isLegendLonelyIgnored);
			return;
		}
		final SortableByMeasure measureSort = buildSingleDimensionMeasureSort(seriesField, dimIdxInCuboid);
		final CategoryAxisMemberCompareContext ctx = new CategoryAxisMemberCompareContext(locale, 1,
				this::formatValue, idx -> measureSort);
		chart.getSeries().sort((s1, s2) -> {
			final Object m1 = seriesMemberMap.get(s1);
			final Object m2 = seriesMemberMap.get(s2);
			return MemberSortComparisonService.compareMembersLikeChartCategoryAxis(ctx, 0, 1, true, seriesField, m1,
					m2, null, null, null);
		});
		// Colours are assigned only after the sort, the same as on the fallback path through
		// sortSeriesAndConfirmColor.
		for (AbstractNormalChartModel.Series series : chart.getSeries()) {
			String text = (series.getSeriesFieldText() != null) ? series.getSeriesFieldText() : series.getName();
			series.setColor(makeDiscreteColorValue(series, text, seriesField, isLegendLonelyIgnored));
		}
	}

	private Radar getDesignChartModel() {
		return (Radar) getModel().getChartModel();
	}

	@Override
	protected Palette.PaletteType getPaletteType() {
		return Palette.PaletteType.CONTRASTING_LINE;
	}

	/**
	 * 返回分类成员的最大可显示值。
	 * 
	 * @return 分类成员的最大可显示值
	 */
	@Override
	protected int getCategoryMemberLimitedCount() {
		return 128;
	}
	
	/**
	 * 返回序列成员的最大可显示值。
	 * 
	 * @return 序列成员的最大可显示值
	 */
	@Override
	protected int getSeriesMemberLimitedCount() {
		return 16;
	}

	/**
	 * An empty cuboid goes straight to the placeholder before the chart property is read or cast.
	 */
	@Override
	protected AbstractChartModel makeChart() {
		MultiSeriesChartModel chart = new MultiSeriesChartModel();
		if (getCuboid().getCellCount() == 0) {
			makeChartWhenDataEmpty(chart);
		} else {
			RadarChartProperty property = (RadarChartProperty) getDesignChartModel().getChartProperty();
			if (property.isMeasureOutside()) {
				new MeasureOutsideHandler(chart).make();
			} else {
				new DimentionOutsideHandler(chart).make();
			}
		}
		return chart;
	}

	@Override
	protected AbstractChartModel makeEmptyChart() {
		MultiSeriesChartModel chart = new MultiSeriesChartModel();
		makeChartWhenDataEmpty(chart);
		return chart;
	}

	/**
	 * Fills the chart with one unnamed series over five blank categories, each holding a zero node
	 * with empty text, plus a value scope of 0 to 1, so an empty radar still has five spokes and a
	 * fixed range.
	 */
	private void makeChartWhenDataEmpty(MultiSeriesChartModel chart) {
		final int count = 5;
		AbstractNormalChartModel.Series series = chart.addSeries("");
		for (int i = 0; i < count; i++) {
			AbstractNormalChartModel.Category category = new AbstractNormalChartModel.Category();
			category.setLabel("");
			chart.addCategory(category);

			AbstractNormalChartModel.Node node = createNodeNotNull(BigDecimal.ZERO, null);
			node.setText("");
			// The node list is requested with count 5 on each pass, and the zero node is set at
			// index i.
			series.getCategoryFitnessNodeList(count).set(i, node);
		}
		chart.addValueScope("0", "1");
	}

	/**
	 * Sorts series by locale, then colours them; colorField may be null, as it is in the
	 * measure-series and single-series paths.
	 */
	private void sortSeriesAndConfirmColor(MultiSeriesChartModel chart, AnalyticalField colorField,
			boolean isLegendLonelyIgnored) {
		chart.sortSeries(getI18nContext().getLanManager().getLocale());
		for (AbstractNormalChartModel.Series series : chart.getSeries()) {
			String text = (series.getSeriesFieldText() != null) ? series.getSeriesFieldText() : series.getName();
			series.setColor(makeDiscreteColorValue(series, text, colorField, isLegendLonelyIgnored));
		}
	}

	/**
	 * Fills the chart with dimension members as categories. One dimension gives one series per
	 * measure. Two or more dimensions use only the first two, the second supplying the series, and
	 * only the first measure supplies the values.
	 */
	private class DimentionOutsideHandler {

		private MultiSeriesChartModel _chart;

		public DimentionOutsideHandler(MultiSeriesChartModel chart) {
			_chart = chart;
		}

		public void make() {
			int measureCount = getDesignChartModel().getMeasure().getFieldCount();
			int dimensionCount = getDesignChartModel().getDimension().getFieldCount();
			// With no measure or no dimension there is nothing to place, so the placeholder is
			// used.
			if (measureCount == 0 || dimensionCount == 0) {
				makeChartWhenDataEmpty(_chart);
			} else if (dimensionCount == 1) {
				makeCategoryByDimensionAndSeriesByMeasureField();
			} else {
				makeCategoryBy1stDimensionAndSeriesBy2ndDimension();
			}
		}

		/**
		 * Builds one category per cuboid key from its first member and sorts them, then adds one
		 * series per measure in measure order. A second pass over the keys then places each
		 * measure value at its category's sorted position.
		 */
		private void makeCategoryByDimensionAndSeriesByMeasureField() {

			AnalyticalField dimensionField = getDesignChartModel().getDimension().getField(0);
			_chart.setCategoryTitle(dimensionField.getTitle(getI18nContext()));

			Map<Object, AbstractNormalChartModel.Category> categoryMap = new HashMap<Object, AbstractNormalChartModel.Category>();
			Map<AbstractNormalChartModel.Category, Object> categoryMemberMap = new HashMap<>();
			{
				Iterator<CompositeKey> it = getCuboid().createDimensionKeyIterator();
				while (it.hasNext()) {
					CompositeKey dimKey = it.next();
					Object member = dimKey.getMember(0);
					String text = formatValue(member, dimensionField);

					AbstractNormalChartModel.Category category = new AbstractNormalChartModel.Category();
					category.setOrderingValue(member);
					category.setLabel(text);
					// Categories are created per key without a prior lookup; categoryMap lets the
					// second pass find the category for a member.
					categoryMap.put(member, category);
					categoryMemberMap.put(category, member);
					_chart.addCategory(category);
				}
				sortCategoriesByDimensionSortConfig(_chart, dimensionField, categoryMemberMap, 0);
			}

			FieldSet measureFields = getDesignChartModel().getMeasure();
			int measureFieldCount = measureFields.getFieldCount();
			for (int i = 0; i < measureFieldCount; i++) {
				AnalyticalField measureField = measureFields.getField(i);
				AbstractNormalChartModel.Series series = _chart.addSeries(getMeasureTitle(measureField));
				// The measure index is stored as the series' ordering value.
				series.setOrderingValue(i);
			}
			// Series are coloured with no colour field and with a lone legend entry ignored.
			sortSeriesAndConfirmColor(_chart, null, true);

			int categoryCount = _chart.getCategories().size();
			Iterator<CompositeKey> it = getCuboid().createDimensionKeyIterator();
			while (it.hasNext()) {
				CompositeKey dimKey = it.next();

				Object member = dimKey.getMember(0);
				AbstractNormalChartModel.Category category = categoryMap.get(member);
				// The index is looked up after sorting because the sort moved the categories. With
				// keys in order A, B and a sort that puts B first, A's values land at index 1.
				int categoryIndex = _chart.getCategories().indexOf(category);
				Aggregator[] aggs = getCuboid().getCellAggregators(dimKey);
				for (int i = 0; i < measureFieldCount; i++) {
					BigDecimal value = aggs[i].getNumberValue();
					AbstractNormalChartModel.Node node = createNode(value, measureFields.getField(i));
					// aggs[i] holds measure i's aggregate and is written into the series at
					// position i. Node lists are requested with the final category count.
					_chart.getSeries(i).getCategoryFitnessNodeList(categoryCount).set(categoryIndex, node);
				}
			}
		}

		/**
		 * Uses two passes. The first de-duplicates dimension-0 members into categories and
		 * dimension-1 members into series; the second places the first measure's value for each
		 * key. For keys (East, X), (East, Y), (West, X) this gives categories East and West and
		 * series X and Y, and series Y gets a node only at East.
		 */
		private void makeCategoryBy1stDimensionAndSeriesBy2ndDimension() {
			FieldSet measureSet = getDesignChartModel().getMeasure();
			AnalyticalField meaureField = measureSet.getField(0);
			final int categoryFieldIndex = 0;
			final int seriesFieldIndex = 1;
			AnalyticalField fieldA = getDesignChartModel().getDimension().getField(categoryFieldIndex);
			AnalyticalField fieldB = getDesignChartModel().getDimension().getField(seriesFieldIndex);
			_chart.setCategoryTitle(fieldA.getTitle(getI18nContext()));

			Map<Object, AbstractNormalChartModel.Category> categoryMap = new HashMap<Object, AbstractNormalChartModel.Category>();
			Map<AbstractNormalChartModel.Category, Object> categoryMemberMap = new HashMap<>();
			Map<Object, AbstractNormalChartModel.Series> seriesMap = new HashMap<Object, AbstractNormalChartModel.Series>();
			Map<AbstractNormalChartModel.Series, Object> seriesMemberMap = new HashMap<>();

			Iterator<CompositeKey> it = getCuboid().createDimensionKeyIterator();
			while (it.hasNext()) {
				CompositeKey dimKey = it.next();

				Object memberA = dimKey.getMember(categoryFieldIndex);
				AbstractNormalChartModel.Category category = categoryMap.get(memberA);
				if (category == null) {
					String text = formatValue(memberA, fieldA);
					category = new AbstractNormalChartModel.Category();
					category.setOrderingValue(memberA);
					category.setLabel(text);
					_chart.addCategory(category);
					categoryMap.put(memberA, category);
					categoryMemberMap.put(category, memberA);
				}
				Object memberB = dimKey.getMember(seriesFieldIndex);
				AbstractNormalChartModel.Series series = seriesMap.get(memberB);
				if (series == null) {
					String text = formatValue(memberB, fieldB);
					series = _chart.addSeries(text);
					series.setOrderingValue(memberB);
					seriesMap.put(memberB, series);
					seriesMemberMap.put(series, memberB);
				}
			}
			// Series are sorted before categories. Each sort uses its own dimension's position in
			// the cuboid: 1 for series and 0 for categories.
			sortSeriesByDimensionSortConfig(_chart, fieldB, seriesMemberMap, false, seriesFieldIndex);
			sortCategoriesByDimensionSortConfig(_chart, fieldA, categoryMemberMap, categoryFieldIndex);

			int categoryCount = _chart.getCategories().size();
			// Caches each member's sorted category index, so the linear indexOf scan runs once per
			// category rather than once per key.
			Map<Object, Integer> categoryIndexMap = new HashMap<Object, Integer>();
			it = getCuboid().createDimensionKeyIterator();
			while (it.hasNext()) {
				CompositeKey dimKey = it.next();
				final int categoryIndex;
				Object memberA = dimKey.getMember(categoryFieldIndex);
				if (categoryIndexMap.containsKey(memberA)) {
					categoryIndex = categoryIndexMap.get(memberA);
				} else {
					AbstractNormalChartModel.Category category = categoryMap.get(memberA);
					categoryIndex = _chart.getCategories().indexOf(category);
					categoryIndexMap.put(memberA, categoryIndex);
				}
				Object memberB = dimKey.getMember(seriesFieldIndex);
				AbstractNormalChartModel.Series series = seriesMap.get(memberB);
				Aggregator[] aggs = getCuboid().getCellAggregators(dimKey);
				// Only the first measure's aggregate is used; further measures are not read on
				// this path.
				BigDecimal value = aggs[0].getNumberValue();
				AbstractNormalChartModel.Node node = createNode(value, meaureField);
				series.getCategoryFitnessNodeList(categoryCount).set(categoryIndex, node);
			}
		}
	}

	/**
	 * Fills the chart with measures as categories, kept in design order and never re-sorted here,
	 * so node position i matches measure i. Series come from members of the first dimension, or
	 * form a single total series when there is no dimension.
	 */
	private class MeasureOutsideHandler {

		private MultiSeriesChartModel _chart;

		public MeasureOutsideHandler(MultiSeriesChartModel chart) {
			_chart = chart;
		}

		public void make() {
			int measureCount = getDesignChartModel().getMeasure().getFieldCount();
			if (measureCount == 0) {
				makeChartWhenDataEmpty(_chart);
			} else {

				makeMeasureFieldAsCategory();
				if (getDesignChartModel().getDimension().getFieldCount() == 0) {
					makeOnlyOneSeries();
					sortSeriesAndConfirmColor(_chart, null, true);
				} else {
					AnalyticalField field = getDesignChartModel().getDimension().getField(0);
					makeDimensionMemberAsSeries(field);
				}
			}
		}

		private void makeMeasureFieldAsCategory() {
			FieldSet measureFields = getDesignChartModel().getMeasure();
			int measureCount = measureFields.getFieldCount();
			for (int i = 0; i < measureCount; i++) {
				AbstractNormalChartModel.Category category = new AbstractNormalChartModel.Category();
				category.setLabel(getMeasureTitle(measureFields.getField(i)));
				_chart.addCategory(category);
			}
		}

		private void makeOnlyOneSeries() {
			// The label is the localized "total" message with "All" as its default. The values
			// come from the aggregators of the first key the iterator returns.
			String text = Messages.getLangMessage(getI18nContext(), "total", "All");
			AbstractNormalChartModel.Series series = _chart.addSeries(text);
			Aggregator[] aggs = getCuboid().getCellAggregators(getCuboid().createDimensionKeyIterator().next());
			createNodes(series, aggs);
		}

		/**
		 * Creates one series per cuboid key, named by its first member's formatted value, and
		 * fills its nodes at once because the category positions are already fixed. Only after
		 * that are the series sorted by the dimension's sort configuration and coloured.
		 */
		private void makeDimensionMemberAsSeries(AnalyticalField field) {
			final Map<AbstractNormalChartModel.Series, Object> seriesMemberMap = new HashMap<>();
			{
				Iterator<CompositeKey> it = getCuboid().createDimensionKeyIterator();
				while (it.hasNext()) {
					CompositeKey dimKey = it.next();
					Object member = dimKey.getMember(0);
					String text = formatValue(member, field);
					AbstractNormalChartModel.Series series = _chart.addSeries(text);
					series.setOrderingValue(member);
					seriesMemberMap.put(series, member);

					Aggregator[] aggs = getCuboid().getCellAggregators(dimKey);

					createNodes(series, aggs);
				}
			}
			sortSeriesByDimensionSortConfig(_chart, field, seriesMemberMap, false, 0);
		}

		/**
		 * Writes measure i's aggregate into position i of the series, with the node list sized by
		 * the measure count, which equals the category count in this handler.
		 */
		private void createNodes(AbstractNormalChartModel.Series series, Aggregator[] aggs) {
			FieldSet measureFields = getDesignChartModel().getMeasure();
			int measureCount = measureFields.getFieldCount();
			for (int i = 0; i < measureCount; i++) {
				BigDecimal value = aggs[i].getNumberValue();
				AbstractNormalChartModel.Node node = createNode(value, measureFields.getField(i));
				series.getCategoryFitnessNodeList(measureCount).set(i, node);
			}
		}
	}

}
