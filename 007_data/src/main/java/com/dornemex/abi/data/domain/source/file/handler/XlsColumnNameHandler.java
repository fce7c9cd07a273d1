/*
 * Reads header names of an XLS sheet through the row callbacks. Cells in the header row become
 * column names keyed by column index. After a fixed number of rows past the header, reading is
 * stopped by throwing ExcelReadEndException. Before stopping, entries from currentMaxColSize
 * upward are trimmed, so the caller must set that value first.
 */
package com.dornemex.abi.data.domain.source.file.handler;

import com.dornemex.abi.data.domain.source.file.model.ResultContent;
import com.dornemex.abi.data.exception.file.hssf.ExcelReadEndException;
import com.dornemex.abi.data.util.ThreadCache;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.eventusermodel.HSSFUserException;

public class XlsColumnNameHandler extends ResultContent implements XlsSheetContentsHandler {

	// 一开始并不知道有多少列，通过读取表头后CAL_COL_READ_ROW_SIZE行来预估一下列数
	private Map<Integer, String> colIndexAndNameMap = new HashMap<Integer, String>(16);
	
	public static final int CAL_COL_READ_ROW_SIZE = 50;
	
	private int currentMaxColSize;
	
	/**
	 * Zero-based row index: title line n gives n-1, and 0 or less gives row 0.
	 */
	private int headerRow = 0;
	public XlsColumnNameHandler(){
		
	}
	public XlsColumnNameHandler(int titleLine){
		headerRow = titleLine > 0 ? titleLine-1 : 0;
	}

	public Map<Integer, String> getColIndexAndNameMap() {
		return colIndexAndNameMap;
	}

	@Override
	public void endRow(int thisRow) throws HSSFUserException {
		// 触发行结束,当超过一定行，抛出异常结束读取
		if(thisRow == headerRow + CAL_COL_READ_ROW_SIZE){
			removeExtraCol();
			throw new ExcelReadEndException();
		}
	}
	
	@Override
	public void cell(int thisRow, int thisColumn, String comment) {
		if (thisRow == headerRow) {
			// 以第header行作为列名
			
			// 先处理首行，如果插入的map中含有同样的value，那么把value重命名
			if (colIndexAndNameMap.containsValue(comment)) {
				// A repeated name gets a suffix from the counter in ThreadCache; e.g. a second
				// "Amount" becomes "Amount_1" when the counter was 0. The counter is kept across
				// calls, so later suffixes keep rising. The duplicate check runs on the raw text,
				// before tabs and line breaks are replaced.
				Integer i = ThreadCache.getIndex() + 1;
				comment = comment + "_" + i;
				ThreadCache.setIndex(i);
			}

			// 将制表符和换行符替换为空格
			comment = comment.replaceAll("[\t\r\n]+", " ");
			colIndexAndNameMap.put(thisColumn, StringUtils.isBlank(comment) ? "column"+thisColumn :comment);
		}
	}

	/**
	 * Removes keys from currentMaxColSize up to the map size minus one; e.g. size 10 with a max of
	 * 8 removes keys 8 and 9.
	 */
	private void removeExtraCol() {
		int size = colIndexAndNameMap.size();
		for (int i = currentMaxColSize; i < size; i++) {
			colIndexAndNameMap.remove(i);
		}
	}

	public int getCurrentMaxColSize() {
		return currentMaxColSize;
	}

	public void setCurrentMaxColSize(int currentMaxColSize) {
		this.currentMaxColSize = currentMaxColSize;
	}
	
	
	
}
