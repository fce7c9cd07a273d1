/*
 * Drives a row-by-row read of a unified data set. It builds one field-data map per run and fills
 * it for each row through bindFieldData. A post-processor may expand that map into several rows.
 * Each resulting row then passes through the row processor, calculation and filtering before
 * reaching the callback. When the callback returns false, the whole read ends, both the current
 * expansion and the outer loop. Subclasses must supply initRowFieldDataMap and bindFieldData, may
 * override getPostProcessor and checkInterrupted, and may set warningMsg for getWarningMsg to
 * return.
 */
package com.dornemex.abi.data.domain.source.dataset;

import com.dornemex.abi.api.customtable.interfaces.IQingEntityDataPostProcessor;
import com.dornemex.abi.api.customtable.interfaces.IQingTableRowDataProcessor;
import com.dornemex.abi.api.customtable.model.FieldData;
import com.dornemex.abi.api.customtable.model.TableRowObject;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.util.CollectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 统一数据集读取处理模板
 * <p>
 * 数据集定义了不同数据源的取数方式，增加统一处理，通过的字段映射，可在执行构建数据行后再执行多行拆分
 */

public abstract class QingUniteDataSetHandleTemplate {


    /**
     * Decides after each row whether reading goes on; it receives null for rows removed by
     * calculation or filtering.
     */
    private IRowDataHandleCallBack dataHandleCallBack;
    private IQingTableRowDataProcessor rowDataProcessor;
    protected String warningMsg;

    public QingUniteDataSetHandleTemplate(IQingTableRowDataProcessor rowDataProcessor, IRowDataHandleCallBack dataHandleCallBack) {
        this.dataHandleCallBack = dataHandleCallBack;
        this.rowDataProcessor = rowDataProcessor;
    }


    /**
     * 处理数据集
     *
     * @param runtimeEntity 对象模型
     * @param dataSet       DateSet
     * @throws Exception
     */
    public void processDataSet(RuntimeEntity runtimeEntity, IQingUniteDataSet dataSet) throws Exception {
        // Built once before the loop and reused, so bindFieldData overwrites values row by row
        // instead of getting a fresh map.
        Map<String, FieldData> rowFieldDatas = initRowFieldDataMap(dataSet, runtimeEntity);
        IQingEntityDataPostProcessor postProcessor = getPostProcessor(runtimeEntity);
        while (dataSet.next()) {
            // Runs before each row is bound, so an override can abort a long read by throwing
            // InterruptedException.
            checkInterrupted();
            bindFieldData(dataSet, runtimeEntity, rowFieldDatas);
            List<Map<String, FieldData>> processedRowFieldData = null;
            //行数据结构化处理
            if (postProcessor == null) {
                // Without a post-processor, each data set row gives exactly one output row.
                processedRowFieldData = Collections.singletonList(rowFieldDatas);
            } else {
                processedRowFieldData = postProcessor.process(rowFieldDatas);
            }
            // When the post-processor yields no rows, the source row is skipped and the callback
            // is not called.
            if (CollectionUtils.isEmpty(processedRowFieldData)) {
                //没有要处理的行数据
                continue;
            }

            boolean continueNext = true;
            //遍历多值字段，生成多条数据,若没有结构化处理只生成1条
            for (Map<String, FieldData> fieldDataMap : processedRowFieldData) {
                // Each expanded map replaces the variable. The next data set row is therefore
                // bound into the last map of this expansion; with no post-processor it stays the
                // original map.
                rowFieldDatas = fieldDataMap;
                /*对处理后的行数据执行process*/
                TableRowObject rowObject = new TableRowObject(rowFieldDatas);
                rowDataProcessor.processRow(rowObject);
                Map<String, Object> data = new HashMap<String, Object>();
                rowObject.flushToMap(data);
                // A null result means calculation or filtering removed the row; the callback still
                // receives it and must handle null.
                data = AbstractDataSourceDomain.getRowDataAfterCalculateAndFilter(data, runtimeEntity);
                //执行回调处理，返回true表示需要继续读取后续数据，返回false直接中断
                continueNext = this.dataHandleCallBack.doCallBack(data);
                // Called after the callback, with true when the row came back null from
                // calculation or filtering.
                rowObject.notifyRowDeleteState(null == data);
                if (!continueNext) {
                    break;
                }
            }
            // Carries the stop out of the data set loop so no further rows are read.
            if (!continueNext) {
                break;
            }
        }
    }

    public String getWarningMsg() {
        return warningMsg;
    }

    /**
     * 处理器
     *
     * @param runtimeEntity
     * @return
     */
    protected IQingEntityDataPostProcessor getPostProcessor(RuntimeEntity runtimeEntity) {
        // Returning null means no expansion.
        return null;
    }

    protected void checkInterrupted() throws InterruptedException {
    }

    /**
     * 字段映射处理
     *
     * @param dataSet
     * @param runtimeEntity
     * @param rowFieldDatas
     */
    protected abstract void bindFieldData(IQingUniteDataSet dataSet, RuntimeEntity runtimeEntity,
                                          Map<String, FieldData> rowFieldDatas) throws Exception;


    /**
     * 构建数据行存储结构
     *
     * @param dataSet
     * @param runtimeEntity
     * @return
     */
    protected abstract Map<String, FieldData> initRowFieldDataMap(IQingUniteDataSet dataSet, RuntimeEntity runtimeEntity) throws Exception;


}
