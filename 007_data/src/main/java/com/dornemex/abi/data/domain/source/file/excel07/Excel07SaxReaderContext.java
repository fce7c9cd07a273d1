/*
 * Holds the mutable state that element handlers share while one sheet is parsed: the
 * shared-strings and styles tables, the cell and row being built, the row handler, and the merge
 * ranges. Merge ranges are stored twice: once each in a list, and under every cell they cover in a
 * map. That lets a cell's range be found by row and column without searching.
 */
package com.dornemex.abi.data.domain.source.file.excel07;

import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.data.domain.source.file.excel07.cell.MergeCellRange;
import com.dornemex.abi.data.domain.source.file.excel07.rowhandler.IRowDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;

public class Excel07SaxReaderContext {
    /**
     * Cells beyond this count in one row are dropped by addNewCell without any error.
     */
    public static final int MAX_COL_SIZE = 1024;

    private SharedStringsTable sharedStringsTable;

    private StylesTable stylesTable;

    private CellInfo currentCell;

    /**
     * Null until setCurrentRowCellList is called; getCell, getColSize and addNewCell all need it
     * set first.
     */
    private List<CellInfo> currentRowCellList;

    private IRowDataHandler rowDataHandler;

    /**
     * The key is "row_col", with one entry per covered cell, all pointing to the same range
     * object.
     */
    private Map<String, MergeCellRange> mergeCellRanges = new HashMap<>();

    /**
     * Holds each range once per putNewMergeCell call, for callers that need the ranges without the
     * per-cell copies.
     */
    private List<MergeCellRange> unrepeatedMergeCells = new ArrayList<>();

    /**
     * 获取行处理器
     */
    public IRowDataHandler getRowDataHandler() {
        return rowDataHandler;
    }

    /**
     * 设置行处理器
     */
    public void setRowDataHandler(IRowDataHandler rowDataHandler) {
        this.rowDataHandler = rowDataHandler;
    }

    /**
     * 设置当前行的所有单元格
     */
    public void setCurrentRowCellList(List<CellInfo> currentRowCellList) {
        this.currentRowCellList = currentRowCellList;
    }

    /**
     * 设置合并单元格
     */
    public void setMergeCellRanges(List<MergeCellRange> mergeCellRanges) {
        // A null list adds nothing and leaves existing ranges in place.
        if (null != mergeCellRanges) {
            for (MergeCellRange mergeCellRange : mergeCellRanges) {
                putNewMergeCell(mergeCellRange);
            }
        }
    }

    /**
     * 获取合并单元格信息
     */
    public Map<String, MergeCellRange> getMergeCellRanges() {
        return mergeCellRanges;
    }


    /**
     * 为合并区域内的每个单元格登记该合并区域
     */
    public void putNewMergeCell(MergeCellRange range) {
        // Example: a range over rows 2..3 and cols 0..1 adds the keys "2_0", "2_1", "3_0" and
        // "3_1". A cell already covered by an earlier range now points to this one.
        unrepeatedMergeCells.add(range);
        int firstRow = range.getFirstRow();
        int lastRow = range.getLastRow();
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = range.getFirstCol(); col <= range.getLastCol(); col++) {
                String key = row + "_" + col;
                mergeCellRanges.put(key, range);
            }
        }

    }

    /**
     * 获取合并单元格信息
     */
    public MergeCellRange getMergeCellRange(int row, int col) {
        // Uses the same key format as putNewMergeCell; returns null when no range covers the cell.
        String key = row + "_" + col;
        return mergeCellRanges.get(key);
    }

    public List<MergeCellRange> getUnrepeatedMergeCells() {
        return unrepeatedMergeCells;
    }

    public SharedStringsTable getSharedStringsTable() {
        return sharedStringsTable;
    }

    /**
     * 获取当前行的单元格集合
     */
    public List<CellInfo> getCurrentRowCellList() {
        return currentRowCellList;
    }

    public CellInfo getCell(int colIndex) {
        // An index at or past the row's size gives null rather than throwing; a negative index
        // still fails in List.get.
        if (colIndex >= getColSize()) {
            return null;
        }
        return currentRowCellList.get(colIndex);
    }

    public int getColSize() {
        return currentRowCellList.size();
    }

    public void addNewCell(CellInfo cell) {
        // Once 1024 cells are held, further cells are skipped silently, so columns past that point
        // are lost for this row.
        if (currentRowCellList.size() >= MAX_COL_SIZE) {
            return;
        }
        currentRowCellList.add(cell);
    }

    public void setSharedStringsTable(SharedStringsTable sharedStringsTable) {
        this.sharedStringsTable = sharedStringsTable;
    }

    public StylesTable getStylesTable() {
        return stylesTable;
    }

    public void setStylesTable(StylesTable stylesTable) {
        this.stylesTable = stylesTable;
    }

    /**
     * 当前单元格
     */
    public CellInfo getCurrentCell() {
        return currentCell;
    }

    /**
     * 设置当前单元格
     */
    public void setCurrentCell(CellInfo currentCell) {
        this.currentCell = currentCell;
    }
}
