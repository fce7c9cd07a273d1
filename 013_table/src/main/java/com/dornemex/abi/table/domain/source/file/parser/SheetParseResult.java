/*
 * Holds what parsing one sheet produced: column types, the column index-to-name map, merged cell
 * ranges, the total count and filters. The sheet name is fixed at construction and has no setter.
 * Every other field starts null until set, and each setter stores the reference it is given
 * without copying.
 */
package com.dornemex.abi.table.domain.source.file.parser;

import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.domain.source.file.excel07.cell.MergeCellRange;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 解析结果类.
 */
public class SheetParseResult {
    private String sheetName;

    private Map<String, Set<String>> colTypeMap;

    private Map<Integer, String> colIndexNameMap;

    private Map<String, MergeCellRange> mergeCells;

    /**
     * Boxed, so null means no count has been set, as distinct from a count of zero.
     */
    private Integer totalCount;

    private List<FilterItem> filters;

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public Map<String, MergeCellRange> getMergeCells() {
        return mergeCells;
    }

    public void setMergeCells(Map<String, MergeCellRange> mergeCells) {
        this.mergeCells = mergeCells;
    }

    public String getSheetName() {
        return sheetName;
    }

    public SheetParseResult(String sheetName) {
        this.sheetName = sheetName;
    }

    public Map<String, Set<String>> getColTypeMap() {
        return colTypeMap;
    }

    public void setColTypeMap(Map<String, Set<String>> colTypeMap) {
        this.colTypeMap = colTypeMap;
    }

    public Map<Integer, String> getColIndexNameMap() {
        return colIndexNameMap;
    }

    public void setColIndexNameMap(Map<Integer, String> colIndexNameMap) {
        this.colIndexNameMap = colIndexNameMap;
    }

    public List<FilterItem> getFilters() {
        return filters;
    }

    public void setFilters(List<FilterItem> filters) {
        this.filters = filters;
    }
}
