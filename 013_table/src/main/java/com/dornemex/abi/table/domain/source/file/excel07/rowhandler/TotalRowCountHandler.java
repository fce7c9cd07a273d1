/*
 * Counts the data rows that follow the header rows. When no filter or column-to-row property
 * applies, each row counts once without reading its cells. Otherwise the row goes through
 * convertAndFilter, and each non-null output array adds one. As a result, a row expanded into
 * three rows counts three times, and a row that is filtered out counts zero.
 */
package com.dornemex.abi.table.domain.source.file.excel07.rowhandler;

import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.table.domain.source.file.model.RunningTimeParams;
import com.dornemex.abi.util.CollectionUtils;

import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

public class TotalRowCountHandler extends RowContentHandler{
	
	public TotalRowCountHandler(RunningTimeParams runningTimeParams, Map<Integer, String> colIndexAndNameMap) {
	  super(runningTimeParams, colIndexAndNameMap);
  }

	@Override
	public void handle(int rowNum, List<CellInfo> cellInfos) throws SAXException {
		// Rows up to and including the header row number are skipped; with titleLine 0, only row 1
		// is skipped. convertAndFilter receives the row number minus one.
		if(rowNum <= getHeaderRowNum()){
			return;
		}
		if(this.haveNoFiltersAndColumnToRow()){
			getHandleResult().increaseRowCount();
		}
		else{
			List<Object[]> convertedDataList = convertAndFilter(rowNum-1, cellInfos);
			if(CollectionUtils.isNotEmpty(convertedDataList)){
				for(Object[] convertedDatas:convertedDataList){
					if(null != convertedDatas){
						getHandleResult().increaseRowCount();
					}
				}
			}
		}
	}

	/**
	 * True only when all four checks pass: no unpushdownable filter, no runtime filter, no
	 * column-to-row properties on the original entity, and none on the extract context when one
	 * exists. Failing any check sends counting through the slower convertAndFilter path.
	 */
	private boolean haveNoFiltersAndColumnToRow(){
		boolean isNoUnionColumnToRow = true;
		EntityExtractContext entityExtractContext = runningTimeParams.getRuntimeEntity().getEntityExtractContext();
		if (entityExtractContext != null && CollectionUtils.isNotEmpty(entityExtractContext.getColumnToRowProperties())) {
			isNoUnionColumnToRow = false;
		}
		return runningTimeParams.getRuntimeEntity().getUnPushdownableFilter()==null && runningTimeParams.getRuntimeFilter()==null &&
				CollectionUtils.isEmpty(runningTimeParams.getRuntimeEntity().getOrinalEntity().getColumnToRowProperties())	&& isNoUnionColumnToRow ;
	}
}
