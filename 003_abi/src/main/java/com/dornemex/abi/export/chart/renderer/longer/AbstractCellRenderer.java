/*
 * Holds the per-cell input for chart export renderers and the shared logic that merges chart data
 * from a source cell into the model a renderer draws. A caller fills a CellRenderParameter with
 * the chart config, the cell model, the source cell, the Graphics target, the style, the direction
 * and the RTL flag, then hands it to a subclass's draw. Before drawing, subclasses call
 * fillCellModelData to copy non-empty titles, categories, series attributes and value scopes from
 * the source chart into the target chart. The config adapters substitute default objects for null
 * sub-configs, so renderers need no null checks.
 */
package com.dornemex.abi.export.chart.renderer.longer;

import com.dornemex.abi.core.model.analysis.longer.preferences.ChartConfig;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.SingleSeriesChartModel;
import com.dornemex.abi.core.model.exhibition.longer.DrawInfo;
import com.dornemex.abi.core.model.exhibition.longer.ICell;
import com.dornemex.abi.export.common.model.ExStyle;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

abstract public class AbstractCellRenderer {
	/**
	 * 导出的单元格数据对象
	 */
	public static class CellRenderParameter {
		/**
		 * 图表配置，文本表格
		 */
		private ChartConfigAdpter chartConfigAdpter;
		/**
		 * 导出数据模型，动态表格
		 */
		private Object cellModel;
		/**
		 * 浏览态表格模型，数据源
		 */
		private ICell commonCell;
		/**
		 * 导出画布引用
		 */
		private Graphics jdkGraphics;
		/**
		 * 导出的单元格样式
		 */
		private ExStyle cellStyle;
		/**
		 * 表头方向
		 */
		private DrawInfo.Direction direction;
		/**
		 * 是否从右侧开始 Right To Left
		 */
		private boolean rtl;

		/**
		 * Returns null until setChartConfig has been called, so it must be set before any renderer
		 * reads label settings.
		 */
		public ChartConfigAdpter getChartConfig() {
			return this.chartConfigAdpter;
		}

		public void setChartConfig(ChartConfig chartConfig) {
			// A new adapter is built on each call, so a label-in-bar flag set on the previous
			// adapter does not carry over.
			this.chartConfigAdpter = new ChartConfigAdpter(chartConfig);
		}

		public Object getCellModel() {
			return this.cellModel;
		}

		public void setCellModel(Object cellModel) {
			this.cellModel = cellModel;
		}

		public ICell getCommonCell() {
			return this.commonCell;
		}

		public void setCommonCell(ICell commonCell) {
			this.commonCell = commonCell;
		}

		public Graphics getJdkGraphics() {
			return this.jdkGraphics;
		}

		public void setJdkGraphics(Graphics jdkGraphics) {
			this.jdkGraphics = jdkGraphics;
		}

		public DrawInfo.Direction getDirection() {
			return direction;
		}

		public void setDirection(DrawInfo.Direction direction) {
			this.direction = direction;
		}

		public ExStyle getCellStyle() {
			return this.cellStyle;
		}

		public void setCellStyle(ExStyle cellStyle) {
			this.cellStyle = cellStyle;
		}

		public boolean isRTL() {
			return this.rtl;
		}

		public void setRTL(boolean rtl) {
			this.rtl = rtl;
		}

	}

	/**
	 * 复制主配置页签内容，含如下内容：
	 * 1、是否显示数据标签
	 * 2、图表类型为饼图时：是否隐藏负值分类、是否显示“前N项数据”、数据标签格式
	 * 3、图表类型为 Treemap 时：是否隐藏负值分类
	 */
	public static class ChartConfigAdpter {
		/**
		 * 对象模型
		 */
		private ChartConfig chartConfig;
		/**
		 * 标签是否在图形内部
		 */
		private boolean isLabelInBar = false;

		/**
		 * A null config becomes a fresh default ChartConfig, so the getters below need no null
		 * check of their own.
		 */
		public ChartConfigAdpter(ChartConfig chartConfig) {
			if (chartConfig == null) {
				this.chartConfig = new ChartConfig();
			} else {
				this.chartConfig = chartConfig;
			}
		}

		public boolean isShowLabel() {
			return this.chartConfig.isShowLabel();
		}

