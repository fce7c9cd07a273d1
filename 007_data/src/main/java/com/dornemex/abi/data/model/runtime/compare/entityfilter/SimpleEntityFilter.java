/*
 * Leaf node of an entity filter tree that holds a filter name, a filter string and the value
 * compared against. All three are set once in the constructor and only read afterwards.
 */
package com.dornemex.abi.data.model.runtime.compare.entityfilter;

/**
 * 仅用于对值进行简单内存过滤，
 * 
 *
 */
public class SimpleEntityFilter implements IEntityFilter {
    private String filterName;
    private String filterString;
    private Object comparedValue;

    public SimpleEntityFilter(String filterName, String filterString, Object comparedValue) {
        this.filterName = filterName;
        this.filterString = filterString;
        this.comparedValue = comparedValue;
    }

    public String getFilterName() {
        return filterName;
    }

    public String getFilterString() {
        return filterString;
    }

    public Object getComparedValue() {
        return comparedValue;
    }

}
