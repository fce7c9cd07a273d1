package com.dornemex.abi.data.domain.source.file.parser;

import com.dornemex.abi.data.domain.source.file.excel07.cell.MergeCellRange;
import com.dornemex.abi.data.model.designtime.FilterItem;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * excel工作表解析结果<br>
 */
public class SheetParseResult {

    /**
     * Only sheetName is set at construction. Every other field stays null until its setter is
     * called.
     */
    private String sheetName;
    /**
     * Setters store the given collections as passed and getters return the same instances, so
     * changes made by either side are visible to the other.
     */
    private Map<String, Set<String>> colTypeMap;
    private Map<Integer, String> colIndexNameMap;
    private Map<String, MergeCellRange> mergeCells;
    /**
     * Boxed so that an unset count stays null rather than reading as zero.
     */
    private Integer totalCount;
    private List<FilterItem> filters;

    /**
     * @return the totalCount
     */
    public Integer getTotalCount() {
        return totalCount;
    }

    /**
     * @param totalCount the totalCount to set
     */
    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * @return the mergeCells
     */
    public Map<String, MergeCellRange> getMergeCells() {
        return mergeCells;
    }

    /**
     * @param mergeCells the mergeCells to set
     */
    public void setMergeCells(Map<String, MergeCellRange> mergeCells) {
        this.mergeCells = mergeCells;
    }

    /**
     * @return the sheetName
     */
    public String getSheetName() {
        return sheetName;
    }

    /**
     * 结果类
     * @param sheetName 工作表名称
     */
    public SheetParseResult(String sheetName) {
        this.sheetName = sheetName;
    }

    /**
     * @return the colTypeMap
     */
    public Map<String, Set<String>> getColTypeMap() {
        return colTypeMap;
    }

    /**
     * @param colTypeMap the colTypeMap to set
     */
    public void setColTypeMap(Map<String, Set<String>> colTypeMap) {
        this.colTypeMap = colTypeMap;
    }

    /**
     * @return the colIndexNameMap
     */
    public Map<Integer, String> getColIndexNameMap() {
        return colIndexNameMap;
    }

    /**
     * @param colIndexNameMap the colIndexNameMap to set
     */
    public void setColIndexNameMap(Map<Integer, String> colIndexNameMap) {
        this.colIndexNameMap = colIndexNameMap;
    }

    /**
     * @return 过滤条件
     */
    public List<FilterItem> getFilters() {
        return filters;
    }

    /**
     * @param filters 过滤条件
     */
    public void setFilters(List<FilterItem> filters) {
        this.filters = filters;
    }

}