		public PieChartConfigAdpter getPieChartConfig() {
			// Builds a new adapter on every call and falls back to a default PieChartConfig when
			// none is configured.
			return new PieChartConfigAdpter(chartConfig.getPieChartConfig() != null ? chartConfig.getPieChartConfig() : new ChartConfig.PieChartConfig());
		}

		public RectTreeChartConfigAdpter getRectTreeChartConfig() {
			return new RectTreeChartConfigAdpter(chartConfig.getRectTreeChartConfig() != null ? chartConfig.getRectTreeChartConfig() : new ChartConfig.RectTreeChartConfig());
		}

		/**
		 * This flag lives only in the adapter and starts false; it is not read from ChartConfig
		 * and is passed to the bar drawer as is.
		 */
		public boolean isLabelInBar() {
			return this.isLabelInBar;
		}

		public void setLabelInBar(boolean isLabelInBar) {
			this.isLabelInBar = isLabelInBar;
		}

	}

	/**
	 * Treemap 配置项，含是否隐藏负值分类
	 */
	public static class RectTreeChartConfigAdpter {
		/**
		 * 对象模型
		 */
		private ChartConfig.RectTreeChartConfig config;

		public RectTreeChartConfigAdpter(ChartConfig.RectTreeChartConfig config) {
			this.config = config;
		}

		public boolean isHideNegative() {
			return config.isHideNegative();
		}

	}

	/**
	 * 饼图配置项，含是否隐藏负值分类、是否显示“前N项数据”、数据标签格式
	 */
	public static class PieChartConfigAdpter {
		/**
		 * 对象模型
		 */
		private ChartConfig.PieChartConfig config;
		/**
		 * 未配置数据标签格式时使用的默认值
		 */
		private int defaultLabelType = 2;

		public PieChartConfigAdpter(ChartConfig.PieChartConfig config) {
			this.config = config;
		}

		public int getTopN() {
			return config.getTopN();
		}

		public boolean isHideNegative() {
			return config.isHideNegative();
		}

		public int getLabelType() {
			// The default of 2 is used only when the configured label type is null; any configured
			// value, including zero, is returned unchanged.
			return config.getLabelType() != null ? config.getLabelType() : defaultLabelType;
		}

	}

	/**
	 * XY轴图表模型，复制非空对象
	 */
	protected void fillCellModelData(SingleSeriesChartModel modelAtCommonCell, SingleSeriesChartModel modelAtCell) {
		// Titles, categories and series are merged first, and the value range is then taken only
		// from the source's first scope. For source scopes [0..10, 5..20], the target gets min 0
		// and max 10; a null first scope leaves the target's range as it was.
		mergeNormalChartModel(modelAtCommonCell, modelAtCell);

		List<AbstractNormalChartModel.AxisValueScope> scopes = modelAtCommonCell.getScopes();
		if (scopes != null && !scopes.isEmpty()) {
			AbstractNormalChartModel.AxisValueScope scope = scopes.get(0);
			if (scope != null) {
				modelAtCell.setValueScope(scope.getMin(), scope.getMax());
			}
		}
	}

	/**
	 * 复数系列图表模型，复制非空对象
	 */
	protected void fillCellModelData(MultiSeriesChartModel modelAtCommonCell, MultiSeriesChartModel modelAtCell) {
		//---------复制父类对象
		mergeNormalChartModel(modelAtCommonCell, modelAtCell);

		//---------复制子类对象
		List<AbstractNormalChartModel.AxisValueScope> scopes = modelAtCommonCell.getScopes();
		if (scopes != null && scopes.size() > 0) {
			// When the target has no scope list, each source scope is appended as a new min/max
			// pair.
			if (modelAtCell.getScopes() == null) {
				for (AbstractNormalChartModel.AxisValueScope scope : scopes) {
					modelAtCell.addValueScope(scope.getMin(), scope.getMax());
				}
			} else {
				//节省内存，不new值域对象
				int len = scopes.size();
				List<AbstractNormalChartModel.AxisValueScope> scopesAtCell = modelAtCell.getScopes();
				// Target scopes are updated in place by index and the rest are appended. A source
				// of three scopes against a target of two overwrites indexes 0 and 1 and adds
				// index 2; target scopes beyond the source's count are kept.
				for (int i = 0; i < len; i++) {
					AbstractNormalChartModel.AxisValueScope oScope = scopes.get(i);
					if (i < scopesAtCell.size()) {
						AbstractNormalChartModel.AxisValueScope oMyScope = scopesAtCell.get(i);
						oMyScope.setMin(oScope.getMin());
						oMyScope.setMax(oScope.getMax());
					} else {
						modelAtCell.addValueScope(oScope.getMin(), oScope.getMax());
					}
				}
			}
		}

	}

