/*
 * Counts every row after the header rows, one per call, with no conversion or filtering.
 */
package com.dornemex.abi.data.domain.source.file.excel07.rowhandler;

import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.data.domain.source.file.model.ResultContent;

import java.util.List;

import org.xml.sax.SAXException;

/**
 * 无过滤条件下获取总条数
 */
public class TotalRowCountHandlerWithNoFilter implements IRowDataHandler<ResultContent>{
	private ResultContent rs = new ResultContent();
	/**
	 * Rows numbered up to this value are headers; it defaults to 1, and a title line of 0 or less
	 * also gives 1.
	 */
	private int headerRowNum = 1;
	public TotalRowCountHandlerWithNoFilter() {
		
	}
	public TotalRowCountHandlerWithNoFilter(int titleLine) {
		headerRowNum = titleLine > 0 ? titleLine : 1;
	}
	@Override
	public void handle(int rowNum, List<CellInfo> cellInfos) throws SAXException {
		if (rowNum <= headerRowNum) {
			return;
		}
		rs.increaseRowCount();
	}
	@Override
	public ResultContent getHandleResult() {
		return rs;
	}

}
