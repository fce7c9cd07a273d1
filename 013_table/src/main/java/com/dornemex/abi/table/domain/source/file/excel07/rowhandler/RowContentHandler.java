/*
 * Base for row handlers that turn a sheet row's cells into output arrays. A row is first converted
 * into values keyed by property name. If a persistence writer is set, that unfiltered row is
 * written to it. The row is then expanded by a column-to-row handler, and each resulting map is
 * filtered before being converted. Subclasses call convertAndFilter from handle. The writer and
 * runtime entity are taken from the params once, at construction, and the writer is dropped for
 * the rest of the run after its first failure. getHandleResult returns one ResultContent created
 * with the handler, so counts build up across rows.
 */
package com.dornemex.abi.table.domain.source.file.excel07.rowhandler;

import com.dornemex.abi.data.domain.handler.DataHandler;
import com.dornemex.abi.data.domain.handler.impl.ColumnToRowDataHandler;
import com.dornemex.abi.data.model.runtime.IRuntimeFilter;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.runtime.RuntimeProperty;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceWriter;
import com.dornemex.abi.table.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.table.domain.source.file.model.ResultContent;
import com.dornemex.abi.table.domain.source.file.model.RunningTimeParams;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RowContentHandler implements IRowDataHandler<ResultContent>{

	protected RunningTimeParams runningTimeParams;
	protected RuntimeEntity runtimeEntity;
	protected QSDataSourceWriter dataSourcePersistentWriter;
	/**
	 * Maps a sheet column index to its header name. The constructor replaces this default with the
	 * caller's map, so lookups in convertToInputDataType use the caller's map.
	 */
	protected Map<Integer, String> colIndexAndNameMap = new HashMap<Integer, String>();
	private ResultContent resultContent = new ResultContent();
	
	public RowContentHandler(RunningTimeParams runningTimeParams, Map<Integer, String> colIndexAndNameMap) {
	  this.runningTimeParams = runningTimeParams;
	  this.colIndexAndNameMap = colIndexAndNameMap;
	  runtimeEntity = runningTimeParams.getRuntimeEntity();
	  if (runtimeEntity != null) {
	    // If the entity has no writer, this stays null and doFilter skips the persistence step.
	    dataSourcePersistentWriter = runtimeEntity.getDataSourcePersistentWriter();
	  }
	}

	/**
	 * A titleLine of 0 or below falls back to 1. For example, titleLine 3 returns 3, and
	 * subclasses compare row numbers against that value.
	 */
	protected int getHeaderRowNum(){
		int titleLine = runningTimeParams.getTitleLine();
		return (titleLine>0) ? titleLine : 1;
	}

	/**
	 * Returns null rather than an empty list when doFilter yields nothing, so callers must
	 * null-check. Each non-empty filtered map becomes one output array built against the target
	 * runtime entity. Empty or null maps are dropped, so the result can be shorter than doFilter's
	 * list.
	 */
	protected List<Object[]> convertAndFilter(int thisRow, List<CellInfo> cellInfos) {
		List<Map<String,Object>> filterRowList = doFilter(thisRow, cellInfos);
		if(CollectionUtils.isNotEmpty(filterRowList)){
			List<Object[]> resultList = new ArrayList<Object[]>();
			for(Map<String,Object> filterRow: filterRowList){
				if(null != filterRow && filterRow.size() > 0){
					Object[] outputDatas = AbstractDataSourceDomain.getOutputData(filterRow,runningTimeParams.getRuntimeEntity(),runningTimeParams.isPreview());
					resultList.add(outputDatas);
				}
			}
			return resultList;
		}
		return null;
	}

	private List<Map<String,Object>> doFilter(int rowNum, List<CellInfo> cellInfos){
		Map<String, Object> rowDatas = convertToInputDataType(rowNum,cellInfos);
		// The persistence step writes the unfiltered converted row before any expansion or
		// filtering. It builds the row against the source runtime entity, not the target one.
		if (null != dataSourcePersistentWriter && null != rowDatas && rowDatas.size() > 0) {
      Object[] outputData = AbstractDataSourceDomain.getOutputData(rowDatas, runningTimeParams.getSourceRuntimeEntity(), runningTimeParams.isPreview());
      try {
        dataSourcePersistentWriter.writeData(outputData);
      } catch (DataSourcePersistenceException e) {
        // A failed write closes the writer with the cause, then clears it both here and on the
        // runtime entity, so no further rows are written. The row itself still goes on to
        // expansion and filtering.
        LogUtil.error(e.getMessage(), e);
        dataSourcePersistentWriter.close(e);
        dataSourcePersistentWriter = null;
        runtimeEntity.setDataSourcePersistentWriter(null);
      } catch (InterruptedException e) {
        LogUtil.error(e.getMessage(), e);
        dataSourcePersistentWriter.close(e);
        dataSourcePersistentWriter = null;
        runtimeEntity.setDataSourcePersistentWriter(null);
      }
    }
    
		// A new ColumnToRowDataHandler is made for each row. columnToRow can turn one converted
		// row into several maps, and each is filtered on its own.
		DataHandler dataHandler = new ColumnToRowDataHandler();
		List<Map<String, Object>> rowDataList = dataHandler.columnToRow(rowDatas, runtimeEntity);
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
		if(CollectionUtils.isNotEmpty(rowDataList)) {
			for(Map<String, Object> rowDataMap: rowDataList) {
				IRuntimeFilter runtimeFiler = runningTimeParams.getRuntimeFilter();
				// A map is kept when no runtime filter is set or when the filter accepts its raw
				// values. Kept maps then pass through the file source domain's calculated-column
				// filter, and that filter's return value is what gets collected.
				if(runtimeFiler != null&&runtimeFiler.innerExcuteFilterWtihRawValue(rowDataMap)|| runtimeFiler ==null)
					resultList.add(runningTimeParams.getFileSourceDomain().filterCalculateColumn(rowDataMap, runningTimeParams.getRuntimeEntity()));
			}
		}
		return resultList;
	}

  /**
   * 将一行中各列的单元格内容按所选属性的输入类型转换，以属性名为键返回
   */
  private Map<String, Object> convertToInputDataType(int rowNum, List<CellInfo> cellInfos) {
    // A cell is kept only when its column has a header name that matches a selected property.
    // Other cells are skipped, and kept values are stored under the property's own name rather
    // than the column name.
    RuntimeEntity runtimeEntity = runningTimeParams.getRuntimeEntity();
    Map<String, RuntimeProperty> selectedPriAssociatePropertyMap = runtimeEntity.getSelectedPriAssociatePropertyMap();
    Map<String, Object> rowDatas = new HashMap<String, Object>();
    for (CellInfo cellInfo : cellInfos) {
      int col = cellInfo.getCol();
      String associateColName = colIndexAndNameMap.get(col);
      RuntimeProperty rp = selectedPriAssociatePropertyMap.get(associateColName);
      if (null != rp) {
        rowDatas.put(rp.getName(), getCellValue(cellInfo, rp));
      }
    }
    return rowDatas;
  }
  
  /**
   * A null from a failed conversion is still stored under the property name, so the key is present
   * in the row map.
   */
  private Object getCellValue(CellInfo cellInfo, RuntimeProperty rp){
    try {
    	return cellInfo.getCellValue(rp.getInputDataType());
    }catch(Exception ex){
      // 单元格内容无法转换为所需类型时返回null
      return null;
    }
  }
	
	/**
	 * 处理结果。
	 * @return 每个handler需要自行决定需要返回的对象。
	 */
	@Override
	public ResultContent getHandleResult() {
	  // The same instance is returned on every call, and subclasses increment it in place.
	  return resultContent;
	}

}
