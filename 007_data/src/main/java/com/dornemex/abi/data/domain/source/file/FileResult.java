/*
 * Mutable result container: the two maps are created here and filled through their getters, while
 * the two counts are set directly.
 */
package com.dornemex.abi.data.domain.source.file;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 文件读取结果：列序号到列名的映射、列数、总行数及按行号（从1开始）保存的原始行
 */
public class FileResult {

    /**
     * Keeps insertion order, so iterating it gives columns in the order they were added.
     */
    private Map<Integer, String> colIndexAndNameMap = new LinkedHashMap<Integer, String>();

    /**
     * Keyed by row number; as a HashMap its iteration order is not row order, so rows should be
     * read by key.
     */
    private Map<Integer, Object> originalRow = new HashMap<Integer, Object>();

    private int columnCount;

    private int totalRowCount;

    public Map<Integer, String> getColIndexAndNameMap() {
        return colIndexAndNameMap;
    }

    public Map<Integer, Object> getOriginalRow() {
        return originalRow;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public int getTotalRowCount() {
        return totalRowCount;
    }

    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }
}
