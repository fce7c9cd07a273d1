/*
 * Reads rows from a QS file through a QSDataSourceVisitor for three operations: preview,
 * extraction into a writer, and row counting. Each public entry first asks the file source domain
 * to initialise the entity's runtime filter and returns early if the prediction can never match.
 * Otherwise it fills a RunningTimeParams and delegates to readDataFromQSFile. That method expands
 * each source row through ColumnToRowDataHandler, renames and converts its fields, applies the
 * pushdown filter and calculated columns, and then collects, writes or counts the output. The
 * iterator is closed in a finally block, and file-level failures surface as
 * FileSourceFileAccessException.
 */
package com.dornemex.abi.data.domain.source.file.domain;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.common.trace.TracerUtil;
import com.dornemex.abi.data.domain.handler.DataHandler;
import com.dornemex.abi.data.domain.handler.impl.ColumnToRowDataHandler;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.file.FileSourceFileAccessException;
import com.dornemex.abi.data.model.runtime.IRuntimeFilter;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.runtime.RuntimeFilterUtil;
import com.dornemex.abi.data.model.runtime.RuntimeProperty;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.spec.IDataIterator;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceVisitor;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no fields; every call builds its own RunningTimeParams, visitor and iterator.
 */
public class QSFileSourceDomain {

  /**
   * Selects what readDataFromQSFile does with each output row: add it to the result list, write it
   * to the writer, or count it.
   */
  enum OperationTypeEnum {
    PREVIEWDATA, EXTRACTDATA, GETCOUNT
  }

  /**
   * 
   * 抽取数据
   * 
   * @param fileSourceDomain
   * @param dataSourceWriter
   * @param entity
   * @param newProgress
   * @param qingFileVisitor
   * @return
   * @throws DataSourcePersistenceException
   * @throws InterruptedException
   * @throws AbstractSourceException
   */
  public String extractDataFromQSFile(AbstractFileSourceDomain fileSourceDomain, IDataSourceWriter dataSourceWriter,
      RuntimeEntity entity, ProgressProcessor newProgress, IFileVisitor qingFileVisitor)
          throws DataSourcePersistenceException, InterruptedException, AbstractSourceException {

    // Declared outside the try so the finally block can close whatever span was created.
    TraceSpan traceSpan = null;
    try {
      traceSpan = TracerUtil.create(
          Messages.getMLS("readDataTable", "读取数据表[", Messages.ProjectName.ABI_DATA) + entity.getAlias() + Messages.getMLS(
              "flatDataChangeFile", "]平面数据转换文件", Messages.ProjectName.ABI_DATA));
      traceSpan.addClassMethodAttribute(getClass().getName() + ".extractDataFromQSFile");
      traceSpan.addAttribute(
          Messages.getMLS("tableName", "数据表名", Messages.ProjectName.ABI_DATA), entity.getName());
      traceSpan.addAttribute(
          Messages.getMLS("tableAlias", "数据表别名", Messages.ProjectName.ABI_DATA),
          entity.getAlias());

      // The prediction is checked before anything is read; a filter that can never match makes the
      // method return null rather than a count string.
      RuntimeFilterUtil.Prediction prediction = fileSourceDomain.initRuntimeFilter(entity);
      if (prediction.isAlwaysFalse()) {
        return null;
      }
      IRuntimeFilter filter = entity.getPushdownableFilter();
      RunningTimeParams runningTimeParams = new RunningTimeParams();
      runningTimeParams.setRuntimeFilter(filter);
      runningTimeParams.setRuntimeEntity(entity);
      runningTimeParams.setDataSourceWriter(dataSourceWriter);
      runningTimeParams.setPreview(false);
      // 抽取数据时不对抽取的数据条数做限制-2
      runningTimeParams.setTopN(-2);
      runningTimeParams.setFileSourceDomain(fileSourceDomain);
      // The delegate returns String.valueOf of a count that only GETCOUNT increments, so a
      // completed extraction yields "0".
      return extractDataFromQSFile(runningTimeParams, newProgress, qingFileVisitor);
    } finally {
      TracerUtil.close(traceSpan);
    }
  }

