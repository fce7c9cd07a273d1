/*
 * Turns an analysis cuboid into pie-chart cells, one pie per row/column cell and drawn measure,
 * with slices taken from the color dimension and sized by the angle measure. beforeFlatCuboid
 * creates the splitter and configures PieCommonProcessor from the pie chart config.
 * prepareIteratorForFlatCuboid then standardizes each sub-cuboid and swaps every slice for a
 * sorted, top-N shell. flatCubeCell maps group items and collects size subtotals, and createCell
 * later reads the same standardized map to build each PieCell. _cuboidSpliter is shared by all of
 * these and by ProcessorDependance, so beforeFlatCuboid must run before the others.
 */
package com.dornemex.abi.core.flattening.longer;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.ParentChildDimensionMember;
import com.dornemex.abi.core.engine.SubCuboidKey;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.flattening.common.Scope;
import com.dornemex.abi.core.flattening.common.sort.AbstractSortProcessor;
import com.dornemex.abi.core.flattening.common.sort.PieCommonProcessor;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.longer.ParallelMeasureLayout;
import com.dornemex.abi.core.model.analysis.longer.preferences.ChartConfig;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.SingleSeriesChartModel;
import com.dornemex.abi.core.model.exhibition.longer.ICell;
import com.dornemex.abi.core.model.exhibition.longer.cell.PieCell;
import com.dornemex.abi.core.model.meta.DataType;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 饼图的数据铺平器
 */
public class FlatBuilderForPie extends AbstractFlatBuilder {
	/**
	 * Builds categories, sorts, keeps the top N and assigns colors, calling back into this builder
	 * through ProcessorDependance for subtotal checks, labels and colors.
	 */
	private PieCommonProcessor _processor = new PieCommonProcessor(new ProcessorDependance());
	/**
	 * Guards one-time setup, so the multi-pie flag comes from whichever sub-cuboid first reaches
	 * sortAndTopN with an angle mark.
	 */
	private boolean _isProcessorInited = false;
	private CuboidSpliter _cuboidSpliter;
	/**
	 * Recomputed for every sub-cuboid in prepareIteratorForFlatCuboid, so getCellHeapSize returns
	 * the value for the latest one.
	 */
	private int _estimatedHeapSizePerCell;

	@Override
	public HeaderForMeasure getTopRowForMeasureName(ParallelMeasureLayout pml) {
		// 如果不需要框架就不要了
		boolean noFrame = getModelAssistantStructure().getColumnDimensionFieldCount() == 0;
		// With no column dimension, one blank lane is reserved when any measure is drawn,
		// otherwise none; e.g. zero column fields and one drawn measure gives one blank lane.
		if (noFrame) {
			int moreLanes = (getDrawingMeasureCount() == 0) ? 0 : 1;
			HeaderForMeasure rltRow = new HeaderForMeasure(moreLanes, null);
			rltRow.asBlank(); // 全是空白即可，没有度量名称...
			return rltRow;
		}

		return new HeaderForMeasure(0, null); // 一条空白的空间也不需要
	}

	@Override
	public HeaderForMeasure getLeftColumnForMeasureName(ParallelMeasureLayout pml) {
		// 如果不需要框架就不要了
		boolean noFrame = getModelAssistantStructure().getRowDimensionFieldCount() == 0;
		// Same rule as the top row, keyed on row dimension count.
		if (noFrame) {
			int moreLanes = (getDrawingMeasureCount() == 0) ? 0 : 1;
			HeaderForMeasure rltColumn = new HeaderForMeasure(moreLanes, null);
			rltColumn.asBlank(); // 全是空白即可，没有度量名称...
			return rltColumn;
		}

		return new HeaderForMeasure(0, null); // 一条空白的空间也不需要
	}

	@Override
	protected AbstractMarkParser createMarkParser() {
		return new MarkParserForPie();
	}

	private MarkParserForPie getMyMarkParser() {
		// Relies on createMarkParser supplying a MarkParserForPie.
		return (MarkParserForPie) getMarkParser();
	}

