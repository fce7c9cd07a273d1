/*
 * Multi-series chart model that callers build up step by step. The constructor creates an empty
 * category list. Series, info series, value scopes and per-axis paintable-line lists are created
 * on first add and appended in call order.
 */
package com.dornemex.abi.core.model.exhibition.common.chart;

import java.util.ArrayList;
import java.util.List;

public class MultiSeriesChartModel extends AbstractNormalChartModel {

    public MultiSeriesChartModel() {
        super.createCategoryList();
    }
    
    public void addCategory(Category category) {
        super.getCategories().add(category);
    }
    
    public List<Category> getCategoryList(){
        return super.getCategories();
    }
    
    public Series addSeries(String name) {
        return super.createOneSeries(name);
    }
    
    public Series addInfoSeries(String name) {
        return super.createOneInfoSeries(name);
    }

    /**
     * Before the first addSeries the series list is null, so this throws NullPointerException.
     */
    public Series getSeries(int idx) {
        return super.getSeries().get(idx);
    }
    
    public AxisValueScope addValueScope(String min, String max) {
        return addValueScope(min, max, null, null);
    }
    
    /**
     * Creates the scope list on the first call; each call appends one scope, so its index follows
     * call order.
     */
    public AxisValueScope addValueScope(String min, String max, String scopeTitle, String formatString) {
        List<AxisValueScope> scopes = super.getScopes();
        if (scopes == null) {
            scopes = new ArrayList<AxisValueScope>();
            super.setScopes(scopes);
        }
        AxisValueScope scope = new AxisValueScope();
        scope.setMin(min);
        scope.setMax(max);
        scope.setTitle(scopeTitle);
        scope.setFormatString(formatString);
        scopes.add(scope);
        return scope;
    }
    
    /**
     * Appends and returns a new empty list for the next axis; callers add PaintableLine entries to
     * it directly.
     */
    public List<PaintableLine> createOneAxisPaintableLines() {
        List<List<PaintableLine>> plss = super.getPaintableLines();
        if (plss == null) {
            plss = new ArrayList<List<PaintableLine>>();
            super.setPaintableLines(plss);
        }
        List<PaintableLine> pls = new ArrayList<PaintableLine>();
        plss.add(pls);
        return pls;
    }
}
