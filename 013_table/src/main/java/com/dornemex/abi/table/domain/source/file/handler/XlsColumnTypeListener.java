/*
 * Samples an xls sheet to collect, for each header name, the set of value types found in its data
 * cells. Header cells build the column-to-name map, using the same ThreadCache suffixing for
 * duplicates as the name handler. Each non-blank data cell is typed by the file source domain's
 * calculateType2 and added to its column's set. endRow counts data rows and ends the read after
 * limitRowCount of them, and a limit of 0 or less reads the whole sheet.
 */
package com.dornemex.abi.table.domain.source.file.handler;

import com.dornemex.abi.data.domain.source.file.handler.XlsSheetContentsHandler;
import com.dornemex.abi.data.exception.file.hssf.ExcelReadEndException;
import com.dornemex.abi.data.util.ThreadCache;
import com.dornemex.abi.table.domain.source.file.domain.IFileSourceDomain;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.eventusermodel.HSSFUserException;

public class XlsColumnTypeListener implements XlsSheetContentsHandler {
  private IFileSourceDomain excelSourceDomain;
  /**
   * A value of 0 or less means no row limit.
   */
  private int limitRowCount = 0;
  /**
   * The header row index is 0-based; titleLine 3 gives 2, and a non-positive titleLine gives 0.
   */
  private int headerRow = 0;
  private int dataRowCount = 0;
  private Map<Integer, String> colIndexAndNameMap = new HashMap<Integer, String>(16);
  private Map<String, Set<String>> columnType = new HashMap<String, Set<String>>(16);

  public Map<String, Set<String>> getColumnType() {
    return columnType;
  }

  @Override
  public void endRow(int thisRow) throws HSSFUserException {
    if (thisRow > headerRow) {
      dataRowCount++;

      // Example: with a limit of 100, the read stops when the 100th data row ends, after its cells
      // have already been recorded.
      if (limitRowCount > 0 && dataRowCount >= limitRowCount) {
        // 读取limitRowCount个数据行后停止循环
        throw new ExcelReadEndException();
      }
    }
  }

  public XlsColumnTypeListener(IFileSourceDomain excelSourceDomain, int limitRowCount) {
    this.limitRowCount = limitRowCount;
    this.excelSourceDomain = excelSourceDomain;
  }

  public XlsColumnTypeListener(IFileSourceDomain excelSourceDomain, int limitRowCount, int titleLine) {
    this(excelSourceDomain, limitRowCount);
    headerRow = (titleLine > 0) ? titleLine - 1 : 0;
  }

  @Override
  public void cell(int thisRow, int thisColumn, String comment) {
    if (thisRow == headerRow) {
      // 如果有重复列名，则在列名后加上_index
      if (colIndexAndNameMap.containsValue(comment)) {
        Integer i = ThreadCache.getIndex() + 1;
        comment = comment + "_" + i;
        ThreadCache.setIndex(i);
      }
      colIndexAndNameMap.put(thisColumn, StringUtils.isBlank(comment) ? "column" + thisColumn : comment);
    } else if (thisRow > headerRow) {
      // Rows above the header row are ignored. A data column with no header entry gets a null
      // name, so its types collect under a null key in columnType.
      if (StringUtils.isNotBlank(comment) && thisColumn > -1) {
        String value = excelSourceDomain.calculateType2(comment);
        String colName = colIndexAndNameMap.get(thisColumn);
        Set<String> colValue = columnType.get(colName);
        if (colValue != null) {
          colValue.add(value);
        } else {
          Set<String> set = new HashSet<String>(16);
          set.add(value);
          columnType.put(colName, set);
        }
      }
    }
  }

}
