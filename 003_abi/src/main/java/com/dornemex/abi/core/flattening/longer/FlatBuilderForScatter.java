/*
 * Turns a cuboid into a grid of scatter-chart cells that all share one common chart holding the
 * categories, series colors and axis value ranges. beforeFlatCuboid assigns measure slots, Y first
 * and then X, and creates the series sets only when a color field is marked.
 * prepareIteratorForFlatCuboid then walks every dimension key and measure to gather categories,
 * color values and per-measure min/max scopes, and estimates the heap each cell needs.
 * afterFlatCuboid builds the shared chart from that state; createCell then fills one chart per
 * grid cell, and makeRedundance adds the axis ranges and installs the shared chart. The nested
 * mark parser finds the fields carrying the size, category and color marks and their positions in
 * the dimension key and the measure list.
 */
package com.dornemex.abi.core.flattening.longer;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.SubCuboidKey;
import com.dornemex.abi.core.exception.EnvCeilingException;
import com.dornemex.abi.core.flattening.common.DiscreteColorConfirmer;
import com.dornemex.abi.core.flattening.common.Palette;
import com.dornemex.abi.core.flattening.common.Scope;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.longer.ModelAssistantStructure;
import com.dornemex.abi.core.model.analysis.longer.ParallelMeasureLayout;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;
import com.dornemex.abi.core.model.exhibition.longer.ICell;
import com.dornemex.abi.core.model.exhibition.longer.cell.ChartCell;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 散点图。<br>
 * 使用普通的多系列图形模型（即 MultiSeriesChartModel）。
 */
public class FlatBuilderForScatter extends AbstractFlatBuilder {

	/** 格网上待绘制的，每个单元格内容组成部分的拆分器。*/
	private CuboidSpliter _cuboidSpliter;

	/**
	 * Y轴上的度量索引。索引从0开始。
	 */
	private int _yAxisMeasureIdx = -1;
	
	/**
	 * 是否有Y轴向的度量。
	 */
	private boolean _hasYAxisMeasure;

	/**
	 * X轴上的度量索引。索引从0开始。
	 */
	private int _xAxisMeasureIdx = -1;
	
	/**
	 * 是否有X轴向的度量。
	 */
	private boolean _hasXAxisMeasure;

	/**
	 * 数据范畴。这些维度成员的值需要格式化。<br>
	 * 维度成员值经格式化与编码之后的字符串，放入 Cateogry 的 value 属性，本对象并不保留。
	 */
	private Map<Object, AbstractNormalChartModel.Category> _categoriesCollection;

	/**
	 * 数据范畴在有序表中的索引。
	 */
	private Map<Object, Integer> _categoriesIndex;

	/**
	 * 所有单元格共用的图形模型。
	 */
	private MultiSeriesChartModel _commonChart;

	/**
	 * 系列集合。
	 * 离散着色字段存在时，放各离散的色彩字段的值，否则为 null 。
	 */
	private Set<Object> _seriesCollection;

	/**
	 * 按顺序排列的系列集合。
	 * 排序之后的离散着色字段值。离散着色字段不存在时为 null 。
	 */
	private List<Object> _seriesSortedList;

	/**
	 * 每个分格预估堆大小。这个值可能与实际所需有较大误差。
	 */
	private int _estimatedHeapSizePerCell;

	/**
	 * Only the category maps are made here; the spliter, the measure indices and the series
	 * collections are set up in beforeFlatCuboid, and the series collections only when a color
	 * field exists.
	 */
	public FlatBuilderForScatter() {
		super();
		_categoriesCollection = new HashMap<Object, AbstractNormalChartModel.Category>();
		_categoriesIndex = new HashMap<Object, Integer>();
	}

	@Override
	protected HeaderForMeasure getTopRowForMeasureName(ParallelMeasureLayout pml) {
		// The measure-name header row gets one lane unless there are no column dimension fields
		// and no drawn measures, in which case it gets none.
		boolean noFrame = true;
		noFrame &= (getModelAssistantStructure().
				getColumnDimensionFieldCount() == 0);
		int moreLanes = noFrame && (getDrawingMeasureCount() == 0)? 0 : 1;
		return new HeaderForMeasure(moreLanes, "number", "top");
	}

