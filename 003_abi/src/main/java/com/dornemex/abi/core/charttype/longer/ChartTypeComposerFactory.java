/*
 * Maps each chart type to a coupler that wraps a FlatBuilder constructor reference. Every call
 * returns a new coupler, and its createFlatBuilder makes a fresh builder each time. The three
 * coupler kinds differ only in the hooks they override. Header-only types keep mark dimensions out
 * of the cell, and in-cell types keep the base behaviour. Line-like types also move an innermost
 * dimension into the cell and draw only the axis measures.
 */
package com.dornemex.abi.core.charttype.longer;

import com.dornemex.abi.core.flattening.longer.AbstractFlatBuilder;
import com.dornemex.abi.core.flattening.longer.FlatBuilderForArea;
import com.dornemex.abi.core.flattening.longer.FlatBuilderForBar;
import com.dornemex.abi.core.flattening.longer.FlatBuilderForHeatMap;
import com.dornemex.abi.core.flattening.longer.FlatBuilderForLine;
import com.dornemex.abi.core.flattening.longer.FlatBuilderForMultiLine;
import com.dornemex.abi.core.flattening.longer.FlatBuilderForPie;
import com.dornemex.abi.core.flattening.longer.FlatBuilderForRectTree;
import com.dornemex.abi.core.flattening.longer.FlatBuilderForScatter;
import com.dornemex.abi.core.flattening.longer.FlatBuilderForTable;
import com.dornemex.abi.core.model.analysis.longer.ChartType;

import java.util.function.Supplier;

/**
 * 交叉分析图表类型到耦合器的对照
 */
public class ChartTypeComposerFactory {

	private ChartTypeComposerFactory() {
	}

	/**
	 * @param chartType 图表类型，null按文本表
	 */
	public static AbstractChartTypeCoupler getInstance(ChartType chartType) {
		if (chartType == null) {
			// Null is mapped to Table before the switch, because switching on a null enum throws
			// NullPointerException.
			chartType = ChartType.Table;
		}
		switch (chartType) {
		case Line:
			return new LineSimilarCoupler(FlatBuilderForLine::new);
		case MultiLine:
			return new LineSimilarCoupler(FlatBuilderForMultiLine::new);
		case Area:
			return new LineSimilarCoupler(FlatBuilderForArea::new);
		case Bar:
		// Bar and StackBar fall through to the same coupler and builder here.
		case StackBar:
			return new HeadOnlyCoupler(FlatBuilderForBar::new);
		case HeatMap:
			return new HeadOnlyCoupler(FlatBuilderForHeatMap::new);
		case Pie:
			return new InCellCoupler(FlatBuilderForPie::new);
		case Scatter:
			return new InCellCoupler(FlatBuilderForScatter::new);
		case TreeMap:
			return new InCellCoupler(FlatBuilderForRectTree::new);
		case Table:
		// Any type without its own case also gets the table coupler.
		default:
			return new HeadOnlyCoupler(FlatBuilderForTable::new);
		}
	}

	/**
	 * 单元格按行列维度成员直接取值，没有单元格内维度
	 */
	private static class HeadOnlyCoupler extends AbstractChartTypeCoupler {
		private final Supplier<AbstractFlatBuilder> _builder;

		HeadOnlyCoupler(Supplier<AbstractFlatBuilder> builder) {
			_builder = builder;
		}

		@Override
		public AbstractFlatBuilder createFlatBuilder() {
			return _builder.get();
		}

		@Override
		protected boolean isMarkDimensionInCell() {
			return false;
		}
	}

	/**
	 * 标记上的维度在单元格内展开为一个完整图表
	 */
	private static class InCellCoupler extends AbstractChartTypeCoupler {
		private final Supplier<AbstractFlatBuilder> _builder;

		InCellCoupler(Supplier<AbstractFlatBuilder> builder) {
			_builder = builder;
		}

		@Override
		public AbstractFlatBuilder createFlatBuilder() {
			return _builder.get();
		}
	}

	/**
	 * 折线、面积类：对侧最内层维度作分类轴，单元格内绘制坐标轴上的度量
	 */
	private static class LineSimilarCoupler extends InCellCoupler {
		/**
		 * Inherits the supplier and the mark-dimension behaviour from InCellCoupler, so mark
		 * dimensions enter the cell after the category dimension.
		 */
		LineSimilarCoupler(Supplier<AbstractFlatBuilder> builder) {
			super(builder);
		}

		@Override
		protected boolean isInnermostDimensionAsCategory() {
			return true;
		}

		@Override
		protected int getMeasureFieldCountForCell(int axisMeasureCount, int allMeasureCount) {
			return axisMeasureCount;
		}
	}
}