  /**
   * 
   * 得到预览数据
   * 
   * @param fileSourceDomain
   * @param entity
   * @param topN
   * @param qingFileVisitor
   * @return
   * @throws AbstractSourceException
   */
  public PreviewDataModel previewDataFromQSFile(AbstractFileSourceDomain fileSourceDomain, RuntimeEntity entity,
      int topN, IFileVisitor qingFileVisitor) throws AbstractSourceException {
    // Accumulator that readDataFromQSFile fills in place; an always-false filter returns it empty.
    List<Object[]> result = new ArrayList<>();
    RuntimeFilterUtil.Prediction prediction = fileSourceDomain.initRuntimeFilter(entity);
    if (prediction.isAlwaysFalse()) {
      return new PreviewDataModel(result);
    }
    RunningTimeParams runningTimeParams = new RunningTimeParams();
    IRuntimeFilter filter = entity.getPushdownableFilter();
    runningTimeParams.setRuntimeFilter(filter);
    runningTimeParams.setRuntimeEntity(entity);
    // Preview sets the source but no writer, because the reader only touches the writer for
    // EXTRACTDATA.
    runningTimeParams.setSource(entity.getSource());
    runningTimeParams.setTopN(topN);
    runningTimeParams.setPreview(true);
    runningTimeParams.setFileSourceDomain(fileSourceDomain);
    try {
      // A null progress processor is fine here, since it is only read on the EXTRACTDATA path.
      readDataFromQSFile(runningTimeParams, null, result, OperationTypeEnum.PREVIEWDATA, qingFileVisitor);
    } catch (DataSourcePersistenceException e) {
      throw new FileSourceFileAccessException(e);
    } catch (InterruptedException e) {
      throw new FileSourceFileAccessException(e);
    }
    return new PreviewDataModel(result, null);
  }

  /**
   * 抽取数据
   * 
   * @param runningTimeParams
   * @param progressProcessor
   * @param qsFile
   * @return
   * @throws AbstractSourceException
   * @throws DataSourcePersistenceException
   * @throws InterruptedException
   */
  private String extractDataFromQSFile(RunningTimeParams runningTimeParams, ProgressProcessor progressProcessor,
      IFileVisitor qsFile) throws DataSourcePersistenceException, InterruptedException, AbstractSourceException {
    // For EXTRACTDATA the reader returns 0 whether the file is empty or fully written, so this is
    // "0" in both cases.
    return String.valueOf(readDataFromQSFile(runningTimeParams, progressProcessor, null, OperationTypeEnum.EXTRACTDATA,
        qsFile));

  }

  /**
   * 得到数据条数
   * 
   * @param fileSourceDomain
   * @param entity
   * @param qingFileVisitor
   * @return
   * @throws AbstractSourceException
   */
  public long getDataCountFromQSFile(AbstractFileSourceDomain fileSourceDomain, RuntimeEntity entity,
      IFileVisitor qingFileVisitor) throws AbstractSourceException {
    RuntimeFilterUtil.Prediction prediction = fileSourceDomain.initRuntimeFilter(entity);
    if (prediction.isAlwaysFalse()) {
      return 0;
    }
    // Stays empty: only PREVIEWDATA adds to it, and the reader's size checks short-circuit for
    // other operations.
    List<Object[]> result = new ArrayList<>();
    RunningTimeParams runningTimeParams = new RunningTimeParams();
    IRuntimeFilter filter = entity.getPushdownableFilter();
    runningTimeParams.setRuntimeFilter(filter);
    runningTimeParams.setRuntimeEntity(entity);
    runningTimeParams.setSource(entity.getSource());
    // The row limit in the reader depends on the operation type, not this preview flag, so -2
    // never caps a count; the flag only reaches getOutputData.
    runningTimeParams.setTopN(-2);
    runningTimeParams.setPreview(true);
    runningTimeParams.setFileSourceDomain(fileSourceDomain);

    try {
      return readDataFromQSFile(runningTimeParams, null, result, OperationTypeEnum.GETCOUNT, qingFileVisitor);
    } catch (DataSourcePersistenceException e) {
      throw new FileSourceFileAccessException(e);
    } catch (InterruptedException e) {
      throw new FileSourceFileAccessException(e);
    }
  }

