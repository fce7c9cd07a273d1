/*
 * Derives column names from the header row during a SAX pass. Rows before the header are skipped,
 * and the header row names each column. The 49 rows after it give a generic name to any column the
 * header left without one. The name map is filled in place and returned by getHandleResult. Once
 * the last row of that window is handled, the handler throws InterruptedSAXException to stop the
 * parse.
 */
package com.dornemex.abi.data.domain.source.file.excel07.rowhandler;

import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.data.exception.file.sax.InterruptedSAXException;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * 获取表头
 */
public class ColumnNameRowHandler implements IRowDataHandler<Map<Integer, String>> {

    private Map<Integer, String> colIndexAndNameMap = new HashMap<Integer, String>(16);

    public static final int CAL_COL_READ_ROW_SIZE = 50;

    /**
     * 表头行数
     */
    private int headerRowNum = HEADER_ROW_NUM;

    public ColumnNameRowHandler() {
    }

    /**
     * @param titleLine 表头行数
     */
    public ColumnNameRowHandler(int titleLine) {
        // A titleLine of zero or less falls back to the default header row 1.
        headerRowNum = titleLine > 0 ? titleLine : HEADER_ROW_NUM;
    }

    @Override
    public void handle(int rowNum, List<CellInfo> cellInfos) throws SAXException {
        // Example: with the header at row 1, maxReadRow is 50, so rows 1 to 50 are read and row 50
        // ends the parse.
        int maxReadRow = headerRowNum + CAL_COL_READ_ROW_SIZE - 1;
        if (rowNum > maxReadRow) {
            return;
        }
        // 忽略表头之前的行
        if (rowNum < headerRowNum) {
            return;
        }

        /*
         * 当存在末尾列表头为空，但下面有数据，直接用column补足，会导致数据列列头与数据列错位和列拆分的问题（同Excel03）
         * 获取表头的同时必须知道最后一个非空列，而不是最后一个与表头不同的列
         */
        int maxNotEmptyCol = 0;
        for (CellInfo cellInfo : cellInfos) {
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

        if (rowNum == maxReadRow) {
            throw new InterruptedSAXException();
        }
    }

    /**
     * Header cells name their column by their text, or by columnN when blank. Later rows only add
     * columns missing from the map and never rename a header column.
     */
    private void handleCell(CellInfo cellInfo, int rowNum) {
        int thisCol = cellInfo.getCol();
        if (rowNum == headerRowNum) {
            if (StringUtils.isEmpty(cellInfo.getStringValue())) {
                colIndexAndNameMap.put(thisCol, getEmptyColName(thisCol));
            } else {
                colIndexAndNameMap.put(thisCol, getIndexedColName(cellInfo.getStringValue()));
            }
        } else {
            addEmptyCol(thisCol);
        }
    }

    private void addEmptyCol(int col) {

        if (!colIndexAndNameMap.containsKey(col)) {
            colIndexAndNameMap.put(col, getEmptyColName(col));
        }
    }

    @Override
    public Map<Integer, String> getHandleResult() {
        return colIndexAndNameMap;
    }

    /**
     * 设置字段名，防止名字重复导致的问题，重名时使用 同名+_index 的形式
     */
    private String getIndexedColName(String originalName) {
        int index = 0;
        String indexName = originalName;
        // Duplicate names get a counter suffix: a second "Name" becomes "Name_1" and a third
        // "Name_2".
        while (colIndexAndNameMap.containsValue(indexName)) {
            indexName = originalName + "_" + (++index);
        }
        // 删掉换行符制表符
        return indexName.replaceAll("[\t\r\n]+", " ");
    }

    private String getEmptyColName(int thisCol) {
        return "column" + thisCol;
    }

}
