/*
 * Infers the possible value types of each column from the first rows of an XLS sheet. Header-row
 * cells become column names. Each non-blank cell below the header is classified by the file source
 * domain's calculateType2, and the result is added to a set for that column's name. Reading stops
 * by throwing ExcelReadEndException at the row equal to limitRowCount, and callers read
 * getColumnType afterwards.
 */
package com.dornemex.abi.data.domain.source.file.handler;

import com.dornemex.abi.data.domain.source.file.domain.IFileSourceDomain;
import com.dornemex.abi.data.exception.file.hssf.ExcelReadEndException;
import com.dornemex.abi.data.util.ThreadCache;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.eventusermodel.HSSFUserException;

/**
 * XLS解析监听器
 */
public class XlsColumnTypeListener implements XlsSheetContentsHandler {
	/**
	 * Excel文件类型推断,拿出前limitRowCount行数据
	 */
	private int limitRowCount = 0;
	private IFileSourceDomain excelSourceDomain;
	private int headerRow = 0;
	//列 --> 列名
	private Map<Integer, String> colIndexAndNameMap = new HashMap<Integer, String>(16);
	//该列可能出现的类型
	private Map<String,Set<String>> columnType = new HashMap<String,Set<String>>(16);
	
	public Map<String,Set<String>> getColumnType(){
		return columnType;
	}
	
	@Override
	public void endRow(int thisRow) throws HSSFUserException {
		// 触发行结束
		if(thisRow == limitRowCount){
			throw new ExcelReadEndException();
		}
	}
	
	public XlsColumnTypeListener(IFileSourceDomain excelSourceDomain,int limitRowCount){
		this.limitRowCount = limitRowCount;
		this.excelSourceDomain = excelSourceDomain;
	}
	
	public XlsColumnTypeListener(IFileSourceDomain excelSourceDomain,int limitRowCount,int titleLine){
		this(excelSourceDomain,limitRowCount);
		// Zero-based header index: title line n gives n-1, and 0 or less gives row 0.
		this.headerRow = titleLine > 0 ? titleLine-1 : 0;
	}

	@Override
	public void cell(int thisRow, int thisColumn, String comment) {
		if(thisRow == headerRow){
			//以表头行作为列名
			// 先处理首行，如果插入的map中含有同样的value，那么把value重命名
			if (colIndexAndNameMap.containsValue(comment)) {
				Integer i = ThreadCache.getIndex() + 1;
				comment = comment + "_" + (i);
				ThreadCache.setIndex(i);
			}
			
			colIndexAndNameMap.put(thisColumn, StringUtils.isBlank(comment) ? "column"+thisColumn : comment);
		} else if(thisRow > headerRow && StringUtils.isNotBlank(comment) && thisColumn > -1){
			String value = excelSourceDomain.calculateType2(comment);
			// A data column missing from the header map yields a null name, so its types collect
			// under the null key.
			String colName = colIndexAndNameMap.get(thisColumn);
			Set<String> colValue = columnType.get(colName);
			if(colValue != null){
				colValue.add(value);
			}else{
				Set<String> set = new HashSet<String>(16);
				set.add(value);
				columnType.put(colName, set);
			}
		}
	}

	
}
