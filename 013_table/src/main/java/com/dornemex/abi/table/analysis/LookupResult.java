/*
 * Carries the outcome of a lookup run: the merged rows, the property list whose positions match
 * the row entries, and a list of messages. The full constructor stores the given lists by
 * reference and replaces a null message list with an empty one. The no-argument constructor starts
 * all three lists empty.
 */
package com.dornemex.abi.table.analysis;

import com.dornemex.abi.data.model.designtime.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * 查找替换结果
 */
public class LookupResult {

    private List<Object[]> mergedData;
    private List<Property> mergedProperties;
    private List<String> errors;

    public LookupResult() {
        this.mergedData = new ArrayList<Object[]>();
        this.mergedProperties = new ArrayList<Property>();
        this.errors = new ArrayList<String>();
    }

    public LookupResult(List<Object[]> mergedData, List<Property> mergedProperties, List<String> errors) {
        this.mergedData = mergedData;
        this.mergedProperties = mergedProperties;
        this.errors = errors != null ? errors : new ArrayList<String>();
    }

    public List<Object[]> getMergedData() {
        return mergedData;
    }

    public void setMergedData(List<Object[]> mergedData) {
        this.mergedData = mergedData;
    }

    public List<Property> getMergedProperties() {
        return mergedProperties;
    }

    public void setMergedProperties(List<Property> mergedProperties) {
        this.mergedProperties = mergedProperties;
    }

    public List<String> getErrors() {
        return errors;
    }

    /**
     * Unlike the constructor, this setter stores null as given.
     */
    public void setErrors(List<String> errors) {
        this.errors = errors;
    }
}
