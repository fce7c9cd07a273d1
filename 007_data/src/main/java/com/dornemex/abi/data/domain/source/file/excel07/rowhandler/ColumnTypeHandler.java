/*
 * Collects, for each column name, the set of Java type names that the sampled data cells report. A
 * column seen with both Long and Double values therefore ends up holding both. Rows up to and
 * including the header are skipped, and each cell's column index is mapped to a name through the
 * map from the header pass. Once rowNum passes limitRow, the parse is stopped with
 * InterruptedSAXException, while a limitRow of -1 reads every row.
 */
package com.dornemex.abi.data.domain.source.file.excel07.rowhandler;

import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.data.exception.file.sax.InterruptedSAXException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * 计算列类型
 */
public class ColumnTypeHandler implements IRowDataHandler<Map<String, Set<String>>> {

    private int limitRow = 50;

    /**
     * 表头行数
     */
    private int headerRowNum = HEADER_ROW_NUM;

    /**
     * 列索引与列名Map:<列索引, 列名>
     */
    private Map<Integer, String> colIndexAndNameMap;

    /**
     * 列名与列类型Map:<列名, 类型集合>
     */
    private Map<String, Set<String>> columnTypeMap = new HashMap<String, Set<String>>(16);

    public ColumnTypeHandler(Map<Integer, String> colIndexAndNameMap, int limitRow) {
        this.colIndexAndNameMap = colIndexAndNameMap;
        this.limitRow = limitRow;
    }

    public ColumnTypeHandler(Map<Integer, String> colIndexAndNameMap, int limitRow, int titleLine) {
        this(colIndexAndNameMap, limitRow);
        headerRowNum = titleLine > 0 ? titleLine : HEADER_ROW_NUM;
    }

    @Override
    public void handle(int rowNum, List<CellInfo> cellInfos) throws SAXException {
        // 忽略表头所在行
        if (rowNum <= headerRowNum) {
            return;
        }
        // Example: limitRow 50 with the header at row 1 samples rows 2 to 50, and row 51 stops the
        // parse.
        if (rowNum > limitRow && limitRow != -1) {
            throw new InterruptedSAXException();
        }

        for (CellInfo cellInfo : cellInfos) {
            int col = cellInfo.getCol();
            // A column index missing from the name map is collected under a null key, which
            // HashMap permits.
            String colName = colIndexAndNameMap.get(col);
            // 为列名初始化set
            Set<String> colTypeSets = getOrCreateColTypeSets(colName);
            // Null types, as from an empty numeric cell, are not added, but the column still gets
            // a possibly empty set.
            String type = cellInfo.getDataTypeClassName();
            if (null != type) {
                colTypeSets.add(type);
            }
        }
    }

    private Set<String> getOrCreateColTypeSets(String colName) {
        Set<String> colTypeSets = columnTypeMap.get(colName);
        if (null == colTypeSets) {
            colTypeSets = new HashSet<String>();
            columnTypeMap.put(colName, colTypeSets);
        }
        return colTypeSets;
    }

    @Override
    public Map<String, Set<String>> getHandleResult() {
        return columnTypeMap;
    }

}