	@Override
	protected void beforeFlatCuboid() {
		_cuboidSpliter = createCuboidSpliter();

		int sizeFieldIndex = getMyMarkParser().getSizeFieldIndexAtMeasure();
		// An index of -1 means no size mark, so no inner subtotal is opened.
		if (sizeFieldIndex >= 0) {
			_cuboidSpliter.openInsideSubtotal(sizeFieldIndex, sizeFieldIndex); // 只有在指定期有大小标记的时候，才有意义
		}

		// 决定类别字段的形式是分类型还是日期型
		AnalyticalField colorField = getMyMarkParser().getColorDimensionField();
		// A missing color field counts as a non-date category.
		_processor.setDateCategory(colorField == null ? false : colorField.getDataType() == DataType.DATE);

		// 初始化排序处理器
		// 默认从大到小
		ChartConfig cc = getChartConfig();
		ChartConfig.PieChartConfig pcc = (cc == null ? null : cc.getPieChartConfig());
		// Without a pie config, topN stays -1 and negatives are not hidden, so they are treated as
		// absolute values.
		int topN = (pcc == null ? -1 : pcc.getTopN());
		boolean isHideNegative = (pcc == null ? false : pcc.isHideNegative());
		_processor.setNegativeAsAbsolute(!isHideNegative);
		_processor.setAscendent(false);
		_processor.setTopN(topN);
		_processor.setOthersAsAnItem(true); // 不支持配置
	}

	@Override
	protected Iterator<CompositeKey> prepareIteratorForFlatCuboid(Cuboid cuboid, SubCuboidKey subCuboidTag)
			throws AnalysisException {

		// Must run before sortAndTopN, which reads and rewrites the standardized map for this tag.
		_cuboidSpliter.standardizingCuboid(cuboid, subCuboidTag, null);
		sortAndTopN(subCuboidTag);

		// Fixed per-cell overhead plus one category and one node per category; e.g. with 5
		// categories the category-plus-node cost is added 5 times. The count is read after
		// sorting, so it reflects the processor's categories at this point.
		_estimatedHeapSizePerCell = PieCell.HEAPZISE_OVERHEAD
				+ SingleSeriesChartModel.HEAPZISE_OVERHEAD
				+ AbstractNormalChartModel.Series.HEAPZISE_OVERHEAD
				+ (AbstractNormalChartModel.Category.HEAPZISE_OVERHEAD + AbstractNormalChartModel.Node.HEAPZISE_OVERHEAD)
				* _processor.getCategoryCount();
		// The keys are still the row/column keys, though sortAndTopN may have replaced the values
		// with shells.
		return _cuboidSpliter.getStandardizedCube(subCuboidTag).keySet().iterator();
	}

	@Override
	protected void flatCubeCell(SubCuboidKey subCuboidTag, boolean[] whichMeasureToDraw, CompositeKey dimKey) {
		// Each flagged measure yields one group item for this row/column key; only the angle
		// measure is flagged by the mark parser.
		for (int i = 0; i < whichMeasureToDraw.length; i++) {
			if (whichMeasureToDraw[i]) {
				GroupItem groupItem = createGroupItem(dimKey, subCuboidTag, i);
				mapping(dimKey, groupItem, -1);
			}
			// 在这个地方给尺寸度量采集数据
			if (i == getMyMarkParser().getSizeFieldIndexAtMeasure()) {// 因为饼图的大小标记显示采用的是加总，通过度量来看谁加总
				// The size check runs whether or not measure i is drawn, so the size measure's
				// scope covers the subtotal of every cell.
				Cuboid cuboidInCell = _cuboidSpliter.getStandardizedCube(subCuboidTag).get(dimKey);
				BigDecimal measureValue = _cuboidSpliter.getInsideSubtotal(cuboidInCell, i);
				Scope s = getMeasureScope(i);
				s.join(measureValue);
			}
		}
	}

	@Override
	protected void afterFlatCuboid() {
		// Runs once all sub-cuboids are flattened, so colors are assigned across every pie rather
		// than per cell.
		_processor.makeUnifiedColor();

		AnalyticalField colorField = getMyMarkParser().getColorDimensionField();
		if (colorField != null) {
			confirmDiscreteColorLegendTitleByField(colorField);
		}
	}

	@Override
	protected int getCellHeapSize() {
		return _estimatedHeapSizePerCell;
	}