  /**
   * 预览，抽取数据和得到数据条数时读取数据的公用方法
   * 
   * @param runningTimeParams
   * @param progressProcessor
   * @param result
   * @param operationTypeEnum
   * @param qsFile
   * @return 得到数据条数时的条数，其余操作为0
   * @throws DataSourcePersistenceException
   * @throws AbstractSourceException
   * @throws InterruptedException
   */
  private long readDataFromQSFile(RunningTimeParams runningTimeParams, ProgressProcessor progressProcessor,
      List<Object[]> result, OperationTypeEnum operationTypeEnum, IFileVisitor qsFile)
          throws DataSourcePersistenceException, AbstractSourceException, InterruptedException {
    // Incremented only on the GETCOUNT path, so it is 0 for preview and extraction.
    long count = 0;
    IDataIterator dataIterator = null;
    try {
      // 创建QSDataSourceVisitor
      QSDataSourceVisitor qsDataSourceVisitor = new QSDataSourceVisitor(qsFile);

      // 得到MetaInfo
      MetaInfo metaInfo = qsDataSourceVisitor.getMetaInfo();
      // 得到需要的数据
      Set<DSFieldKey> fields = new HashSet<DSFieldKey>(16);
      // Requests every field the metadata lists, so the iterator returns all columns whatever the
      // entity selects.
      List<String> fieldNames = metaInfo.getFieldNames();
      for (int i = 0; i < fieldNames.size(); i++) {
        fields.add(new DSFieldKey(fieldNames.get(i)));
      }
      // Checked before the iterator exists, so this early return leaves dataIterator null and the
      // finally block has nothing to close.
      if (!qsDataSourceVisitor.hasData()) {
        return 0L;
      }
      // 创建dataIterator
      dataIterator = qsDataSourceVisitor.iterator();
      dataIterator.init(fields, null, null);
      // Only meaningful for preview; for example, with topN 10 the loop stops once result holds 10
      // rows.
      int previewRows = runningTimeParams.getTopN();
      boolean isPreview = operationTypeEnum == OperationTypeEnum.PREVIEWDATA;
      // 获取字段名-字段显示名的映射Map
      Map<String, String> fieldDisplayNameMap = getFieldDisplayNameMap(metaInfo);
      IDataSourceWriter dataSourceWriter=runningTimeParams.getDataSourceWriter();
      DataHandler dataHandler = new ColumnToRowDataHandler();
      // The size check runs only for preview, so extraction and counting read to the end of the
      // file or until a data limit breaks out.
      while (dataIterator.hasNextRow() && (!isPreview || previewRows > result.size())) {
        Map<String, Object> row = dataIterator.nextRow();
        // One source row can expand into several output rows, depending on the entity's
        // column-to-row setup.
        List<Map<String, Object>> listMap = dataHandler.columnToRow(row, runningTimeParams.getRuntimeEntity());
        if(CollectionUtils.isNotEmpty(listMap)){
          for(Map<String, Object> rowMap : listMap){
            // 预览数据已达到条数上限时跳过
            if (isPreview && previewRows <= result.size()) {
              // Needed because one source row may expand past the remaining quota; with 9 of 10
              // collected and 3 expanded rows, only the first is kept.
              continue;
            }
            // Null means the row was filtered out or produced no calculated data, and it is
            // skipped without being counted.
            Object[] oneRowData = doFilterAndGetOutputData(rowMap, runningTimeParams, fieldDisplayNameMap);
            if (oneRowData == null) {
              continue;
            }
            if (isPreview) {
              result.add(oneRowData);
            } else if (operationTypeEnum == OperationTypeEnum.EXTRACTDATA) {
              if (progressProcessor != null) {
                // The row is marked as dealt before the limit check, so the row that trips the
                // limit is counted but never written.
                progressProcessor.dealOneRow();
                if (progressProcessor.isDataLimit()) {
                  break;
                }
                dataSourceWriter.writeData(oneRowData);
                progressProcessor.writeOneRow();
              } else {
                dataSourceWriter.writeData(oneRowData);
              }
            } else if (operationTypeEnum == OperationTypeEnum.GETCOUNT) {
              // Counts output rows after expansion and filtering, not raw rows in the file.
              count += 1;
            }
          }
        }      
      }
    } catch (DataSourcePersistenceException e) {
      // 持久化异常直接抛出，不需要另外转一层
      throw e;
    } catch (InterruptedException e) {
      // Interruption is rethrown unchanged so callers still see an InterruptedException.
      throw e;
    } catch (Exception e) {
      // Any other failure, including a runtime exception from conversion, is wrapped as a file
      // access exception.
      throw new FileSourceFileAccessException(e);
    } finally {
      if (dataIterator != null) {
        // Runs on success, early return and exception alike, so the iterator never outlives the
        // call.
        dataIterator.close();
      }
    }
    return count;
  }

  /**
   * 对实体属性置类型
   * 
   * @param runtimeEntity
   * @param qsMeta QS文件元数据
   * @param fieldNameIndexInMeta
   */
  private void refixEntityPropInputType(RuntimeEntity runtimeEntity, MetaInfo qsMeta,
      Map<String, Integer> fieldNameIndexInMeta) {

    // For each property found in the name-to-index map, takes its input type from the QS metadata;
    // if that differs from the output type, the property is queued once in the entity's list of
    // properties needing type change. Properties missing from the map are left untouched.
    List<RuntimeProperty> properties = runtimeEntity.getAllProperties();
    for (RuntimeProperty rp : properties) {
      // 从qsMeta中实时取InputDataType
      Integer fieldIndexInMeta = fieldNameIndexInMeta.get(rp.getName());
      if (null != fieldIndexInMeta) {
        DataType dt = qsMeta.getFieldDataType(fieldIndexInMeta);
        rp.setInputDataType(dt);
        // 类型转换
        if (rp.getInputDataType() != rp.getOutputDataType()) {
          List<RuntimeProperty> runtimeProperties = runtimeEntity.getNeedToChangeTypeSelectedPriProperties();
          // indexOf relies on equals and keeps the property from being queued twice.
          if (runtimeProperties.indexOf(rp) == -1) {
            runtimeProperties.add(rp);
          }
        }
      }
    }
  }

