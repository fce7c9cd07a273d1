/*
 * Carries one chart result: its chart type, the chart model, legends, an empty-data flag, a
 * warning text and the basic insights. Each field has a plain setter and getter, and none of the
 * setters check or combine values.
 */
package com.dornemex.abi.core.model.exhibition.square;

import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.exhibition.common.Legends;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;

/**
 * 
 * 图表展数据结构
 * 
 */
@SuppressWarnings("serial")
public class SquareView {
    private SquareChartType chartType;
    private AbstractChartModel chart;
    
    private Legends legends;
    
    private Boolean dataEmpty;
    
    private String warning;
    
    // 修饰图之后的洞察
    private Insights basicInsights;
    
    public void setChartType(SquareChartType chartType) {
        this.chartType = chartType;
    }
    
    public SquareChartType getChartType() {
        return this.chartType;
    }

    public void setChart(AbstractChartModel chart) {
        this.chart = chart;
    }
    
    public AbstractChartModel getChart() {
        return this.chart;
    }
    
    public void setLegends(Legends legends) {
        this.legends = legends;
    }
    
    public Legends getLegends() {
        return this.legends;
    }
    
    /**
     * Stores TRUE or null, never FALSE, so a view with data carries no value here; isDataEmpty
     * maps null back to false.
     */
    public void setDataEmpty(boolean isDataEmpty) {
        this.dataEmpty = isDataEmpty ? Boolean.TRUE : null;
    }
    
    public boolean isDataEmpty() {
        return this.dataEmpty == null ? false : this.dataEmpty;
    }
    
    public String getWarning() {
        return this.warning;
    }
    
    /**
     * 设置如果图被渲染的话，将显示的警告信息。
     * 
     * @param warning
     */
    public void setWarning(String warning) {
        this.warning = warning;
    }
    
    public void setBasicInsights(Insights insights) {
        this.basicInsights = insights;
    }
    
    public Insights getBasicInsights() {
        return this.basicInsights;
    }
    
}