	@Override
	protected ICell createCell(GroupItem item) {
		PieCell cell = new PieCell();
		CompositeKey dimKey = item.getDimensionKey();
		int measureIndex = item.getMeasureIndex();
		SingleSeriesChartModel chart = new SingleSeriesChartModel();
		cell.setChart(chart);

		AnalyticalField colorDimField = getMyMarkParser().getColorDimensionField();

		// Reads the map filled in prepareIteratorForFlatCuboid, so the cuboid here is the sorted
		// shell whenever an angle mark exists.
		Map<CompositeKey, Cuboid> rowColPartOfCuboid = _cuboidSpliter.getStandardizedCube(item.getSubCuboidTag());
		Cuboid cuboidInCell = rowColPartOfCuboid.get(dimKey);
		Iterator<CompositeKey> it = cuboidInCell.createDimensionKeyIterator();
		while (it.hasNext()) {// 把切片内的维度拿出来
			CompositeKey dimKeyInCell = it.next();
			// Without this skip, the inner subtotal opened for the size mark would show up as an
			// extra slice.
			if (_cuboidSpliter.isSubtotalKey(dimKeyInCell)) {// 如果是小计的key就会跳过
				continue;
			}

			Aggregator[] aggregators = cuboidInCell.getCellAggregators(dimKeyInCell);
			// measureIndex is the drawn measure recorded in the group item.
			Aggregator aggregator = aggregators[measureIndex];
			BigDecimal measureValue = aggregator.getNumberValue();

			// The category can be the merged "others" item produced by top-N.
			AbstractNormalChartModel.Category category = _processor.getCategory(dimKeyInCell);
			AbstractNormalChartModel.Node node = new AbstractNormalChartModel.Node();
			// A null aggregate yields an empty value string, while the text still goes through
			// formatNumber.
			node.setValue(measureValue == null ? "" : measureValue.toString());
			node.setText(formatNumber(measureValue, getModelAssistantStructure().getMeasureField(measureIndex)));
			chart.addData(category, node);
		}

		chart.setCategoryTitle(colorDimField == null ? null : colorDimField.getTitle(getI18nCtx()));

		chart.getOnlyOneSeries().setName(cuboidInCell.getMeasureField(measureIndex).getTitle(getI18nCtx()));
		chart.getOnlyOneSeries().setFormatString(
				cuboidInCell.getMeasureField(measureIndex).getUsableNumberFormat());

		// 哪个度量进行标记的显示
		int sizeFieldIndex = getMyMarkParser().getSizeFieldIndexAtMeasure();
		// The size ratio and text come from the cell's inner subtotal of the size measure, not
		// from any single slice.
		if (sizeFieldIndex >= 0) {
			AnalyticalField sizeField = getMyMarkParser().getSizeMeasureField();
			BigDecimal measureValue = _cuboidSpliter.getInsideSubtotal(cuboidInCell, sizeFieldIndex);
			cell.setSizeRatio(makeSizeValue(measureValue, sizeFieldIndex, sizeField));
			cell.setSizeText(formatNumber(measureValue, getModelAssistantStructure().getMeasureField(sizeFieldIndex)));
			cell.setSizeTitle(getMeasureTitle(sizeFieldIndex));
		}

		// 若分类太多导致单元格太大，则进行截断
		cutTooLarge(chart, 512, 16);

		return cell;
	}

	@Override
	protected boolean isCellMeasurable() {
		// Cells only have a measurable value when a size mark exists.
		return getMyMarkParser().getSizeFieldIndexAtMeasure() >= 0;
	}

	@Override
	protected BigDecimal getCellMeasurableValue(SubCuboidKey tag, CompositeKey dimKeyForRowCol, int measureIndex) {
		int sizeFieldIndex = getMyMarkParser().getSizeFieldIndexAtMeasure();
		// Returns null when there is no size mark, the tag has no standardized map, or the key is
		// absent.
		if (sizeFieldIndex >= 0) {
			Map<CompositeKey, Cuboid> cuboid = _cuboidSpliter.getStandardizedCube(tag);
			if (cuboid != null) {
				Cuboid cuboidInCell = cuboid.get(dimKeyForRowCol);
				if (cuboidInCell != null) {
					return _cuboidSpliter.getInsideSubtotal(cuboidInCell, sizeFieldIndex);
				}
			}
		}

		return null;
	}

	/*
	 * 用每个切片的CuboidShell副本替换原切片，并按角度度量在副本中排序、取前N项
	 */
	private void sortAndTopN(SubCuboidKey subCuboidTag) throws AnalysisException {
		int angleMeasureIndex = getMyMarkParser().getAngleFieldIndexAtMeasure();
		// Without an angle measure, slices keep their standardized order and are not cut to top N.
		if (angleMeasureIndex < 0) {
			return;
		}

		// 初始化排序器
		Map<CompositeKey, Cuboid> stanardizedCube = _cuboidSpliter.getStandardizedCube(subCuboidTag);
		Set<Map.Entry<CompositeKey, Cuboid>> entrySet = stanardizedCube.entrySet();
		if (!_isProcessorInited) {
			_isProcessorInited = true;

			// More than one row/column cell in the first sub-cuboid marks the chart as multi-pie.
			_processor.setMultiPie(entrySet.size() > 1);
			_processor.setAngleMeasureIndex(angleMeasureIndex);
		}

		Iterator<Map.Entry<CompositeKey, Cuboid>> itDimKeyForRowCol = entrySet.iterator();
		while (itDimKeyForRowCol.hasNext()) {
			Map.Entry<CompositeKey, Cuboid> stanardizedCubeEntry = itDimKeyForRowCol.next();

			Cuboid cuboidInCell = stanardizedCubeEntry.getValue();
			AbstractSortProcessor.CuboidShell insteadCuboid = PieCommonProcessor.copyCuboidShellFrom(cuboidInCell);
			// Replacing the value of an existing key leaves the key set being iterated unchanged.
			stanardizedCube.put(stanardizedCubeEntry.getKey(), insteadCuboid);

			// Reads from the original slice and writes the sorted, trimmed result into its
			// replacement.
			_processor.sortAndTopN(cuboidInCell, insteadCuboid);
		}
	}

