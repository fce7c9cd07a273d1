package com.dornemex.abi.data.domain.source.file.handler;

import org.apache.poi.hssf.eventusermodel.HSSFUserException;

/**
 * XlsListener calls cell for each cell of a row of the target sheet, then calls endRow once after
 * that row's last cell.
 */
public interface XlsSheetContentsHandler {
    /**
     * 结束一行
     *
     * @param thisRow 当前行
     */
    void endRow(int thisRow) throws HSSFUserException;

    /**
     * 处理单元格
     *
     * @param thisRow    当前行
     * @param thisColumn 当前列
     * @param comment    当前内容
     */
    void cell(int thisRow, int thisColumn, String comment);
}
