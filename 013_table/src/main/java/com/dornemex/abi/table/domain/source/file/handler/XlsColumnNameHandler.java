/*
 * Collects header names from an xls sheet's title row, keyed by column index, while tracking the
 * widest column seen in any row. It stops the read early by throwing ExcelReadEndException from
 * endRow once a fixed row is reached. The class is itself a ResultContent.
 */
package com.dornemex.abi.table.domain.source.file.handler;

import com.dornemex.abi.data.domain.source.file.handler.XlsSheetContentsHandler;
import com.dornemex.abi.data.exception.file.hssf.ExcelReadEndException;
import com.dornemex.abi.data.util.ThreadCache;
import com.dornemex.abi.table.domain.source.file.model.ResultContent;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.eventusermodel.HSSFUserException;

public class XlsColumnNameHandler extends ResultContent implements XlsSheetContentsHandler {

  private Map<Integer, String> colIndexAndNameMap = new HashMap<Integer, String>(16);
  /**
   * Reading stops when endRow reports row headerRow plus 50, where rows are 0-based.
   */
  public static final int CAL_COL_READ_ROW_SIZE = 50;
  private int currentMaxColSize;
  // 表头行号，从0行开始
  private int headerRow = 0;

  public XlsColumnNameHandler() {
  }

  public XlsColumnNameHandler(int titleLine) {
    headerRow = (titleLine > 0) ? titleLine - 1 : 0;
  }

  public Map<Integer, String> getColIndexAndNameMap() {
    return colIndexAndNameMap;
  }

  @Override
  public void endRow(int thisRow) throws HSSFUserException {
    // Only an exact match triggers the stop. If endRow never reports this row number,
    // removeExtraCol does not run and the read continues to the end.
    if (thisRow == headerRow + CAL_COL_READ_ROW_SIZE) {
      removeExtraCol();

      // 读取CAL_COL_READ_ROW_SIZE个数据行后停止循环，不处理全部数据行
      throw new ExcelReadEndException();
    }
  }

  @Override
  public void cell(int thisRow, int thisColumn, String comment) {
    // XlsListener sets the width only for its own part's handler class, so this one keeps it.
    currentMaxColSize = Math.max(currentMaxColSize, thisColumn + 1);
    if (thisRow == headerRow) {
      // 如果有重复列名，则在列名后加上_index
      if (colIndexAndNameMap.containsValue(comment)) {
        // The suffix counter lives in ThreadCache, so it is shared by every duplicate in the
        // thread. Example: with the index at 0, two more "Name" cells become "Name_1" and
        // "Name_2".
        Integer i = ThreadCache.getIndex() + 1;
        comment = comment + "_" + i;
        ThreadCache.setIndex(i);
      }
      // 将列名中的TAB键和回车键替换为空格
      comment = comment.replaceAll("[\t\r\n]+", " ");
      // A blank name becomes "column" plus the index; for example, column 3 becomes "column3".
      colIndexAndNameMap.put(thisColumn, StringUtils.isBlank(comment) ? "column" + thisColumn : comment);
    }
  }

  /**
   * 去掉序号不小于currentMaxColSize的多余列
   */
  private void removeExtraCol() {
    // Entries are removed against the current width, which setCurrentMaxColSize can change from
    // outside.
    colIndexAndNameMap.keySet().removeIf(k -> k >= currentMaxColSize);
  }
  
  public int getCurrentMaxColSize() {
    return currentMaxColSize;
  }

  public void setCurrentMaxColSize(int currentMaxColSize) {
    this.currentMaxColSize = currentMaxColSize;
  }
}
