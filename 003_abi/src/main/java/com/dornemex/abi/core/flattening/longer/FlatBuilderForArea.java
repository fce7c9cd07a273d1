/*
 * Turns each table cell of a cuboid into a multi-series area chart. Before flattening, the mark
 * parser decides where series come from: a color dimension, the axis measures, or a single series
 * with no field value. Each sub-cuboid is then standardized, and the inner keys of each cell feed
 * the category list and the series collection. Each created cell stacks positive and non-positive
 * values per category. Those sums widen one scope shared by all cells, which becomes the value
 * range of the common chart.
 */
package com.dornemex.abi.core.flattening.longer;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.SubCuboidKey;
import com.dornemex.abi.core.exception.EnvCeilingException;
import com.dornemex.abi.core.flattening.common.Scope;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.longer.ModelAssistantStructure;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;
import com.dornemex.abi.core.model.exhibition.longer.ICell;
import com.dornemex.abi.core.model.exhibition.longer.cell.ChartCell;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlatBuilderForArea extends AbstractFlatBuilderForLineSimilar {

	@Override
	protected AbstractMarkParser createMarkParser() {
		return new MarkParserForArea(getModelAssistantStructure());
	}

	private MarkParserForArea getMyMarkParser() {
		return (MarkParserForArea) getMarkParser();
	}

	@Override
	protected float getPaletteTranslucenceAlpha() {
		return 0.7f;
	}

	/**
	 * Created in beforeFlatCuboid and reused by prepareIteratorForFlatCuboid and createCell to
	 * reach the standardized sub-cube, so cells can only be built after that step.
	 */
	private CuboidSpliter _cuboidSpliter;
	/**
	 * Widened by createCell with every category's stacked sums and read by makeRedundance, so all
	 * charts share one value axis.
	 */
	private Scope _unifiedAxisScope = new Scope();
	/**
	 * Distinct series values gathered across all cells. These are measure titles when stacking by
	 * measure, otherwise the last member of each inner key when a color field exists;
	 * addAllSeriesColors colors them.
	 */
	private Set<Object> _seriesCollection = new HashSet<Object>();
	/**
	 * Set in prepareIteratorForFlatCuboid from the current category count and returned by
	 * getCellHeapSize, so it reflects the most recently prepared sub-cuboid.
	 */
	private int _estimatedHeapSizePerCell;

	@Override
	protected void beforeFlatCuboid() {
		_cuboidSpliter = createCuboidSpliter();

		// get category field

		ModelAssistantStructure mas = getModelAssistantStructure();
		// A color field takes the last key member, so with one the first cell dimension is the
		// category only when there are exactly two; without one, exactly one is needed. Any other
		// count leaves no category field.
		int count = mas.getCellDimensionFieldCount();
		if (getMyMarkParser().hasColorField()) {
			setCategoryField(count == 2 ? mas.getCellDimensionFields().get(0)
					: null);
		} else {
			setCategoryField(count == 1 ? mas.getCellDimensionFields().get(0)
					: null);
		}
		// get all series names if series are measures

		if (getMyMarkParser().isStackByMeasure()) {
			// Measure-based series names are known up front; field-based series values are
			// gathered during standardization instead.
			int measureCount = getModelAssistantStructure()
					.getMeasureFieldCountForAxis();
			for (int i = 0; i < measureCount; i++) {
				_seriesCollection.add(getMeasureTitle(i));
			}
		}
	}

	@Override
	protected Iterator<CompositeKey> prepareIteratorForFlatCuboid(
			Cuboid cuboid, SubCuboidKey subCuboidTag) throws EnvCeilingException {

		// 用于确认分类

		_cuboidSpliter.standardizingCuboid(cuboid, subCuboidTag,
				new CuboidSpliter.AbstractDoMoreHandler() {
					// Called for each inner dimension key: records its category, and with a color
					// field the last key member is that key's series value.
					public void forDimension(CompositeKey dimKeyInCell) {
						Object categoryValue = getCategoryValue(dimKeyInCell);
						collectCategory(categoryValue);

						if (getMyMarkParser().hasColorField()) {
							Object value = dimKeyInCell
									.getMember(dimKeyInCell.getMemberCount() - 1);
							_seriesCollection.add(value);
						}
					}
				});

		// 估算容量

		final int displayMeasureCount = getModelAssistantStructure()
				.getMeasureFieldCountForCell();
		final int categoryCount = getCategorySize();
		// Estimate per chart cell: fixed cell and chart overheads, one series per displayed
		// measure, one entry per category, and a node per measure and category; e.g. 2 measures
		// and 3 categories add 2 series, 3 category and 6 node overheads.
		_estimatedHeapSizePerCell = ChartCell.HEAPZISE_OVERHEAD
				+ MultiSeriesChartModel.HEAPZISE_OVERHEAD
				+ AbstractNormalChartModel.Series.HEAPZISE_OVERHEAD
				* displayMeasureCount
				+ AbstractNormalChartModel.Category.HEAPZISE_OVERHEAD
				* categoryCount
				+ AbstractNormalChartModel.Node.HEAPZISE_OVERHEAD
				* displayMeasureCount * categoryCount;

		// 返回迭代器

		return _cuboidSpliter.getStandardizedCube(subCuboidTag).keySet()
				.iterator();
	}

	@Override
	protected void flatCubeCell(SubCuboidKey subCuboidTag,
			boolean[] whichMeasureToDraw, CompositeKey dimKey) {
		// One chart per dimension key: measure index 0 when exactly one measure is drawn,
		// otherwise -1; -1 is also passed as the table measure index.
		int measureIndex = getDrawingMeasureCount() == 1 ? 0 : -1;
		GroupItem groupItem = createGroupItem(dimKey, subCuboidTag, measureIndex);
		mapping(dimKey, groupItem, -1);
	}

	@Override
	protected void afterFlatCuboid() {
		// Series colors are registered only for a color field; stacking by measure sets a legend
		// title with no field.
		makeSureDateContinuous();
		makeCommonChart();
		if (getMyMarkParser().hasColorField()) {
			addAllSeriesColors(getMyMarkParser().getColorField());
			confirmDiscreteColorLegendTitleByField(getMyMarkParser()
					.getColorField());
		} else if (getMyMarkParser().isStackByMeasure()) {
			confirmDiscreteColorLegendTitleByField((AnalyticalField) null);
		}
	}

	/**
	 * Sorts the collected series values for the current locale and registers a discrete color for
	 * each under its formatted name, in that sorted order.
	 */
	private void addAllSeriesColors(AnalyticalField colorField) {
		List<AbstractChartModel.IOrderingSupported> sortedList = AbstractChartModel
				.toOrderedWrapList(_seriesCollection, getI18nCtx()
						.getLanManager().getLocale());
		for (AbstractChartModel.IOrderingSupported seriesValue : sortedList) {
			String seriesName = formatValue(seriesValue.getOrderingValue(),
					colorField);
			makeDiscreteColorValue(seriesValue, seriesName, colorField);
		}
	}

	@Override
	protected int getCellHeapSize() {
		// Meaningful only after prepareIteratorForFlatCuboid has run for the current sub-cuboid.
		return _estimatedHeapSizePerCell;
	}

	@Override
	protected ICell createCell(GroupItem item) {
		MultiSeriesChartModel chart = new MultiSeriesChartModel();
		int categoryCount = getCategorySize();

		// Per category index, slot 0 sums positive values and slot 1 sums zero or negative ones;
		// both start at zero.
		BigDecimal[][] stackScope = new BigDecimal[categoryCount][2];
		for (int i = 0; i < categoryCount; i++) {
			stackScope[i][0] = BigDecimal.ZERO;
			stackScope[i][1] = BigDecimal.ZERO;
		}

		int measureCount = getModelAssistantStructure()
				.getMeasureFieldCountForAxis();

		// 度量作为序列

		boolean isStackByMeasure = getMyMarkParser().isStackByMeasure();

		// 颜色字段作为序列

		boolean hasColorField = getMyMarkParser().hasColorField();
		AnalyticalField colorField = getMyMarkParser().getColorField();

		// 序列值顺序列表

		List<Object> seriesValues = null;

		// 创建所有序列

		if (isStackByMeasure) {// stack by measures
			// Each measure becomes a series ordered by its index, pre-filled with one null node
			// per category, so any category index can be set later and missing ones stay empty.
			for (int i = 0; i < measureCount; i++) {
				String seriesName = getMeasureTitle(i);
				AbstractNormalChartModel.Series series = chart.addSeries(seriesName);
				series.setOrderingValue(i);
				String color = makeDiscreteColorValue(series, seriesName, null);
				series.setColor(color);
				// 添加所有节点

				for (int j = 0; j < categoryCount; j++) {
					series.getNodes().add(null);
				}
			}
		} else {// stack by field
			// Field series are created lazily as new values appear; a value's list index equals
			// its series index in the chart until sortSeries runs.
			seriesValues = new ArrayList<Object>();
		}

		// 堆叠

		Map<CompositeKey, Cuboid> rowColPartOfCuboid = _cuboidSpliter
				.getStandardizedCube(item.getSubCuboidTag());
		CompositeKey dimKey = item.getDimensionKey();
		// The cell's own inner cuboid, found by its outer dimension key in the standardized cube.
		Cuboid cuboidInCell = rowColPartOfCuboid.get(dimKey);
		Iterator<CompositeKey> it = cuboidInCell.createDimensionKeyIterator();
		for (; it.hasNext();) {
			CompositeKey dimKeyInCell = it.next();
			Aggregator[] aggregators = cuboidInCell
					.getCellAggregators(dimKeyInCell);
			Object categoryValue = getCategoryValue(dimKeyInCell);
			// The category index places the node within its series and picks its stack slot pair.
			int categoryIndex = getCategoryIndex(categoryValue);

			if (isStackByMeasure) {// 按照度量分割

				for (int i = 0; i < measureCount; i++) {
                    // Aggregators are positional: aggregator i belongs to measure i.
                    Aggregator aggregator = aggregators[i];
					BigDecimal measureValue = aggregator.getNumberValue();
					AbstractNormalChartModel.Node node = createNode(measureValue, i);
					AbstractNormalChartModel.Series series = chart.getSeries(i);
					series.getNodes().set(categoryIndex, node);

					// 记录折线图上下限

					stack(measureValue, stackScope[categoryIndex]);
				}
			} else {// 用颜色分割

                String seriesFieldValueText = null;
                Object seriesFieldValue = null;
                if (hasColorField) {
                    // The last key member is the series value; without a color field it stays
                    // null, so every key falls into one series.
                    seriesFieldValue = dimKeyInCell
                            .getMember(dimKeyInCell.getMemberCount() - 1);
                    seriesFieldValueText = formatValue(seriesFieldValue, colorField);
                }
                // get series

                int seriesIdx = seriesValues.indexOf(seriesFieldValue);
                // First occurrence: append the value and build its series, named after measure 0,
                // colored by the color field or the default color, and padded with null nodes per
                // category.
                if (seriesIdx < 0) {
                    seriesIdx = seriesValues.size();
                    seriesValues.add(seriesFieldValue);
                    String seriesName = getMeasureTitle(0);
                    AbstractNormalChartModel.Series series = chart.addSeries(seriesName);
                    series.setOrderingValue(seriesFieldValue);
                    series.setSeriesFieldValueText(encodeCategoryValue(seriesFieldValue,
                            seriesFieldValueText), seriesFieldValueText);
                    if (hasColorField) {
                        String color = makeDiscreteColorValue(series, seriesFieldValueText,
                                colorField);
                        series.setColor(color);
                    } else {
                        series.setColor(getDefaultColorValue());
                    }
                    // 使用空节点填满

                    for (int j = 0; j < categoryCount; j++) {
                        series.getNodes().add(null);
                    }
                }
                // 创建节点

                Aggregator aggregator = aggregators[0];
                // In field mode only the first measure is plotted.
                BigDecimal measureValue = aggregator.getNumberValue();
                AbstractNormalChartModel.Node node = createNode(measureValue, 0);
                AbstractNormalChartModel.Series series = chart.getSeries(seriesIdx);
                series.getNodes().set(categoryIndex, node);
                // 记录折线图上下限

                stack(measureValue, stackScope[categoryIndex]);
			}
		}

		// Sorting happens after all nodes are set, because the seriesValues indexes refer to
		// creation order.
		chart.sortSeries(getI18nCtx().getLanManager().getLocale());

		// 记录堆叠数据上下限

		for (int i = 0; i < categoryCount; i++) {
			// Both sums join the shared scope, so a category with only positive values still
			// contributes zero. Example: values 5, -2 and 3 in one category join 8 and -2.
			_unifiedAxisScope.join(stackScope[i][0]);
			_unifiedAxisScope.join(stackScope[i][1]);
		}

		// cut too large chart

		cutTooLargeChart(chart);

		ChartCell cell = new ChartCell();
		cell.setChart(chart);
		return cell;
	}

	/**
	 * Value is the plain decimal string, or an empty string for a null measure; text uses the
	 * given measure's number format.
	 */
	private AbstractNormalChartModel.Node createNode(BigDecimal measureValue, int measureIndex) {
		AbstractNormalChartModel.Node node = new AbstractNormalChartModel.Node();
		node.setValue(measureValue == null ? "" : measureValue.toString());
		node.setText(formatNumber(measureValue, getModelAssistantStructure()
				.getMeasureField(measureIndex)));
		return node;
	}

	/**
	 * Adds a non-null value to slot 0 when above zero, else to slot 1, so zero lands in slot 1 and
	 * changes nothing. Null values are skipped.
	 */
	private void stack(BigDecimal measureValue, BigDecimal[] valueStack) {
		if (measureValue != null) {
			if (measureValue.compareTo(BigDecimal.ZERO) > 0) {
				valueStack[0] = valueStack[0].add(measureValue);
			} else {
				valueStack[1] = valueStack[1].add(measureValue);
			}
		}
	}

	@Override
	protected void makeRedundance() {
		// The common chart carries the unified value range. Its single unnamed series takes the
		// first measure's number format only when a measure exists.
		MultiSeriesChartModel commonChart = getCommonChart();
		commonChart.addValueScope(_unifiedAxisScope.getMin().toString(),
				_unifiedAxisScope.getMax().toString());
		int seriesCount = getModelAssistantStructure()
				.getMeasureFieldCountForAxis();
		AbstractNormalChartModel.Series series = commonChart.addSeries(null);
		if (seriesCount > 0) {// measure count maybe zero
			series.setFormatString(getModelAssistantStructure().getMeasureField(
					0).getUsableNumberFormat());
		}
		ChartCell cell = new ChartCell();
		cell.setChart(commonChart);
		getTableView().setCommonCell(cell);
	}

    @Override
    protected AnalyticalField getColorField() {
        return getMyMarkParser().getColorField();
    }

    /**
     * Decides the series source. A dimension marked "color" becomes the color field, and stacking
     * by measure applies only without it and with more than one axis measure.
     */
    private static class MarkParserForArea extends AbstractMarkParser {
		private ModelAssistantStructure _mas;
		/**
		 * Stays null unless a dimension carries the color mark.
		 */
		private AnalyticalField _colorDimensionField;
		// 默认为false，当没有颜色字段且measureCount>1时为true

		private boolean _isStackByMeasure;

		public MarkParserForArea(ModelAssistantStructure mas) {
			_mas = mas;
		}

		public AnalyticalField getColorField() {
			return _colorDimensionField;
		}

		public boolean hasColorField() {
			return _colorDimensionField != null;
		}

		public boolean isStackByMeasure() {
			return _isStackByMeasure;
		}

		@Override
		protected void confirmWhichMeasureToDraw(
				List<AnalyticalField> measureFields,
				boolean[] whichMeasureToDraw) {
			// Only the first measure is flagged to draw; in stack mode createCell still reads
			// every axis measure's aggregator.
			int idx = searchMarkAsDimension("color");
			if (idx >= 0) {
				_colorDimensionField = getModel().getFields().get(idx);
			}
			int measureCount = _mas.getMeasureFieldCountForAxis();
			_isStackByMeasure = _colorDimensionField == null && measureCount > 1;
			if (whichMeasureToDraw.length > 0) {
				whichMeasureToDraw[0] = true;
			}
		}
	}
}
