/*
 * Builds a map from column index to column name as rows stream past. The header row supplies the
 * names, made unique with numbered suffixes and with tabs and line breaks turned to spaces, and
 * blank header cells get a generated name; up to 49 further rows add generated names for columns
 * the header did not cover. Rows before the header are skipped, and after the last row of the
 * 50-row window it throws InterruptedSAXException to stop parsing.
 */
package com.dornemex.abi.table.domain.source.file.excel07.rowhandler;

import com.dornemex.abi.data.exception.file.sax.InterruptedSAXException;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * 根据原始的行数据，得到列名
 * 程序可以传入title所在的行号，如果没有（<=0），从第一行开始计算
 *
 */
public class ColumnNameRowHandler implements IRowDataHandler<Map<Integer, String>> {

    /**
     * Filled in place and returned as is by getHandleResult.
     */
    private Map<Integer, String> colIndexAndNameMap = new HashMap<>(16);

    /**
     * 计算列名时从表头行开始最多读取的行数
     */
    public static final int CAL_COL_READ_ROW_SIZE = 50;
    /*
     * title所在的行号，从1开始计算
     */
    private int headerRowNum = HEADER_ROW_NUM;

    public ColumnNameRowHandler() {
    }

    public ColumnNameRowHandler(int titleLine) {
        this.headerRowNum = titleLine > 0 ? titleLine : HEADER_ROW_NUM;
    }

    @Override
    public void handle(int rowNum, List<CellInfo> cellInfos) throws SAXException {
        // e.g. header row 3 gives a window of rows 3 through 52.
        int maxReadRow = headerRowNum + CAL_COL_READ_ROW_SIZE - 1;
        if (rowNum > maxReadRow) {
            return;
        }
        if (rowNum < headerRowNum) {
            return;
        }

        // Cells right of the last non-blank cell are ignored, so trailing blanks add no columns; a
        // row with no text keeps 0 and handles only cells at column 0 or lower.
        int maxNotEmptyCol = 0;
        for(CellInfo cellInfo : cellInfos) {
            if (!StringUtils.isEmpty(cellInfo.getStringValue())) {
                maxNotEmptyCol = Math.max(maxNotEmptyCol, cellInfo.getCol());
            }
        }

        for (CellInfo cellInfo : cellInfos) {
            int thisCol = cellInfo.getCol();
            if (thisCol > maxNotEmptyCol) {
                continue;
            }
            handleCell(cellInfo, rowNum);
        }
        // Throwing after the cells are handled lets the last window row still add its columns.
        if (rowNum == maxReadRow) {
            //读取到最大行数了，直接抛出异常，表示不需要后续了
            throw new InterruptedSAXException();
        }
    }

    private void handleCell(CellInfo cellInfo, int rowNum) {
        int thisCol = cellInfo.getCol();
        if (rowNum == headerRowNum) {
            if (StringUtils.isEmpty(cellInfo.getStringValue())) {
                colIndexAndNameMap.put(thisCol, getEmptyColName(thisCol));
            } else {
                colIndexAndNameMap.put(thisCol, getIndexedColName(cellInfo.getStringValue()));
            }
            return;
        }
        addEmptyCol(thisCol);
    }

    /**
     * A name already stored for the column, such as a header name, is kept; only unseen columns
     * get a generated name.
     */
    private void addEmptyCol(int col) {
        if (!colIndexAndNameMap.containsKey(col)) {
            colIndexAndNameMap.put(col, getEmptyColName(col));
        }
    }

    @Override
    public Map<Integer, String> getHandleResult() {
        return colIndexAndNameMap;
    }

    private String getIndexedColName(String originalName) {
        int index = 0;
        String indexName = originalName;
        // e.g. with "Name" taken this gives "Name_1", then "Name_2"; uniqueness is checked on the
        // name before tabs and line breaks are replaced.
        while (colIndexAndNameMap.containsValue(indexName)) {
            indexName = originalName + "_" + (++index);
        }
        return indexName.replaceAll("[\t\r\n]+", " ");
    }

    private String getEmptyColName(int thisCol) {
        return "column" + thisCol;
    }

}
