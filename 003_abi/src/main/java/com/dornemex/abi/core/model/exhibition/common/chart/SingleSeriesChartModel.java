/*
 * Single-series chart model: the constructor creates the category list and one unnamed series.
 * Data is added as category-and-node pairs, so category i always matches node i.
 */
package com.dornemex.abi.core.model.exhibition.common.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SingleSeriesChartModel extends AbstractNormalChartModel {

    /**
     * Covers one model, its series and ten category-and-node pairs.
     */
    public static final int RESERVED_MEMORY = HEAPZISE_OVERHEAD + Series.HEAPZISE_OVERHEAD
            + (Category.HEAPZISE_OVERHEAD + Node.HEAPZISE_OVERHEAD) * 10;

    public SingleSeriesChartModel() {
        super.createCategoryList();
        super.createOneSeries(null);
    }

    public Series getOnlyOneSeries() {
        return super.getSeries().get(0);
    }
    
    public Series addInfoSeries(String name) {
        return super.createOneInfoSeries(name);
    }

    /**
     * 同步生成排序后的Category, Node
     * 
     * @param category
     * @param node
     * @param sortingContext
     * */
    public void addDataWithSort(Category category, Node node, Locale sortingContext) {
        // The categories must already be in sorted order under this comparator, and addData calls
        // can break that order. The node goes in at the category's index, which keeps each pair
        // aligned.
        DefaultComparator comparator = new DefaultComparator(sortingContext);
        int idx = searchInsertingIndex(category, super.getCategories(), comparator);
        super.getCategories().add(idx, category);
        super.getSeries().get(0).getNodes().add(idx, node);
    }

    public void addData(Category category, Node node) {
        super.getCategories().add(category);
        super.getSeries().get(0).getNodes().add(node);
    }
    
    /**
     * Replaces any existing scopes with a new list holding only this one scope.
     */
    public void setValueScope(String min, String max) {
        AxisValueScope scope = new AxisValueScope();
        scope.setMin(min);
        scope.setMax(max);
        List<AxisValueScope> scopes = new ArrayList<AxisValueScope>();
        scopes.add(scope);
        super.setScopes(scopes);
    }
}
