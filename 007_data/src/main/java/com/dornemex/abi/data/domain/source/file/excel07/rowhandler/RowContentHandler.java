/*
 * Base for per-row handlers of an Excel 2007 reader. Each row arrives as a row number plus a list
 * of CellInfo, and convertAndFilter turns it into zero or more output arrays. First, cells are
 * mapped to property-name values through the column-index map. Next, the row is optionally written
 * raw to a persistent writer and split by ColumnToRowDataHandler. Each piece then passes the
 * runtime filter, has its calculated columns removed, and is converted by
 * AbstractDataSourceDomain.getOutputData. Subclasses implement handle and build up their result in
 * the single ResultContent returned by getHandleResult.
 */
package com.dornemex.abi.data.domain.source.file.excel07.rowhandler;

import com.dornemex.abi.data.domain.handler.DataHandler;
import com.dornemex.abi.data.domain.handler.impl.ColumnToRowDataHandler;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.data.domain.source.file.model.ResultContent;
import com.dornemex.abi.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.abi.data.model.runtime.IRuntimeFilter;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.runtime.RuntimeProperty;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceWriter;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RowContentHandler implements IRowDataHandler<ResultContent>{
	// 一开始并不知道有多少列，通过前面XlsColumnNameHandler来计算出实际列数
	protected Map<Integer, String> colIndexAndNameMap = new HashMap<Integer, String>();

	protected RunningTimeParams runningTimeParams;
	
	/**
	 * Created once per handler and never replaced; subclasses update it through getHandleResult.
	 */
	private ResultContent resultContent = new ResultContent();
	
	protected RuntimeEntity runtimeEntity;
	
	/**
	 * Null when the runtime entity has no writer; doFilter also sets it to null after a write
	 * failure, so later rows skip persisting.
	 */
	protected QSDataSourceWriter dataSourcePersistentWriter;
	
	/**
	 * The runtime entity and writer are read once here; with no runtime entity the writer stays
	 * null and persisting is skipped.
	 */
	public RowContentHandler(RunningTimeParams runningTimeParams,Map<Integer, String> colIndexAndNameMap) {
		this.runningTimeParams = runningTimeParams;
		this.colIndexAndNameMap = colIndexAndNameMap;
		runtimeEntity = runningTimeParams.getRuntimeEntity();
		if (runtimeEntity != null) {
			dataSourcePersistentWriter = runtimeEntity.getDataSourcePersistentWriter();
		}
	}
	
	protected int getHeaderRowNum(){
		int titleLine = runningTimeParams.getTitleLine();
		return titleLine > 0 ? titleLine : 1;
	}
	
	/**
	 * Returns null when nothing survives filtering, otherwise one output array per surviving map
	 * that is non-null and non-empty, so the list may be empty. Output uses the target runtime
	 * entity, while the raw write in doFilter uses the source runtime entity.
	 */
	protected List<Object[]> convertAndFilter(int thisRow, List<CellInfo> cellInfos){
		List<Map<String,Object>> filterRowList = doFilter(thisRow,cellInfos);
		if(CollectionUtils.isNotEmpty(filterRowList)){
			List<Object[]> resultList = new ArrayList<>();
			for(Map<String,Object> filterRow : filterRowList){
				if(null != filterRow && filterRow.size() > 0){
					resultList.add(AbstractDataSourceDomain.getOutputData(filterRow, runningTimeParams.getRuntimeEntity(), runningTimeParams.isPreview()));
				}
			}
			return resultList;
		}
		return null;
	}
	
	/**
	 * Steps run in a fixed order: convert cells, persist the raw row, split columns into rows,
	 * filter, then remove calculated columns. Persisting comes before filtering, so rows the
	 * filter later rejects are still written.
	 */
	private List<Map<String,Object>> doFilter(int rowNum,List<CellInfo> cellInfos){
		Map<String,Object> rowDatas = convertToInputDataType(rowNum,cellInfos);
		// A row with no selected columns is not written.
		if (dataSourcePersistentWriter != null && null != rowDatas && rowDatas.size() > 0) {
			Object[] outputData = AbstractDataSourceDomain.getOutputData(rowDatas, runningTimeParams.getSourceRuntimeEntity(), runningTimeParams.isPreview());
			try{
				dataSourcePersistentWriter.writeData(outputData);
			}catch(DataSourcePersistenceException dspe){
				// On either failure the writer is closed with the cause and detached from both
				// this handler and the runtime entity, so no later row tries to write while
				// reading goes on.
				LogUtil.error(dspe.getMessage(), dspe);
				dataSourcePersistentWriter.close(dspe);
				dataSourcePersistentWriter = null;
				runtimeEntity.setDataSourcePersistentWriter(null);
			}catch(InterruptedException ie){
				LogUtil.error(ie.getMessage(), ie);
				dataSourcePersistentWriter.close(ie);
				dataSourcePersistentWriter = null;
				runtimeEntity.setDataSourcePersistentWriter(null);
			}
		}
		//行列转换
		DataHandler dataHandler = new ColumnToRowDataHandler();
		// One input map may become several row maps when column-to-row properties are set.
		List<Map<String,Object>> rowDataList = dataHandler.columnToRow(rowDatas, runtimeEntity);
		List<Map<String,Object>> resultList = new ArrayList<>();
		if(CollectionUtils.isNotEmpty(rowDataList)){
			for(Map<String,Object> rowDataMap : rowDataList){
				//filter过滤,没有filter时直接保留
				IRuntimeFilter runtimeFiler = runningTimeParams.getRuntimeFilter();
				// A row is kept when there is no filter or the filter accepts its raw values.
				if((runtimeFiler != null && runtimeFiler.innerExcuteFilterWtihRawValue(rowDataMap)) || runtimeFiler == null){
					//去掉计算列后返回
					resultList.add(runningTimeParams.getFileSourceDomain().filterCalculateColumn(rowDataMap, runningTimeParams.getRuntimeEntity()));
				}
			}
		}
		return resultList;
	}

	/**
	 * Cells whose column has no header name, or whose header is not a selected property, are
	 * ignored and leave no key. A failed conversion stores null under the property name, so the
	 * key still exists.
	 */
	private Map<String, Object> convertToInputDataType(int rowNum, List<CellInfo> cellInfos) {
		RuntimeEntity runtimeEntity = runningTimeParams.getRuntimeEntity();
		Map<String, RuntimeProperty> selectedPriAssociatePropertyMap = runtimeEntity.getSelectedPriAssociatePropertyMap();
		Map<String, Object> rowDatas = new HashMap<>();
		for (CellInfo cellInfo : cellInfos) {
			int col = cellInfo.getCol();
			String associateColName = colIndexAndNameMap.get(col);
			RuntimeProperty rp = selectedPriAssociatePropertyMap.get(associateColName);
			// 如果该列在所选属性内
			if (null != rp) {
				Object cellValue = getCellValue(cellInfo, rp);
				rowDatas.put(rp.getName(), cellValue);
			}
		}
		return rowDatas;
	}
	
	
	/**
	 * 获取一个Cell里面的值对象,转换失败时返回null
	 * @param cellInfo
	 * @param rp
	 * @return
	 */
	private Object getCellValue(CellInfo cellInfo, RuntimeProperty rp) {
		Object value = null;
		try {
			// Any exception, runtime ones included, is swallowed, so one bad cell never stops the
			// row.
			value = cellInfo.getCellValue(rp.getInputDataType());
		} catch (Exception ex) {
			value = null;
		}
		return value;
	}
	
	
	@Override
	public ResultContent getHandleResult() {
		return resultContent;
	}
	
}