	@Override
	protected HeaderForMeasure getLeftColumnForMeasureName(ParallelMeasureLayout pml) {
		// Same rule as the top row, but tested against the row dimension fields.
		boolean noFrame = true;
		noFrame &= (getModelAssistantStructure().
				getRowDimensionFieldCount() == 0);
		int moreLanes = noFrame && (getDrawingMeasureCount() == 0)? 0 : 1;
		return new HeaderForMeasure(moreLanes, "number", "left");
	}

	@Override
	protected AbstractMarkParser createMarkParser() {
		return new MarkParserForScatter(getModelAssistantStructure());
	}

	private MarkParserForScatter getMyMarkParser() {
		// The cast relies on createMarkParser returning a MarkParserForScatter.
		return (MarkParserForScatter)getMarkParser();
	}

	/**
	 * 获取当前索引表所设定的色板类型。
	 * @return 非null色板类型。
	 */
	@Override
	protected Palette.PaletteType getPaletteType() {
		return Palette.PaletteType.CONTRASTING_AREA;
	}

	/**
	 * 获取当前索引表已确定的色板的透明度设置。
	 * @return 透明度。范围0.0f~1.0f。0.0f表示完全透明。
	 */
	@Override
	protected float getPaletteTranslucenceAlpha() {
		// The same alpha is applied in createCell to the single-series color when a size measure
		// exists, so bubbles are drawn at 70% opacity.
		return 0.7f;
	}

	@Override
	protected void beforeFlatCuboid() {
		_cuboidSpliter = createCuboidSpliter();
		_hasYAxisMeasure = (getModelAssistantStructure().isAxisMeasureAtRow());
		_hasXAxisMeasure = (getModelAssistantStructure().isAxisMeasureAtColumn());

		// Slots are handed out Y first, then X: with both present Y=0 and X=1; with only X present
		// X=0; an absent axis keeps -1.
		int measureIdx = 0;
		if (_hasYAxisMeasure) {
			_yAxisMeasureIdx = measureIdx++;
		}
		if (_hasXAxisMeasure) {
			_xAxisMeasureIdx = measureIdx++;
		}
		
		// The series set and list exist only with a color field; the rest of the class tests the
		// color field or these fields for null before using them.
		if (getMyMarkParser().getColorField() != null) {
			_seriesCollection = new HashSet<Object>();
			_seriesSortedList = new ArrayList<Object>();
		}
	}

	@Override
	protected Iterator<CompositeKey> prepareIteratorForFlatCuboid(
			final Cuboid cuboid, SubCuboidKey subCuboidTag)
			throws EnvCeilingException {
		
		// 收集分格内容成份，并标准化为标准切面立方体片段；
		// 同时，收集所有出现的系列，以便于为所有单元格创建格式一致的系列子表。
		_cuboidSpliter.standardizingCuboid(cuboid, subCuboidTag,
				new CuboidSpliter.AbstractDoMoreHandler() {
					@Override
					public void forDimension(CompositeKey dimKeyInCell) {
						// Each dimension key adds its category, deduplicated by raw value, and
						// with a color field its color value, so that every cell later gets the
						// same series list.
						Object categoryValue = getCategoryValue(dimKeyInCell);
						collectCategory(categoryValue);
						if (getMyMarkParser().getColorField() != null) {
							Object seriesValue = getSeriesValue(dimKeyInCell);
							_seriesCollection.add(seriesValue);
						}
					}

					@Override
					public void forMeasure(int measureIndex, Aggregator aggregator) {
						// X is tested before Y and before size, so a measure index matching
						// several roles feeds only the first matching scope. The scopes accumulate
						// across all cells, so createAxis later reads ranges that cover the whole
						// grid.
						if (measureIndex == _xAxisMeasureIdx) {
							BigDecimal measureValue = aggregator.getNumberValue();
							getXAxisScope().join(measureValue);
						} else if (measureIndex == _yAxisMeasureIdx) {
							BigDecimal measureValue = aggregator.getNumberValue();
							getYAxisScope().join(measureValue);
						} else if (measureIndex == getMyMarkParser().getSizeFieldAtMeasures()) {
							BigDecimal measureValue = aggregator.getNumberValue();
							getZAxisScope().join(measureValue);
						}
					}
				});

		// Example: 3 color values and 10 categories give 3 series overheads, 10 category overheads
		// and 30 node overheads on top of the cell and chart overheads; without a color field the
		// series count is 1.
		int seriesCount = (_seriesCollection==null) ? 1 : _seriesCollection.size();
		int categoryCount = _categoriesCollection.size();
		
		// 估算出本指标需要多大的空间容量
		_estimatedHeapSizePerCell = ChartCell.HEAPZISE_OVERHEAD +
				MultiSeriesChartModel.HEAPZISE_OVERHEAD +
				AbstractNormalChartModel.Series.HEAPZISE_OVERHEAD * seriesCount +
				AbstractNormalChartModel.Category.HEAPZISE_OVERHEAD * categoryCount +
				AbstractNormalChartModel.XYNode.HEAPZISE_OVERHEAD * categoryCount * seriesCount;
				
		// 创建标准切面立方体片段的迭代器。
		Iterator<CompositeKey> theIterator = _cuboidSpliter.
				getStandardizedCube(subCuboidTag).keySet().iterator();
		return theIterator;
	}

