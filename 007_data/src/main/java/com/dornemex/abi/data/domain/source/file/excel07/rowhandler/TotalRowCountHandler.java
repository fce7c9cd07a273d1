/*
 * Counts the data rows of a sheet for paged loading, skipping header rows. When no filter and no
 * column-to-row conversion applies, each row adds one. Otherwise the row goes through the
 * inherited convertAndFilter path, and each resulting non-null output array adds one, so one
 * source row can count as several rows or as none.
 */
package com.dornemex.abi.data.domain.source.file.excel07.rowhandler;

import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.util.CollectionUtils;

import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * 分页加载总条数(总行数)
 */
public class TotalRowCountHandler extends RowContentHandler {
	
	
	public TotalRowCountHandler(RunningTimeParams runningTimeParams, Map<Integer, String> colIndexAndNameMap) {
		super(runningTimeParams, colIndexAndNameMap);
	}

	/**
	 * 跳过表头行后计算总条数
	 */
	@Override
	public void handle(int rowNum, List<CellInfo> cellInfos) throws SAXException {
		if (rowNum <= getHeaderRowNum()) {
			return;
		}
		if(haveNoFiltersAndColumnToRow()){
			getHandleResult().increaseRowCount();
			return;
		}else{
			// convertAndFilter receives the row number one lower than the number handle was given.
			List<Object[]> convertedDataList = convertAndFilter(rowNum - 1,cellInfos);
			if(CollectionUtils.isNotEmpty(convertedDataList)){
				for(Object[] convertedDatas : convertedDataList){
					if(null != convertedDatas){
						getHandleResult().increaseRowCount();
					}
				}
			}
		}
	}

	/**
	 * True only when the entity has no unpushdownable filter, there is no runtime filter, the
	 * original entity has no column-to-row properties, and any extract context has none either.
	 */
	private boolean haveNoFiltersAndColumnToRow(){
		boolean isNoUnionColumnToRow = true;
		EntityExtractContext entityExtractContext = runningTimeParams.getRuntimeEntity().getEntityExtractContext();
		if(entityExtractContext != null && CollectionUtils.isNotEmpty(entityExtractContext.getColumnToRowProperties())){
			isNoUnionColumnToRow = false;
		}
		return runningTimeParams.getRuntimeEntity().getUnPushdownableFilter() == null 
				&& runningTimeParams.getRuntimeFilter() == null
				&& CollectionUtils.isEmpty(runningTimeParams.getRuntimeEntity().getOrinalEntity().getColumnToRowProperties())
				&& isNoUnionColumnToRow;
	}
	
}