	/**
	 * 解析饼图的颜色、角度、大小标记
	 */
	private static class MarkParserForPie extends AbstractMarkParser {
		private AnalyticalField _colorField;
		private AnalyticalField _sizeField;
		/**
		 * Both indices stay -1 when the matching mark is absent.
		 */
		private int _sizeAttrIndexAtMeasure = -1;
		private int _angleAttrIndexAtMeasure = -1;

		public int getAngleFieldIndexAtMeasure() {
			return _angleAttrIndexAtMeasure;
		}

		public int getSizeFieldIndexAtMeasure() {
			return _sizeAttrIndexAtMeasure;
		}

		public AnalyticalField getColorDimensionField() {
			return _colorField;
		}

		public AnalyticalField getSizeMeasureField() {
			return _sizeField;
		}

		@Override
		protected void confirmWhichMeasureToDraw(List<AnalyticalField> measureFields, boolean[] whichMeasureToDraw) {
			List<AnalyticalField> markFields = getModel().getFields();

			int idx = searchMarkAsDimension("color");
			if (idx >= 0) {
				_colorField = markFields.get(idx);
			}

			idx = searchMarkAsMeasure("angle");
			if (idx >= 0) {
				AnalyticalField field = markFields.get(idx);
				int idxAtMeasure = getIndexAtMeasure(field, measureFields);
				if (idxAtMeasure >= 0) {
					whichMeasureToDraw[idxAtMeasure] = true;
				}
				_angleAttrIndexAtMeasure = idxAtMeasure;
			}

			idx = searchMarkAsMeasure("size");
			if (idx >= 0) {
				_sizeField = markFields.get(idx);
				_sizeAttrIndexAtMeasure = getIndexAtMeasure(_sizeField, measureFields);
			}
		}
	}

	/**
	 * Bridges the processor to this builder's locale, subtotal check, color and formatting
	 * helpers.
	 */
	private class ProcessorDependance implements PieCommonProcessor.IDependance {

		@Override
		public Locale getI18nContext() {
			return getI18nCtx().getLanManager().getLocale();
		}

		@Override
		public boolean isSubtotal(CompositeKey dimKey) {
			return _cuboidSpliter.isSubtotalKey(dimKey);
		}

		@Override
		public String makeDiscreteColor(AbstractChartModel.IOrderingSupported object, String text) {
			return makeDiscreteColorValue(object, text, getMyMarkParser().getColorDimensionField());
		}

		@Override
		public AbstractNormalChartModel.Category createCategory(Object categoryValue) {
			String label;
			String value;
			// The "others" item gets a localized label, falling back to the default text, and a
			// value that encodes every member it absorbed.
			if (categoryValue instanceof AbstractSortProcessor.OthersMember) {// 结果中，“其它”的数据项
				label = Messages.getLangMessage(getI18nCtx(), "others", "其它");

				Set<Object> members = ((AbstractSortProcessor.OthersMember) categoryValue).getAllRealMembers();
				value = encodeCategoryValue(members);
			} else {
				label = parseCategoryLabel(categoryValue);
				value = encodeCategoryValue(categoryValue, label);
			}

			AbstractNormalChartModel.Category category = new AbstractNormalChartModel.Category();
			category.setLabel(label);
			category.setValue(value);

			return category;
		}

		private String parseCategoryLabel(Object categoryValue) {
			String label;
			// Parent-child members show their display value, or an empty label when it is null.
			if (categoryValue instanceof ParentChildDimensionMember) {
				ParentChildDimensionMember pcdm = (ParentChildDimensionMember) categoryValue;
				label = (pcdm.getDisplayValue() == null ? "" : pcdm.getDisplayValue().toString());
			} else {
				label = formatCategoryLabel(categoryValue);
			}
			return label;
		}

		private String formatCategoryLabel(Object categoryValue) {
			AnalyticalField colorField = getMyMarkParser().getColorDimensionField();
			// With no color field, the raw value's text is used, or an empty label for null.
			if (colorField == null) {
				return (categoryValue == null ? "" : categoryValue.toString());
			}

			return formatValue(categoryValue, colorField);
		}
	}

}