	@Override
	protected void flatCubeCell(SubCuboidKey subCuboidTag,
			boolean[] whichMeasureToDraw, CompositeKey mergedDimension) {
		// Each merged dimension key becomes one group item; its chart content is built later in
		// createCell from the standardized cube stored by the spliter.
		GroupItem groupItem = createGroupItem(mergedDimension, subCuboidTag, 0);
		mapping(mergedDimension, groupItem, -1);
	}

	@Override
	protected void afterFlatCuboid() {
		// Must run before createCell and makeRedundance, since both read _commonChart.
		makeCommonChart();
	}

	/**
	 * 创建一个散点图单元格。
	 */
	@Override
	protected ICell createCell(GroupItem item) {
		MultiSeriesChartModel chart = new MultiSeriesChartModel();
		// The count is taken from the common chart after it was cut, so each series gets exactly
		// that many slots.
		int categoryCount = _commonChart.getCategoryList().size();

		// 创建系列及其子表
		AnalyticalField colorField = getMyMarkParser().getColorField();
		boolean hasSizeMeasure = (getMyMarkParser().getSizeMeasureField() != null);
		
		Map<Object, Integer> seriesIndexSearcher = null;
		if (colorField == null) {
			// 创建单一系列
			AbstractNormalChartModel.Series series = chart.addSeries(null);
			String color = getDefaultColorValue();
			if (hasSizeMeasure) {
				// 有大小度量时使用半透明色
				color = DiscreteColorConfirmer.createColorWithAlpha(color, getPaletteTranslucenceAlpha());
			}
			series.setColor(color);

			// 创建单一系列的子表，每个子表都是占位的。
			for (int j = 0; j < categoryCount; j ++) {
				series.getNodes().add(j, null);
			}
		} else {
			// 创建离散着色、多个序列
			seriesIndexSearcher = new HashMap<Object, Integer>();
			// Series are created in _seriesSortedList order, which makeCommonChart capped at 17
			// values; seriesIndexSearcher maps each value to its position, so the third value maps
			// to 2, matching chart.getSeries(2).
			for (Object seriesValue: _seriesSortedList) {
				String formatedSeriesValue = formatValue(seriesValue, colorField);
				AbstractNormalChartModel.Series series = chart.addSeries(null);
				series.setSeriesFieldValueText(
						encodeCategoryValue(seriesValue, formatedSeriesValue),
						formatedSeriesValue);
				series.setOrderingValue(seriesValue);
				String color = makeDiscreteColorValue(series, formatedSeriesValue, colorField);
				series.setColor(color);
	
				// 创建每个系列的子表，每个子表都是占位的。
				for (int j = 0; j < categoryCount; j ++) {
					series.getNodes().add(j, null);
				}
				seriesIndexSearcher.put(seriesValue, seriesIndexSearcher.size());
			}
		}

		// 往子表里填值
		Map<CompositeKey, Cuboid> rowColPartOfCuboid = _cuboidSpliter.
				getStandardizedCube(item.getSubCuboidTag());
		CompositeKey dimKey = item.getDimensionKey();
		Cuboid cuboidInCell = rowColPartOfCuboid.get(dimKey);
		Iterator<CompositeKey> it = cuboidInCell.createDimensionKeyIterator();
		
		while (it.hasNext()) {
			CompositeKey dimKeyInCell = it.next();
			Object categoryValue = getCategoryValue(dimKeyInCell);
			int categoryIndex = getCategoryIndex(categoryValue);
			// Keys whose category position lies beyond the common chart's category list get no
			// node.
			if (categoryIndex >= categoryCount) {
				continue;
			}

			int seriesIndex;
			if (colorField == null) {
				seriesIndex = 0;
			} else {
				Object seriesValue = getSeriesValue(dimKeyInCell);
				// Color values dropped from the capped series list get no node.
				if (!seriesIndexSearcher.containsKey(seriesValue)) {
					continue;
				}
				seriesIndex = seriesIndexSearcher.get(seriesValue);
			}

			AbstractNormalChartModel.XYNode node = new  AbstractNormalChartModel.XYNode();
			Aggregator [] aggregators = cuboidInCell.getCellAggregators(dimKeyInCell);
			
			// An absent axis measure gives "0", and a null aggregate value gives an empty string;
			// for size, a null value leaves the Z value null.
			if (_hasYAxisMeasure) {
				// Y轴度量只在度量在行时才有。
				BigDecimal yMeasureValue = aggregators[_yAxisMeasureIdx].getNumberValue();
				node.setYAxisValue((yMeasureValue==null)? "" : yMeasureValue.toString());
			} else {
				node.setYAxisValue("0");
			}

			if (_hasXAxisMeasure) {
				// X轴度量只在度量在列时才有。
				BigDecimal xMeasureValue = aggregators[_xAxisMeasureIdx].getNumberValue();
				node.setXAxisValue((xMeasureValue==null)? "" : xMeasureValue.toString());
			} else {
				node.setXAxisValue("0");
			}
			
			if (hasSizeMeasure) {
				int sizeMeasureIdx = getMyMarkParser().getSizeFieldAtMeasures();
				BigDecimal sizeMeasureValue = aggregators[sizeMeasureIdx].getNumberValue();
				node.setZAxisValue((sizeMeasureValue == null)? null : sizeMeasureValue.toString());
			}

			AbstractNormalChartModel.Series series = chart.getSeries(seriesIndex);
			series.getNodes().set(categoryIndex, node);
		}

		// The per-cell chart is cut to the same limits as the common chart.
		cutTooLargeChart(chart);

		ChartCell cell = new ChartCell();
		cell.setChart(chart);
		
		return cell;
	}