	/**
	 * Only non-empty values are copied, so a blank title or an empty list on the source never
	 * clears what the target already holds.
	 */
	private void mergeNormalChartModel(AbstractNormalChartModel modelAtCommonCell, AbstractNormalChartModel modelAtCell) {
		String sValueAtCommonCell = modelAtCommonCell.getCategoryTitle();
		if (sValueAtCommonCell != null && !sValueAtCommonCell.isEmpty()) {
			modelAtCell.setCategoryTitle(sValueAtCommonCell);
		}

		sValueAtCommonCell = modelAtCommonCell.getSeriesFieldTitle();
		if (sValueAtCommonCell != null && !sValueAtCommonCell.isEmpty()) {
			modelAtCell.setSeriesFieldTitle(sValueAtCommonCell);
		}

		List<AbstractNormalChartModel.Category> arrCategory = modelAtCommonCell.getCategories();
		if (arrCategory != null && arrCategory.size() > 0) {
			// The source's category list is passed to the target's setter as a whole rather than
			// merged item by item.
			modelAtCell.setCategories(arrCategory);
		}

		List<AbstractNormalChartModel.Series> arrSeries = modelAtCommonCell.getSeries();
		if (arrSeries != null && arrSeries.size() > 0) {
			int len = arrSeries.size();
			List<AbstractNormalChartModel.Series> arrSeriesAtCell = modelAtCell.getSeries();
			// A target with no series list gets a new list sized to the source count, which is
			// stored on the target after the loop.
			if (arrSeriesAtCell == null) {
				arrSeriesAtCell = new ArrayList<AbstractNormalChartModel.Series>(len);
			}
			// Series are matched by index. An existing non-null target series is reused, a null
			// slot is replaced, and an index past the target's end gets a new series appended;
			// each new series starts with an empty node list. Target series beyond the source's
			// count stay untouched.
			for (int i = 0; i < len; i++) {
				AbstractNormalChartModel.Series oSeries = arrSeries.get(i);
				AbstractNormalChartModel.Series oMySeries;
				if (i < arrSeriesAtCell.size()) {
					oMySeries = arrSeriesAtCell.get(i);
					if (oMySeries == null) {
						oMySeries = new AbstractNormalChartModel.Series();
						oMySeries.setNodes(new ArrayList<AbstractNormalChartModel.INode>());
						arrSeriesAtCell.set(i, oMySeries);
					}
				} else {
					oMySeries = new AbstractNormalChartModel.Series();
					oMySeries.setNodes(new ArrayList<AbstractNormalChartModel.INode>());
					arrSeriesAtCell.add(oMySeries);
				}
				mergeSeries(oSeries, oMySeries);
			}
			modelAtCell.setSeries(arrSeriesAtCell);
		}
	}

	private void mergeSeries(AbstractNormalChartModel.Series modelAtCommonCell, AbstractNormalChartModel.Series modelAtCell) {
		String valueAtCommonCell = modelAtCommonCell.getColor();
		if (valueAtCommonCell != null && !valueAtCommonCell.isEmpty()) {
			modelAtCell.setColor(valueAtCommonCell);
		}
		valueAtCommonCell = modelAtCommonCell.getName();
		if (valueAtCommonCell != null && !valueAtCommonCell.isEmpty()) {
			modelAtCell.setName(valueAtCommonCell);
		}
		String value = modelAtCommonCell.getSeriesFieldValue();
		String text = modelAtCommonCell.getSeriesFieldText();
		// Unlike the other fields, value and text are set as a pair whenever either is non-null,
		// even when the other is null or empty.
		if (value != null || text != null) {
			modelAtCell.setSeriesFieldValueText(value, text);
		}
		valueAtCommonCell = modelAtCommonCell.getFormatString();
		if (valueAtCommonCell != null && !valueAtCommonCell.isEmpty()) {
			modelAtCell.setFormatString(valueAtCommonCell);
		}
	}

	/**
	 * 在画布上绘制图表模型内容
	 */
	abstract public Object draw(CellRenderParameter parameter);

}
