/*
 * Maps each chart type name used in persisted models to the chart implementation class behind it.
 * toPersistance writes the constant's name, and fromPersistance turns such a name back into a
 * constant. SquareModel.fromXml uses that to pick the class whose no-argument constructor builds
 * the chart. Because the stored text is the constant name, renaming a constant changes what
 * existing files must contain. Reordering or adding constants does not.
 */
package com.dornemex.abi.core.model.analysis.square;

import com.dornemex.abi.core.model.analysis.square.chart.Area;
import com.dornemex.abi.core.model.analysis.square.chart.Bar;
import com.dornemex.abi.core.model.analysis.square.chart.Column;
import com.dornemex.abi.core.model.analysis.square.chart.CompositeChart;
import com.dornemex.abi.core.model.analysis.square.chart.CustomList;
import com.dornemex.abi.core.model.analysis.square.chart.Dial;
import com.dornemex.abi.core.model.analysis.square.chart.EChartsDisplayer;
import com.dornemex.abi.core.model.analysis.square.chart.Funnel;
import com.dornemex.abi.core.model.analysis.square.chart.Grid;
import com.dornemex.abi.core.model.analysis.square.chart.IndicatorCard;
import com.dornemex.abi.core.model.analysis.square.chart.Kpi;
import com.dornemex.abi.core.model.analysis.square.chart.Line;
import com.dornemex.abi.core.model.analysis.square.chart.Map;
import com.dornemex.abi.core.model.analysis.square.chart.MapGis;
import com.dornemex.abi.core.model.analysis.square.chart.PercentArea;
import com.dornemex.abi.core.model.analysis.square.chart.PercentStackedBar;
import com.dornemex.abi.core.model.analysis.square.chart.PercentStackedColumn;
import com.dornemex.abi.core.model.analysis.square.chart.Pie;
import com.dornemex.abi.core.model.analysis.square.chart.ProgressBar;
import com.dornemex.abi.core.model.analysis.square.chart.ProgressCircle;
import com.dornemex.abi.core.model.analysis.square.chart.ProgressColumn;
import com.dornemex.abi.core.model.analysis.square.chart.Radar;
import com.dornemex.abi.core.model.analysis.square.chart.RectTree;
import com.dornemex.abi.core.model.analysis.square.chart.Ring;
import com.dornemex.abi.core.model.analysis.square.chart.Rose;
import com.dornemex.abi.core.model.analysis.square.chart.Scatter;
import com.dornemex.abi.core.model.analysis.square.chart.StackedBar;
import com.dornemex.abi.core.model.analysis.square.chart.StackedColumn;
import com.dornemex.abi.core.model.analysis.square.chart.Sunburst;
import com.dornemex.abi.core.model.analysis.square.chart.Table;
import com.dornemex.abi.core.model.analysis.square.chart.Waterfall;

/**
 * Constant names and class names differ for some entries, such as KPI with Kpi, GIS with MapGis,
 * and Composite with CompositeChart. Only the constant name is ever written out.
 */
public enum SquareChartType {
	// 基本
	Column(Column.class), // 柱形图
	StackedColumn(StackedColumn.class), // 堆叠柱形图
	PercentStackedColumn(PercentStackedColumn.class), // 100%柱形图
	Bar(Bar.class), // 条形图
	StackedBar(StackedBar.class), // 堆叠条形图
	PercentStackedBar(PercentStackedBar.class), // 100%条形图
	Line(Line.class), // 折线图
	Area(Area.class), // 面积图
	PercentArea(PercentArea.class), // 百分比面积图
	Pie(Pie.class), // 饼图
	Ring(Ring.class), // 环形图
	Rose(Rose.class), // 玫瑰图
	KPI(Kpi.class), // KPI图
	Map(Map.class), // 地图
	GIS(MapGis.class), // 地图（GIS）
	Radar(Radar.class), // 雷达图
	ProgressBar(ProgressBar.class), // 小型进度条
	ProgressColumn(ProgressColumn.class), // 小型柱形图
	ProgressCircle(ProgressCircle.class), // 小型进度环
	// 复杂
	Composite(CompositeChart.class), // 组合图
	Grid(Grid.class), // 指标矩图
	CustomList(CustomList.class), // 多指标图
	Waterfall(Waterfall.class), // 瀑布图
	Funnel(Funnel.class), // 漏斗图
	Scatter(Scatter.class), // 散点图
	Dial(Dial.class), // 刻度表
	RectTree(RectTree.class), // 矩形树图
	Sunburst(Sunburst.class), // 旭日图
	EChartsDisplayer(EChartsDisplayer.class), // 自定义图表
	IndicatorCard(IndicatorCard.class), // 指标卡
	Table(Table.class) // 明细表
	;

	/**
	 * Set once by the constructor for each constant. SquareModel instantiates it reflectively, so
	 * each class needs an accessible no-argument constructor.
	 */
	private Class<? extends AbstractChart> _class;

	private SquareChartType(Class<? extends AbstractChart> clazz) {
		_class = clazz;
	}

	public Class<? extends AbstractChart> getChartClass() {
		return _class;
	}

	public String toPersistance() {
		// Relies on Enum.name(), which returns the exact declared constant name regardless of any
		// toString override.
		return name();
	}

	/**
	 * Parse from file; an unknown name falls back to Column.
	 */
	public static SquareChartType fromPersistance(String name) {
		try {
			// valueOf matches case-sensitively and throws for a null name as well as for an
			// unknown one. Both exceptions are caught, so null or differently cased text also
			// yields Column.
			return SquareChartType.valueOf(name);
		} catch (Exception ex) {
			return Column;
		}
	}

}