	/**
	 * 创建各坐标轴的值域，并设置共用单元格。
	 */
	@Override
	protected void makeRedundance() {
		// Scopes are added X first, then Y, then size; an absent X or Y still receives a 0 to 0
		// scope, so Y is always the second scope added.
		boolean hasSizeMeasure = (getMyMarkParser().getSizeMeasureField() != null);

		if (_hasXAxisMeasure) {
			createAxis(_xAxisMeasureIdx, hasSizeMeasure);
		} else {
			_commonChart.addValueScope("0", "0");
		}
		
		if (_hasYAxisMeasure) {
			createAxis(_yAxisMeasureIdx, hasSizeMeasure);
		} else {
			_commonChart.addValueScope("0", "0");
		}
		
		if (hasSizeMeasure) {
			int zAxisMeasureidx = getMyMarkParser().getSizeFieldAtMeasures();
			// The size axis itself is never widened; the X and Y axes are widened only when
			// bubbles are drawn.
			createAxis(zAxisMeasureidx, false);
		}
		
		ChartCell cell = new ChartCell();
		cell.setChart(_commonChart);
		getTableView().setCommonCell(cell);
	}

	private void createAxis(int measureIdx, boolean isAddMore) {
		AnalyticalField field = getModelAssistantStructure().getMeasureField(measureIdx);
		String fieldTitle = field.getTitle(getI18nCtx());
		String fieldFormat = field.getUsableNumberFormat();
		
		// 创建每个散点图的指标坐标的值域范围
		Scope scope = getMeasureScope(measureIdx);
		BigDecimal minValue = scope.getMin();
		BigDecimal maxValue = scope.getMax();
		
		// Example: min 10 and max 50 give a span of 40 and a margin of 2, so the range becomes 8
		// to 52. The quotient keeps the span's scale with HALF_UP, so a span of 7 gives 0.35
		// rounded to 0, while a span of 7.0 gives 0.4.
		if (isAddMore) {
			// 两端各扩展值域跨度的1/20
			BigDecimal distance = maxValue.subtract(minValue);
			BigDecimal more = distance.divide(new BigDecimal(20), RoundingMode.HALF_UP);
			minValue = minValue.subtract(more);
			maxValue = maxValue.add(more);
		}
		
		String min = minValue.toString();
		String max = maxValue.toString();
		_commonChart.addValueScope(min, max, fieldTitle, fieldFormat);
	}
	