  /**
   * 
   * 过滤数据，并得到输出的行数据数组
   * 
   * @param rowData
   * @param runningTimeParams
   * @param fieldDisplayNameMap
   * @return
   */
  private Object[] doFilterAndGetOutputData(Map<String, Object> rowData, RunningTimeParams runningTimeParams,
      Map<String, String> fieldDisplayNameMap) {

    // Stays null when the filter rejects the row, so the method returns null.
    Map<String, Object> filterRow = null;
    // 将rowData中字段名转为属性名，并根据属性的输入数据类型进行转换
    rowData = convertToInputDataType(runningTimeParams, rowData, fieldDisplayNameMap);
    IRuntimeFilter runtimeFiler = runningTimeParams.getRuntimeFilter();
    // 对rawRow进行runtimeFilter过滤
    if (runtimeFiler != null && runtimeFiler.innerExcuteFilterWtihRawValue(rowData) || runtimeFiler == null) {

      // An empty or null map from the calculated-column step is treated like a rejected row.
      filterRow = runningTimeParams.getFileSourceDomain().filterCalculateColumn(rowData,
          runningTimeParams.getRuntimeEntity());
    }
    // 得到了计算出来的行数据，放入数组
    if (MapUtils.isNotEmpty(filterRow)) {
      return AbstractDataSourceDomain.getOutputData(filterRow, runningTimeParams.getRuntimeEntity(),
          runningTimeParams.isPreview());
    }
    return null;
  }

  /**
   * 
   * 将rowData中字段名转为属性名，并根据属性的输入数据类型进行转换
   * 
   * @param runningTimeParams
   * @param rowData
   * @param fieldDisplayNameMap
   * @return
   */
  private Map<String, Object> convertToInputDataType(RunningTimeParams runningTimeParams, Map<String, Object> rowData,
      Map<String, String> fieldDisplayNameMap) {
    RuntimeEntity runtimeEntity = runningTimeParams.getRuntimeEntity();
    // A field is matched first by its own name, then by its display name, then against the output
    // property map; unmatched fields are dropped.
    Map<String, RuntimeProperty> selectedPriAssociatePropertyMap = runtimeEntity
        .getSelectedPriAssociatePropertyMap();
    Map<String, RuntimeProperty> includeColToRowPropertyMap = runtimeEntity.getOutputPropertyMap();
    Map<String, Object> resultRow = new HashMap<String, Object>();
    for (Map.Entry<String, Object> entry : rowData.entrySet()) {
      String propertyName = entry.getKey();
      RuntimeProperty rp = selectedPriAssociatePropertyMap.get(propertyName);
      if (rp == null) {
        // Covers rows keyed by field name while properties are keyed by display name: if "f1" maps
        // to "Sales Amount", the property named "Sales Amount" is used.
        rp = selectedPriAssociatePropertyMap.get(fieldDisplayNameMap.get(propertyName));
      }
      if (rp == null) {
        rp = includeColToRowPropertyMap.get(propertyName);
      }
      if (null != rp) {
        // Equivalent to entry.getValue().
        Object value = rowData.get(entry.getKey());
        DataType inputDataType = rp.getInputDataType();
        if (DataType.BOOLEAN == inputDataType) {
          // Boolean.valueOf yields true only for "true" in any case; null or other text gives
          // false. A non-String value throws ClassCastException, which the reader wraps.
          value = Boolean.valueOf((String) value);
        }
        // The output is keyed by property name, whatever key the field had in the source row.
        resultRow.put(rp.getName(), value);
      }
    }
    return resultRow;
  }

  private Map<String, String> getFieldDisplayNameMap(MetaInfo metaInfo) {
    // Read by the same index as fieldNames, so there must be at least as many display names as
    // field names.
    List<String> fieldDisplayNames = metaInfo.getFieldDisplayNames();
    List<String> fieldNames = metaInfo.getFieldNames();
    // 创建结果Map
    Map<String, String> resultMap = new HashMap<String, String>(16);
    for (int i = 0; i < fieldNames.size(); i++) {
      String fieldDisplayName = fieldDisplayNames.get(i);
      // Each run of tabs, carriage returns or newlines becomes one space, so "Sales\r\nAmount" is
      // stored as "Sales Amount".
      fieldDisplayName = fieldDisplayName.replaceAll("[\t\r\n]+", " ");
      resultMap.put(fieldNames.get(i), fieldDisplayName);
    }
    return resultMap;
  }

}
