/*
 * Runs a square model through an execute domain and keeps the resulting view, then answers export
 * questions about it: chart type, whether anything is shown, legend count, legend drawing
 * parameters and text direction. exeFromModel must be called first, because most other methods
 * read the view it stores. Legend body height is worked out on each execution, while the legend
 * count is worked out on first request and then cached.
 */
package com.dornemex.abi.export.common.model;

import com.dornemex.abi.common.i18n.DefaultI18nContext;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.SquareResultWrapper;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.exhibition.common.Legends;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.SingleSeriesChartModel;
import com.dornemex.abi.core.model.exhibition.square.GridChartModel;
import com.dornemex.abi.core.model.exhibition.square.Insights;
import com.dornemex.abi.core.model.exhibition.square.SquareView;
import com.dornemex.abi.domain.SquareExecuteDomain;
import com.dornemex.abi.export.chart.renderer.longer.CellRendererForLegend;

import java.awt.Color;
import java.util.Locale;

public class SquareViewAdapter {
	private SquareView squareView;
	private AbstractChartProperty chartProperty;
	/**
	 * One static instance that all adapters share as their starting font.
	 */
	private static ExFont DEFAULT_FONT = new ExFont();
	private ExFont font = DEFAULT_FONT;
	private int width = 300;
	private int height = 150;
	/**
	 * -1 means not yet counted; getLegendNumber replaces it on its first call.
	 */
	private int legendNumber = -1;
	private int legendWidth;
	private int legendGap = 9;
	
	private II18nContext _i18nContext;
	
	/**
	 * Twenty units per discrete color row, set by initLegendHeight; stays 0 when there is no
	 * discrete color legend.
	 */
	private int discreteColorLegendBodyHeight;
	
	public SquareViewAdapter(int width, int height, II18nContext i18) {
		this.width = width;
		this.height = height;
		// A missing context falls back to a simplified Chinese default, so _i18nContext is never
		// null afterwards.
		_i18nContext = i18 != null ? i18 : new DefaultI18nContext(Locale.SIMPLIFIED_CHINESE);
	}
	
	/**
	 * 执行SquareModel并初始化视图数据
	 * @param model
	 * @param executeDomain
	 * @throws AnalysisException
	 */
	public void exeFromModel(SquareModel model, SquareExecuteDomain executeDomain) throws AnalysisException {
		SquareResultWrapper result = executeDomain.execute(model);
		squareView = result.getSquareView();
		// Runs after squareView is assigned, because it reads the new view's legends.
		initLegendHeight();
		
		chartProperty = model.getChartModel().getChartProperty();
	}
	
	public boolean isChartMap() {
		return squareView.getChartType() == SquareChartType.Map;
	}
	
	public boolean isChartGIS() {
		return squareView.getChartType() == SquareChartType.GIS;
	}
	
	public boolean isEcharts() {
		return squareView.getChartType() == SquareChartType.EChartsDisplayer;
	}
	
	public AbstractChartProperty getProperty() {
		return chartProperty;
	}
	
	public AbstractChartModel getChartModel() {
		return squareView.getChart();
	}
	
	public SquareChartType getChartType() {
		return squareView.getChartType();
	}
	
	public Insights getBasicInsights() {
		return squareView.getBasicInsights();
	}
	
	/**
	 * A multi-series or single-series chart counts as empty when it has no categories, and a grid
	 * chart when it has no columns; any other chart type reports false.
	 */
	public boolean isNothingDisplay() {
		AbstractChartModel chartModel = squareView.getChart();
		boolean nothingDisplay = false;
		if (chartModel instanceof MultiSeriesChartModel) {
            MultiSeriesChartModel mlsModel = (MultiSeriesChartModel) chartModel;
            nothingDisplay = mlsModel.getCategories().isEmpty();
        } else if (chartModel instanceof SingleSeriesChartModel) {
            SingleSeriesChartModel sisModel = (SingleSeriesChartModel) chartModel;
            nothingDisplay = sisModel.getCategories().isEmpty();
        } else if (chartModel instanceof GridChartModel) {
           GridChartModel grdModel = (GridChartModel) chartModel;
            nothingDisplay = grdModel.getColumns().isEmpty();
        }
		
		return nothingDisplay;
	}
	
	/**
	 * Allows one row per discrete color plus one for the others bucket when that value is
	 * positive; for example, 4 colors with others 2 gives 5 rows, a height of 100.
	 */
	private void initLegendHeight()
	{
		if(squareView.getLegends()== null)
			return ;
		if(squareView.getLegends().getDiscreteColor() != null)
		{
			int iRows = squareView.getLegends().getDiscreteColor().getColors().size();
			if(squareView.getLegends().getDiscreteColor().getOthers() > 0)
				iRows ++;
			discreteColorLegendBodyHeight = iRows* 20;
		}
		
	}
	
	/**
	 * 获取图例分类项目个数
	 * @return int
	 */
	public int getLegendNumber()
	{
		// Counts only the discrete color legend, so the result is 0 or 1, and the first value is
		// kept for later calls.
		if(legendNumber==-1)
		{
			legendNumber =0;
			if(squareView.getLegends()!= null)
			{
				if(squareView.getLegends().getDiscreteColor()!=null)
					legendNumber++;
			}
		}
		return legendNumber;
	}
	
	/**
	 * 获取字体
	 * @return
	 */
	public ExFont getFont() {
		return font;
	}
	
	/**
	 * 获得图例渲染相关的参数对象
	 * @return
	 */
	public CellRendererForLegend.LegendRenderParameter getLegendRenderParameter()
	{
		// Legends may be null; a fresh parameter object is built on each call.
		Legends legends = squareView.getLegends();  
		
		CellRendererForLegend.LegendRenderParameter parameter = new CellRendererForLegend.LegendRenderParameter();
		parameter.setLegends(legends);
		parameter.setLegendGap(legendGap);
		parameter.setLegendWidth(legendWidth);
		parameter.setDiscreteColorLegendBodyHeight(discreteColorLegendBodyHeight);
		parameter.setBodyStyle(getLengendBodyStyle());
		parameter.setRTL(isRTL());
		return parameter;
		
	}
	
	/**
	 * Builds a new style on each call: white background, left aligned, with the other fields at
	 * ExStyle defaults such as middle vertical alignment and no wrap.
	 */
	private ExStyle getLengendBodyStyle()
	{
		ExStyle style = new ExStyle();
        style.setBackgroundColor(Color.WHITE);
        style.setHorizontalAlignment(ExAlign.LEFT);
		
        return style;
	}

	/**
	 * 是否为从右到左显示模式
	 * @return
	 */
	public boolean isRTL() {
		// Defers to the language manager; when none is available, the view is treated as left to
		// right.
		if (_i18nContext != null && _i18nContext.getLanManager() != null) {
			return _i18nContext.getLanManager().isRTL();
		}
		return false;
	}
}