	@Override
	protected int getCellHeapSize() {
		// Set in prepareIteratorForFlatCuboid; it holds 0 before that method runs.
		return _estimatedHeapSizePerCell;
	}

	@Override
	protected boolean isCellMeasurable() {
		return false;
	}

	private Scope getXAxisScope() {
		return getMeasureScope(_xAxisMeasureIdx);
	}

	private Scope getYAxisScope() {
		return getMeasureScope(_yAxisMeasureIdx);
	}

	private Scope getZAxisScope() {
		// The size scope is found through the size measure's position in the measure list.
		int idx = getMyMarkParser().getSizeFieldAtMeasures();
		return getMeasureScope(idx);
	}

	/**
	 * 构造所有单元格共用的图形对象。
	 */
	private void makeCommonChart() {
		// Categories from the collection are added in hash order and only then sorted with the
		// locale-aware rule.
		_commonChart = new MultiSeriesChartModel();
		
		// 创建所有散点图的 Category 子表。
		Iterator<AbstractNormalChartModel.Category> it = _categoriesCollection.
				values().iterator();
		while (it.hasNext()) {
			AbstractNormalChartModel.Category category = it.next();
			_commonChart.addCategory(category);
		}
		
		// 按横坐标分类顺序排序
		_commonChart.sortCategories(getI18nCtx().getLanManager().getLocale());

		// Cateogry 分类顺序映射
		List<AbstractNormalChartModel.Category> categories = _commonChart.getCategoryList();
		int c = categories.size();
		// Maps each category's ordering value to its sorted position, so sorted categories A, B, C
		// give B the index 1; getCategoryIndex reads this map in createCell.
		for (int i = 0; i < c; i ++) {
			AbstractNormalChartModel.Category category = categories.get(i);
			_categoriesIndex.put(category.getOrderingValue(), i);
		}

		AnalyticalField categoryField = getMyMarkParser().getCategoryField();
		_commonChart.setCategoryTitle((categoryField==null)?
				null : categoryField.getTitle(getI18nCtx()));

		AnalyticalField colorField = getMyMarkParser().getColorField();
		if (colorField != null) {
			_commonChart.setSeriesFieldTitle(colorField.getTitle(getI18nCtx()));
			// Colors are assigned to every collected value first; the list is then narrowed to the
			// first 17 sorted values with a subList view.
			addAllSeriesColors(colorField);
			
			final int serierLimitedCount = 17;
			if (_seriesSortedList.size() > serierLimitedCount) {
				_seriesSortedList = _seriesSortedList.subList(0, serierLimitedCount);
			}
		}

		cutTooLargeChart(_commonChart);
	}

	/**
	 * 截短图形，使不超过本方法自定义的最大值。
	 * @param chart 图形。
	 */
	private void cutTooLargeChart(MultiSeriesChartModel chart) {
		// The limits of 2048 total coordinates and 16 series apply both to the common chart and to
		// each cell's chart.
		final int maxTotalCoord = 2 * 1024; 
		final int maxSeries = 16; 
		cutTooLarge(chart, maxTotalCoord, maxSeries);
	}

