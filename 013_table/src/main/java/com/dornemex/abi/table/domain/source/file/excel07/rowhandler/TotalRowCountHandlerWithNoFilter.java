/*
 * Counts every row after the header row number without reading any cell values, adding to one
 * ResultContent.
 */
package com.dornemex.abi.table.domain.source.file.excel07.rowhandler;

import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.table.domain.source.file.model.ResultContent;

import java.util.List;

import org.xml.sax.SAXException;

public class TotalRowCountHandlerWithNoFilter implements IRowDataHandler<ResultContent>{

	private ResultContent rs = new ResultContent();
	/**
	 * Uses the same rule as RowContentHandler.getHeaderRowNum: a non-positive titleLine, or the
	 * no-argument constructor, gives header row 1.
	 */
	private int headerRowNum = 1;

	public TotalRowCountHandlerWithNoFilter() {
	}
	public TotalRowCountHandlerWithNoFilter(int titleLine) {
		headerRowNum = (titleLine>0)? titleLine : 1;
	}

	@Override
	public void handle(int rowNum, List<CellInfo> cellInfos) throws SAXException {
		if(rowNum <= headerRowNum){
			return;
		}
		rs.increaseRowCount();
	}

	@Override
	public ResultContent getHandleResult() {
		return rs;
	}

}
