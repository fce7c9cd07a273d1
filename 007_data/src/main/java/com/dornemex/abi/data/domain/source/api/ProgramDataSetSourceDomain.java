/*
 * Serves a data source whose URL decodes to a Java class name that implements ITableDataProvider.
 * Each operation loads and instantiates that class anew, then asks it for the table structure, the
 * row count or pages of data. Counting, preview and extraction all walk pages of 2000 rows, from
 * page 1 up to the page count derived from the provider's total. Each raw row goes through the
 * base-class conversion and pushdown filter, then column-to-row expansion, then
 * getRowDataAfterCalculateAndFilter. Extraction also enforces a page-size rule on every page but
 * the last, writes each surviving row to the writer, reports progress and records timing in trace
 * spans.
 */
package com.dornemex.abi.data.domain.source.api;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.common.trace.TracerUtil;
import com.dornemex.abi.data.domain.handler.DataHandler;
import com.dornemex.abi.data.domain.handler.impl.ColumnToRowDataHandler;
import com.dornemex.abi.data.domain.source.api.constant.OpenAPIConstant;
import com.dornemex.abi.data.domain.source.api.parser.ProgramDataSetResultParseTool;
import com.dornemex.abi.data.domain.source.api.utils.OpenAPIUtil;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.api.OpenAPIException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.ColumnToRowProperty;
import com.dornemex.abi.data.model.designtime.source.OpenAPISource;
import com.dornemex.abi.data.model.runtime.IRuntimeFilter;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.runtime.api.APITable;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StackTraceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 程序数据集
 */
public class ProgramDataSetSourceDomain extends AbstractOpenAPISourceDomain {

    /**
     * 获取实例对象
     */
    public static ProgramDataSetSourceDomain newInstance() {
        // No state is held, so each call gets an independent instance.
        return new ProgramDataSetSourceDomain();
    }

    @Override
    public String openAPIInitialCheck(UserContext context, AbstractSource source) throws OpenAPIException {
        OpenAPISource openAPISource = (OpenAPISource)source;
        // The decoded URL is used as a fully qualified class name.
        String className = OpenAPIUtil.decodeUrl(openAPISource.getUrl());
        // The check passes only if the class loads, implements ITableDataProvider and can be
        // instantiated; otherwise the OpenAPIException propagates. A passing check always returns
        // null.
        getTableDataProvider(className);
        return null;
    }

    @Override
    public AbstractNode getUsableEntities(UserContext context, AbstractSource sourceModel) throws OpenAPIException {
        // A null target part name is passed down to the parse tool together with the provider's
        // table structure.
        DesigntimeDataObject desigtimeDataObject = this.getDesigntimeDataObject(context, sourceModel, null);
        return ProgramDataSetResultParseTool.getUsableEntities(desigtimeDataObject);
    }