	/**
	 * 当以离散着色字段着色时，将所有系列值排序后写入到系列列表，并为其确定颜色。
	 * @param colorField 离散着色字段。
	 */
	private void addAllSeriesColors(AnalyticalField colorField) {
		// Values are sorted with the locale from the i18n context, formatted with the color
		// field's format, given a discrete color and appended in sorted order to the list created
		// in beforeFlatCuboid.
		List<AbstractChartModel.IOrderingSupported> sortedList =
				AbstractChartModel.toOrderedWrapList(_seriesCollection,
						getI18nCtx().getLanManager().getLocale());
		for (AbstractChartModel.IOrderingSupported orderingObject: sortedList) {
			Object seriesValue = orderingObject.getOrderingValue();
			String seriesName = formatValue(seriesValue, colorField);
			makeDiscreteColorValue(orderingObject, seriesName, colorField);
			_seriesSortedList.add(seriesValue);
		}
	}

	/**
	 * 从维度键中取出色彩字段上的值。
	 * @param dimKeyInCell 维度键。
	 * @return 色彩字段的维度值。
	 */
	private Object getSeriesValue(CompositeKey dimKeyInCell) {
		Object seriesValue;
		// The index is -1 when there is no color field; every caller checks for a color field
		// first.
		int idx = getMyMarkParser().getColorIndexAtCellDimensions();
		seriesValue = dimKeyInCell.getMember(idx);
		return seriesValue;
	}

	/**
	 * 从给出的维度键中取到横坐标字段上的值。
	 * 当维度键为空或没有横坐标字段时，返回 null 。
	 * @param dimKeyInCell 维度键。
	 * @return 横坐标字段上的值。
	 */
	private Object getCategoryValue(CompositeKey dimKeyInCell) {
		Object categoryValue;
		// With an empty key or no category field, every point falls under the single null
		// category.
		if (dimKeyInCell == null || dimKeyInCell.getMemberCount()==0 ||
				getMyMarkParser().getCategoryField()==null) {
			categoryValue = null;
		} else {
			int idx = getMyMarkParser().getCategoryIndexAtCellDimensions();
			categoryValue = dimKeyInCell.getMember(idx);
		}
		return categoryValue;
	}

	/**
	 * 取值为categoryValue的横坐标分类所在的索引。这个索引是一个有序索引，排序按
	 * _commonChart.sortCategories() 的方法完成。
	 * @param categoryValue category值。横坐标字段的值。
	 * @return 索引。注意0为底。
	 */
	private int getCategoryIndex(Object categoryValue) {
		// Valid only after makeCommonChart has filled _categoriesIndex; the stored Integer is
		// unboxed.
		int categoryIndex = _categoriesIndex.get(categoryValue);
		return categoryIndex;
	}

	/**
	 * 收集横坐标轴的所有取值。如果有横坐标字段，进行格式化，并且给出顺序（即 orderingValue ）。
	 * @param rawDimValue 维度值。
	 */
	private void collectCategory(Object rawDimValue) {
		// The first occurrence of a raw value wins; without a category field the Category is
		// stored with no ordering value, label or value set.
		if (!_categoriesCollection.containsKey(rawDimValue)) {
			AbstractNormalChartModel.Category categoryValue =
					new AbstractNormalChartModel.Category();
			AnalyticalField categoryField = getMyMarkParser().getCategoryField();
			if (categoryField != null) {
				String label = formatValue(rawDimValue, categoryField);
				categoryValue.setOrderingValue(rawDimValue);
				categoryValue.setLabel(label);
				String categoryText = encodeCategoryValue(rawDimValue, label);
				categoryValue.setValue(categoryText);
			}
			_categoriesCollection.put(rawDimValue, categoryValue);
		}
	}

	/**
	 * 散点图的标示解析器。
	 */
	private static class MarkParserForScatter extends AbstractMarkParser {

		/**
		 * Used only to list the cell dimension fields when the indices are resolved.
		 */
		private ModelAssistantStructure _mas;
		
		// 横坐标字段
		private AnalyticalField _categoryField;

		// 色彩字段。其值将会体现为系列字段的离散着色形式。
		private AnalyticalField _colorField;
		
