/*
 * Samples data rows below the header and collects, per column name, the set of type class names
 * each cell reports through getDataTypeClassName. Names come from the index-to-name map passed in;
 * after limitRow data rows it throws InterruptedSAXException to stop parsing, unless limitRow is
 * -1.
 */
package com.dornemex.abi.table.domain.source.file.excel07.rowhandler;

import com.dornemex.abi.data.exception.file.sax.InterruptedSAXException;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * 检测列类型
 *
 */
public class ColumnTypeHandler implements IRowDataHandler<Map<String, Set<String>>> {
    /**
     * Both constructors overwrite this default; -1 turns the row limit off.
     */
    private int limitRow = 50;
    private int headerRowNum = HEADER_ROW_NUM;
    private int dataRowCount = 0;
    private Map<Integer, String> colIndexAndNameMap;
    private Map<String, Set<String>> columnTypeMap = new HashMap<>(16);

    public ColumnTypeHandler(Map<Integer, String> colIndexAndNameMap, int limitRow) {
        this.colIndexAndNameMap = colIndexAndNameMap;
        this.limitRow = limitRow;

    }

    public ColumnTypeHandler(Map<Integer, String> colIndexAndNameMap, int limitRow, int titleLine) {
        this(colIndexAndNameMap, limitRow);
        this.headerRowNum = titleLine > 0 ? titleLine : HEADER_ROW_NUM;
    }

    @Override
    public void handle(int rowNum, List<CellInfo> cellInfos) throws SAXException {
        if (rowNum <= headerRowNum) {
            return;
        }
        // e.g. limitRow 50 handles data rows 1 through 50, and the 51st throws before any of its
        // cells is read.
        dataRowCount++;
        if (dataRowCount > limitRow && limitRow != -1) {
            throw new InterruptedSAXException();
        }
        for (CellInfo cellInfo : cellInfos) {
            int col = cellInfo.getCol();
            // A column missing from the name map gives a null name, and its types are gathered
            // under the null key.
            String colName = colIndexAndNameMap.get(col);
            Set<String> colTypeSets = getOrCreateColTypeSets(colName);
            String type = cellInfo.getDataTypeClassName();
            // Cells without a value report null and add nothing, so an all-empty column keeps an
            // empty set.
            if (null != type) {
                colTypeSets.add(type);
            }
        }
    }

    private Set<String> getOrCreateColTypeSets(String colName) {
        Set<String> colTypeSets = columnTypeMap.get(colName);
        if (null == colTypeSets) {
            colTypeSets = new HashSet<>();
            columnTypeMap.put(colName, colTypeSets);
        }
        return colTypeSets;
    }

    @Override
    public Map<String, Set<String>> getHandleResult() {
        return columnTypeMap;
    }
}