    @Override
    public DesigntimeDataObject getDesigntimeDataObject(UserContext context, AbstractSource source,
        String targetPartName) throws OpenAPIException {
        OpenAPISource openAPISource = (OpenAPISource)source;
        String className = OpenAPIUtil.decodeUrl(openAPISource.getUrl());
        ITableDataProvider tableDataProvider = getTableDataProvider(className);
        APITable table = null;
        try {
            // Any provider failure is wrapped with code 2062200 and the stack trace as text.
            table = tableDataProvider.getTableStructure();
        } catch (Exception e) {
            throw new OpenAPIException(2062200,
                    StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        }
        return ProgramDataSetResultParseTool.getDesigntimeDataObject(table, openAPISource, targetPartName);
    }

    @Override
    public long getDataCount(UserContext userContext, RuntimeEntity runtimeEntity) throws OpenAPIException {
        // With a contradictory filter the count is zero and the provider class is never loaded.
        OpenAPIRuntimeInfo info = initRuntimeParams(runtimeEntity);
        if (null == info) {
            return 0;// 没有数据需要返回
        }
        OpenAPISource openAPISource = (OpenAPISource)runtimeEntity.getSource();
        String className = OpenAPIUtil.decodeUrl(openAPISource.getUrl());
        ITableDataProvider tableDataProvider = getTableDataProvider(className);
        long rows ;
        Long noFilterRowCount = 0L;
        try {
            // This is the provider's unfiltered total; it also bounds the pages scanned when a
            // filtered count is needed.
            noFilterRowCount = tableDataProvider.getRowCount();
        } catch (Exception e) {
            throw new OpenAPIException(2062200,
                    StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        }
        IRuntimeFilter pushdownableFilter = runtimeEntity.getPushdownableFilter();
        IRuntimeFilter unPushdownableFilter = runtimeEntity.getUnPushdownableFilter(); //本地过滤条件
        List<ColumnToRowProperty> columnToRowProperties;
        // The entity's own column-to-row definitions are replaced by the extract context's
        // whenever a context exists, even if the context's list is empty.
        columnToRowProperties = runtimeEntity.getOrinalEntity().getColumnToRowProperties();
        List<ColumnToRowProperty> unionColumnToRowProperties=null;
        if(runtimeEntity.getEntityExtractContext() != null) {
            columnToRowProperties = runtimeEntity.getEntityExtractContext().getColumnToRowProperties();
        }
        // The fast path returns the provider's total only when there is no column-to-row
        // conversion and neither filter is present and valid; otherwise rows must be fetched and
        // counted one by one.
        if( !(CollectionUtils.isNotEmpty(unionColumnToRowProperties)
                || CollectionUtils.isNotEmpty(columnToRowProperties)
                || !(pushdownableFilter == null || pushdownableFilter.isInvalid())
                || !(unPushdownableFilter == null || unPushdownableFilter.isInvalid())))
        {
            return noFilterRowCount;
        }
        // 存在过滤条件或行列转换时，需逐行计算后统计行数
        rows=getHasFilterRowCount(noFilterRowCount, runtimeEntity, info, tableDataProvider);
        return rows;
    }

    /**
     * 逐页取数，经过滤、行列转换及计算后统计满足条件的行数
     */
    private long getHasFilterRowCount(long noFilterRowCount, RuntimeEntity runtimeEntity, OpenAPIRuntimeInfo info,
        ITableDataProvider tableDataProvider) throws OpenAPIException {
        // Page math example: 4500 rows gives 2 + 1 = 3 pages, 4000 gives exactly 2, and 0 gives
        // none, so the loop does not run.
        Integer pageSize = 2000;
        long totalPage = (noFilterRowCount / pageSize) + (noFilterRowCount % pageSize == 0 ? 0 : 1);
        String fields = getSelectedFields(runtimeEntity);
        long hasFilterRowCount = 0;
        for (int currentPage = 1; currentPage <= totalPage; currentPage++) {
            List<Object[]> oneDatas;
            // Pages are 1-based and ask only for the columns chosen by getSelectedFields, in that
            // order.
            oneDatas = tableDataProvider.getData(currentPage, pageSize, fields);
            for (Object[] obj : oneDatas) {
                Map<String, Object> onePriDatas = getPriDataOneRowMap(obj, runtimeEntity);
                if (null != onePriDatas) {
                    // The filter returns the same map when the row passes, or null to drop it.
                    Map<String, Object> target = innerExcuteFilterParam(info, onePriDatas);
                    if (null == target) {
                        // 未通过过滤的,直接跳过
                        continue;
                    }
                    DataHandler handler;
                    handler = new ColumnToRowDataHandler();
                    // Column-to-row expansion can turn one source row into several. Each resulting
                    // row is counted on its own, so one source row expanded to 3 rows of which 2
                    // survive adds 2.
                    List<Map<String, Object>> rowsData = handler.columnToRow(onePriDatas, runtimeEntity);
                    if (CollectionUtils.isNotEmpty(rowsData)) {
                        for (Map<String, Object> rowData : rowsData) {
                            // A null result means the row was dropped by the later calculation and
                            // local filtering step.
                            Map<String, Object> retMap = getRowDataAfterCalculateAndFilter(rowData, runtimeEntity);
                            if (null != retMap) {
                                // 需要返回数据不能为null
                                hasFilterRowCount++;
                            }
                        }
                    }

                }
            }
        }
        return hasFilterRowCount;
    }

    @Override
    public PreviewDataModel getPreviewData(UserContext userContext, RuntimeEntity runtimeEntity, int rows)
        throws OpenAPIException {
        List<Object[]> datas = new ArrayList<>();
        OpenAPIRuntimeInfo info = this.initRuntimeParams(runtimeEntity);
        // A contradictory filter yields an empty preview without loading the provider.
        if (null == info) {
            return new PreviewDataModel(datas);
        }
        OpenAPISource openAPISource = (OpenAPISource)runtimeEntity.getSource();
        String className = OpenAPIUtil.decodeUrl(openAPISource.getUrl());
        String fields = getSelectedFields(runtimeEntity);
        ITableDataProvider tableDataProvider = getTableDataProvider(className);
        // The provider's total decides how many pages may be read; a null total would fail when
        // unboxed in the page math below.
        Long rowCount = getRowCount(tableDataProvider);
        Integer pageSize = 2000;
        long totalPage = (rowCount / pageSize) + (rowCount % pageSize == 0 ? 0 : 1);
        try {
            for (int currentPage = 1; currentPage <= totalPage; currentPage++) {
                List<Object[]> oneDatas = tableDataProvider.getData(currentPage, pageSize, fields);
                for (Object[] obj : oneDatas) {
                    Map<String, Object> onePriDatas = getPriDataOneRowMap(obj, runtimeEntity);
                    Map<String, Object> target = innerExcuteFilterParam(info, onePriDatas);
                    if (null == target) {
                        // 未通过过滤的,直接跳过
                        continue;
                    }
                    DataHandler handler;
                    handler = new ColumnToRowDataHandler();
                    // Unlike the count and extract paths, this passes the filter's result, which
                    // is the same map when the row passes.
                    List<Map<String, Object>> rowsData = handler.columnToRow(target, runtimeEntity);
                    if (CollectionUtils.isNotEmpty(rowsData)) {
                        for (Map<String, Object> rowData : rowsData) {
                            Map<String, Object> retMap = getRowDataAfterCalculateAndFilter(rowData, runtimeEntity);
                            if (null != retMap) {
                                // 需要返回数据不能为null
                                datas.add(getOutputData(retMap, runtimeEntity, true));
                                // Stops as soon as the requested number of rows is collected; with
                                // rows of zero or less this equality never holds, so every page is
                                // read.
                                if (datas.size() == rows) {
                                    // 达到指定的预览条数
                                    return new PreviewDataModel(datas);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every failure in the loop, including an OpenAPIException from row conversion, is
            // rewrapped here with code 2062200.
            throw new OpenAPIException(2062200,
                    StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        }
        return new PreviewDataModel(datas);
    }

    @Override
    public String extractData(UserContext userContext, IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity,
            ProgressProcessor progressProcessor)
        throws DataSourcePersistenceException, AbstractSourceException, AbstractIntegratedException,
        InterruptedException {
        // The span is closed in the finally block, so it ends whether extraction finishes, stops
        // at a limit or fails.
        TraceSpan traceSpan=null;
        try {
             traceSpan = TracerUtil.create(Messages.getMLS(
                     "openAPIDataSet", "OpenAPI-程序数据集数据表[", Messages.ProjectName.ABI_DATA)
                     + runtimeEntity.getAlias() + Messages.getMLS("getData", "]取数", Messages.ProjectName.ABI_DATA));
             traceSpan.addClassMethodAttribute(getClass().getName() + ".extractData");
             traceSpan.addAttribute(Messages.getMLS(
                     "tableName", "数据表名", Messages.ProjectName.ABI_DATA), runtimeEntity.getName());
             traceSpan.addAttribute(Messages.getMLS(
                     "tableAlias", "数据表别名", Messages.ProjectName.ABI_DATA), runtimeEntity.getAlias());
            OpenAPISource openAPISource = (OpenAPISource)runtimeEntity.getSource();
            String className = OpenAPIUtil.decodeUrl(openAPISource.getUrl());
            ITableDataProvider tableDataProvider = getTableDataProvider(className);
            // The count must be obtained before extraction because it fixes the number of pages
            // fetched.
            Long rowCount = getRowCount(tableDataProvider);
            // Every return path of the helper yields null, so a normal extract also returns null.
            return extractDataAnalysis(rowCount, className, dataSourceWriter, runtimeEntity, progressProcessor,
                    tableDataProvider);
        } finally {
            TracerUtil.close(traceSpan);
        }
        
    }

    /**
     * Wraps any provider failure with code 2062200; the count is returned as a Long, and callers
     * unbox it for their page math.
     */
    private Long getRowCount(ITableDataProvider tableDataProvider) throws OpenAPIException {
        Long rowCount=null;
        try {
            rowCount = tableDataProvider.getRowCount();
        } catch (Exception e) {
            throw new OpenAPIException(2062200,
                    StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        }
        return rowCount;
    }

    private String extractDataAnalysis(long rowCount, String className, IDataSourceWriter dataSourceWriter,
        RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor, ITableDataProvider tableDataProvider)
        throws OpenAPIException, DataSourcePersistenceException, InterruptedException {
        // Total wall time, logged in the finally block below.
        long startTime = System.currentTimeMillis();
        long sumGetThirdpartyDatasetDataTime = 0;
        try {
            Integer pageSize = 2000;
            long totalPage = (rowCount / pageSize) + (rowCount % pageSize == 0 ? 0 : 1);
            // Checked before any page is fetched, so a contradictory filter costs no provider
            // calls.
            OpenAPIRuntimeInfo info = this.initRuntimeParams(runtimeEntity);
            if (null == info) {
                return null;// 没有数据需要返回
            }

            // 取数时选择的字段
            String fields = getSelectedFields(runtimeEntity);
            for (int currentPage = 1; currentPage <= totalPage; currentPage++) {
                List<Object[]> oneDatas;
                try {
                    // 记录调用第三方取数的时间
                    long startGetThirdpartyDatasetDataTime = System.currentTimeMillis();
                    oneDatas = tableDataProvider.getData(currentPage, pageSize, fields);
                    // Adds only the time spent inside the provider's getData, separate from
                    // conversion and writing, for the summary span at the end.
                    sumGetThirdpartyDatasetDataTime += (System.currentTimeMillis() - startGetThirdpartyDatasetDataTime);
                } catch (Exception e) {
                    throw new OpenAPIException(2062200,
                            StackTraceUtil.getStackTrace(e.fillInStackTrace()));
                }
                // Every page except the last must return a row count between the MIN_PAGESIZE and
                // MAX_PAGESIZE bounds, or the whole extract fails with code 2062101. For example,
                // a first page of 1500 rows out of 3 pages is rejected, while the last page may
                // hold any number of rows, including none.
                if (currentPage != totalPage && (oneDatas.size() < OpenAPIConstant.MIN_PAGESIZE || oneDatas.size() > OpenAPIConstant.MAX_PAGESIZE)) {
                    throw new OpenAPIException(2062101,
                            "2062101: PageSize it has to be between 2000 and 20000");
                }
                for (Object[] obj : oneDatas) {
                    Map<String, Object> onePriDatas = getPriDataOneRowMap(obj, runtimeEntity);
                    if (null != onePriDatas) {
                        Map<String, Object> target = innerExcuteFilterParam(info, onePriDatas);
                        if (null == target) {
                            // 未通过过滤的,直接跳过
                            continue;
                        }
                        DataHandler handler;
                        handler = new ColumnToRowDataHandler();
                        List<Map<String, Object>> rowsData = handler.columnToRow(onePriDatas, runtimeEntity);
                        if (CollectionUtils.isNotEmpty(rowsData)) {
                            for (Map<String, Object> rowData : rowsData) {
                                Map<String, Object> retMap = getRowDataAfterCalculateAndFilter(rowData, runtimeEntity);
                                // Progress counts each expanded row as processed before knowing
                                // whether it survives, while writeOneRow counts only rows actually
                                // written.
                                if (null != progressProcessor) {
                                    progressProcessor.dealOneRow();// 读数据就算是处理
                                }
                                if (null != retMap) {
                                    Object[] data = getOutputData(retMap, runtimeEntity, false);
                                    dataSourceWriter.writeData(data);// 输出
                                    if (null != progressProcessor) {
                                        progressProcessor.writeOneRow();
                                        // Reaching the data limit ends extraction at once; the
                                        // finally block still logs and records timing.
                                        if (progressProcessor.isDataLimit()) {
                                            return null;
                                        }
                                    }

                                }

                            }
                        }
                    }
                }

            }
        } finally {
            // Runs on completion, on limit and on failure. Seconds come from integer division, so
            // 2999 ms is logged as 2 seconds.
            long endTime = System.currentTimeMillis();
            LogUtil.info("程序数据集: " + className + "总共耗时" + (endTime - startTime) / 1000 + "秒");
            TraceSpan traceSpan = TracerUtil.create(Messages.getMLS(
                    "programDataSetCount", "程序数据集第三方取数（总）", Messages.ProjectName.ABI_DATA));
           traceSpan.addClassMethodAttribute(getClass().getName() + ".getData");
           // The summary span is closed with the accumulated provider time, not the span's own
           // lifetime.
           TracerUtil.close(traceSpan, sumGetThirdpartyDatasetDataTime);
        }
        return null;
    }

    /**
     * 获取表数据提供者
     */
    private static ITableDataProvider getTableDataProvider(String className) throws OpenAPIException {
        try {
            // The class is loaded with this class's loader and not initialized here; its static
            // initialization happens only when it is instantiated below.
            Class<?> clazz = Class.forName(className, false, ProgramDataSetSourceDomain.class.getClassLoader());
            // Classes that do not implement ITableDataProvider are rejected with code 2062100
            // before any instance is created.
            if (!ITableDataProvider.class.isAssignableFrom(clazz)) {
                throw new OpenAPIException(2062100);
            }
            // Needs an accessible no-argument constructor; Class.newInstance rethrows whatever the
            // constructor throws, so such exceptions are not caught by the handlers below.
            Object obj = clazz.newInstance();
            if (obj instanceof ITableDataProvider) {
                return (ITableDataProvider) obj;
            } else {
                throw new OpenAPIException(2062100);
            }
        } catch (ClassNotFoundException e) {
            // A class that cannot be found is reported with its own code 2062201, while
            // instantiation and access failures below use 2062200 with the exception type as a
            // prefix.
            throw new OpenAPIException(2062201,
                    StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        } catch (InstantiationException e) {
            throw new OpenAPIException(2062200,
                    "InstantiationException:" + StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        } catch (IllegalAccessException e) {
            throw new OpenAPIException(2062200,
                    "IllegalAccessException:" + StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        }
    }

}