		// 大小度量字段。
		private AnalyticalField _sizeMeasureField;

		// 横坐标字段在维度键中的索引。
		private int _categoryIndexAtCellDimensions = -1;
		
		// 色彩字段在维度键中的索引。
		private int _colorIndexAtCellDimensions = -1;

		// 大小字段在度量列表中的索引。
		private int _sizeIndexAtMeasures = -1;
		
		public MarkParserForScatter(ModelAssistantStructure mas) {
			_mas = mas;
		}

		/**
		 * 横坐标字段。
		 * @return 字段对象，或者 null 。
		 */
		public AnalyticalField getCategoryField() {
			return _categoryField;
		}
		
		/**
		 * 横坐标字段在网格单元格维度键中的索引。横坐标字段的值可以从网格单元格维度键
		 * 按此索引取到。
		 * @return 索引值，或 -1 表示没有横坐标字段。
		 */
		public int getCategoryIndexAtCellDimensions() {
			return _categoryIndexAtCellDimensions;
		}

		/**
		 * 色彩字段。此字段提供色彩，并体现为系列。
		 * @return 字段对象，或者 null 。
		 */
		public AnalyticalField getColorField() {
			return _colorField;
		}

		/**
		 * 系列字段在网格单元格维度键中的索引。系列字段的值可以从网格单元格维度键
		 * 按此索引取到。
		 * @return 索引值，或 -1 表示没有系列字段。
		 */
		public int getColorIndexAtCellDimensions() {
			return _colorIndexAtCellDimensions;
		}

		/**
		 * 气泡图的大小度量字段。此字段产生于大小标示。
		 * @return 字段对象，或者 null 。
		 */
		public AnalyticalField getSizeMeasureField() {
			return _sizeMeasureField;
		}

		/**
		 * 大小度量字段在度量列表中的索引。
		 * @return 索引值，或 -1 表示没有大小度量字段。
		 */
		public int getSizeFieldAtMeasures() {
			return _sizeIndexAtMeasures;
		}
		
		/**
		 * 解析大小、横坐标与色彩标示，并将所有度量设为显示。
		 * @param measureFields 参与分析的度量字段列表。
		 * @param whichMeasureToDraw 哪些度量需要显示的开关。
		 */
		@Override
		protected void confirmWhichMeasureToDraw(List<AnalyticalField> measureFields,
				boolean[] whichMeasureToDraw) {

			// 大小标示（即气泡度量字段）。
			int iMeasureSizeMarked = searchMarkAsMeasure("size");
			// The size measure's position is resolved within the list of measures taking part in
			// the analysis, which is what forMeasure and createCell compare against.
			if (iMeasureSizeMarked >= 0) {
				_sizeMeasureField = getModel().getField(iMeasureSizeMarked);
				_sizeIndexAtMeasures = getIndexAtMeasure(_sizeMeasureField, measureFields);
			}
			
			// 横坐标字段。
			int iDimensionBlankMarked = searchMarkAsDimension("blank");
			// The category field comes from the "blank" mark and the color field from the "color"
			// mark; either one may stay null.
			if (iDimensionBlankMarked >= 0) {
				_categoryField = getModel().getField(iDimensionBlankMarked);
			}
			
			// 色彩字段。
			int iDimensionColorMarked = searchMarkAsDimension("color");
			if (iDimensionColorMarked >= 0) {
				_colorField = getModel().getField(iDimensionColorMarked);
			}
			
			List<AnalyticalField> fields = _mas.getCellDimensionFields();
			// Fields are compared by identity; because of the else-if, a field that is both the
			// category and the color field gets only the category index, and the color index stays
			// -1.
			for (int i = 0; i < fields.size(); i ++) {
				AnalyticalField field = fields.get(i);
				if (field == _categoryField) {
					_categoryIndexAtCellDimensions = i;
				} else if (field == _colorField) {
					_colorIndexAtCellDimensions = i;
				}
			}
			
			// 所有度量都显示。
			for (int i = 0; i < whichMeasureToDraw.length; i ++) {
				whichMeasureToDraw[i] = true;
			}
		}
	}
}
