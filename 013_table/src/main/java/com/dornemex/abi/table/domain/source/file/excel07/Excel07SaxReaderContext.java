/*
 * Holds the state that the SAX element handlers share while reading one sheet: the shared strings
 * and styles tables, the cell being read, the cells of the current row, the row callback and the
 * merged ranges. Merged ranges are kept twice, once in the order added and once indexed by every
 * cell they cover, so getMergeCellRange answers a cell lookup with one map access. The current row
 * list has to be set before addNewCell, getCell or getColSize are called.
 */
package com.dornemex.abi.table.domain.source.file.excel07;

import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.data.domain.source.file.excel07.cell.MergeCellRange;
import com.dornemex.abi.table.domain.source.file.excel07.rowhandler.IRowDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;

/**
 * sax 解析器使用的上下文
 */
public class Excel07SaxReaderContext {

    /**
     * 允许的最大列数。限制列的最大个数是为了防止xml解析混乱时
     * currentRowCellList 通过 addNewCell 不停的增长直至内存溢出。
     */
    public static final int MAX_COL_SIZE = 1024;

    private SharedStringsTable sharedStringsTable;
    private StylesTable stylesTable;
    private CellInfo currentCell;
    /**
     * Null until setCurrentRowCellList is called.
     */
    private List<CellInfo> currentRowCellList;

    private IRowDataHandler rowDataHandler;
    /**
     * Keyed by row_col; a range appears once for each cell it covers.
     */
    private Map<String, MergeCellRange> mergeCellRanges = new HashMap<>();
    /**
     * Each added range once, in the order added; adding the same range twice lists it twice.
     */
    private List<MergeCellRange> unrepeatedMergeCells = new ArrayList<>();

    /**
     * @return 获取当前行记录处理器
     */
    public IRowDataHandler getRowDataHandler() {
        return rowDataHandler;
    }

    /**
     * 设置当前需要进行行记录处理的handler
     */
    public void setRowDataHandler(IRowDataHandler rowDataHandler) {
        this.rowDataHandler = rowDataHandler;
    }

    /**
     * 设置当前行
     */
    public void setCurrentRowCellList(List<CellInfo> currentRowCellList) {
        this.currentRowCellList = currentRowCellList;
    }

    /**
     * 设置合并单元格
     */
    public void setMergeCellRanges(List<MergeCellRange> mergeCellRanges) {
        // A null list leaves the stored ranges unchanged.
        if (null != mergeCellRanges) {
            for (MergeCellRange mergeCellRange : mergeCellRanges) {
                putNewMergeCell(mergeCellRange);
            }
        }
    }

    /**
     * 获取合并单元格列表
     */
    public Map<String, MergeCellRange> getMergeCellRanges() {
        return mergeCellRanges;
    }

    /**
     * 添加合并单元格
     */
    public void putNewMergeCell(MergeCellRange range) {
        // Example: rows 2 to 3 by columns 1 to 2 adds the range once to the list and under four
        // keys, 2_1, 2_2, 3_1 and 3_2. The underscore keeps keys such as 1_23 and 12_3 apart. A
        // later range covering the same cell replaces the earlier one in the map but not in the
        // list.
        unrepeatedMergeCells.add(range);

        // 参考范围插入所有包含的区域中
        int firstRow = range.getFirstRow();
        int lastRow = range.getLastRow();
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = range.getFirstCol(); col <= range.getLastCol(); col++) {
                String key = (row + "_" + col);
                mergeCellRanges.put(key, range);
            }
        }
    }

    /**
     * 获取指定行，列可能所在的合并范围
     */
    public MergeCellRange getMergeCellRange(int row, int col) {
        // A cell outside every stored range gives null.
        String key = (row + "_" + col);
        return mergeCellRanges.get(key);
    }

    /**
     * 返回不重复的合并单元格
     */
    public List<MergeCellRange> getUnrepeatedMergeCells() {
        return unrepeatedMergeCells;
    }

    public SharedStringsTable getSharedStringsTable() {
        return sharedStringsTable;
    }

    public List<CellInfo> getCurrentRowCellList() {
        return currentRowCellList;
    }

    public CellInfo getCell(int colIndex) {
        // Indexes at or past the row's cell count give null instead of throwing, which includes
        // columns dropped by the cap in addNewCell.
        if (colIndex >= getColSize()) {
            return null;
        }
        return currentRowCellList.get(colIndex);
    }

    /**
     * 取得当前行单元格列数
     */
    public int getColSize() {
        return currentRowCellList.size();
    }

    public void addNewCell(CellInfo cell) {
        // 超过最大列数的单元格被忽略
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

    public CellInfo getCurrentCell() {
        return currentCell;
    }

    public void setCurrentCell(CellInfo currentCell) {
        this.currentCell = currentCell;
    }

}
