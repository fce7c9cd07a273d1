/*
 * Serves a RESTful data-table source: it checks the source configuration, lists usable entities,
 * fetches entity metadata, and counts, previews and extracts rows by HTTP POST to URLs built by
 * RESTfulURLModel. Every operation first creates a fresh RESTfulURLModel and runs checkValidity on
 * the source before asking it for a URL, then adds auth headers from getRequestHead and parses the
 * JSON reply. Counting with filters, previewing and extracting share one page loop: the unfiltered
 * total from getRowCount gives the number of pages, and each page's raw arrays go through
 * source-field mapping, the inner filter, column-to-row expansion and a target-field
 * calculate-and-filter step. Extraction writes surviving rows to the writer, preview stops at the
 * requested row count, and filtered counting only tallies them.
 */
package com.dornemex.abi.data.domain.source.api;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.common.trace.TracerUtil;
import com.dornemex.abi.data.domain.handler.DataHandler;
import com.dornemex.abi.data.domain.handler.impl.ColumnToRowDataHandler;
import com.dornemex.abi.data.domain.source.api.http.RESTfulHttp;
import com.dornemex.abi.data.domain.source.api.parser.RESTfulHttpResultParseTool;
import com.dornemex.abi.data.domain.source.api.parser.RESTfulResultParseTool;
import com.dornemex.abi.data.exception.api.OpenAPIException;
import com.dornemex.abi.data.exception.db.DBKSQLTranslateException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.ColumnToRowProperty;
import com.dornemex.abi.data.model.designtime.RESTfulURLModel;
import com.dornemex.abi.data.model.designtime.source.OpenAPISource;
import com.dornemex.abi.data.model.designtime.source.authmodel.AbstractAuthModel;
import com.dornemex.abi.data.model.runtime.IRuntimeFilter;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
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
 * OpenAPI-RESTful数据表源领域服务
 */
public class RESTfulDataSetSourceDomain extends AbstractOpenAPISourceDomain {

	/**
	 * Factory returning a new instance; the class has no fields, so instances carry no state
	 * between calls.
	 */
	public static RESTfulDataSetSourceDomain newInstance() {
		return new RESTfulDataSetSourceDomain();
	}

	@Override
	public String openAPIInitialCheck(UserContext userContext, AbstractSource source) throws OpenAPIException {
		// Validity is checked before connectivity, so a malformed source is rejected without any
		// connection attempt. Returns null once both checks return without throwing.
		RESTfulURLModel restfulURLModel = RESTfulURLModel.newInstance();
		// 检查source是否合法
		restfulURLModel.checkValidity(source);

		// 检查是否可连接
		restfulURLModel.checkConnectable(source);

		return null;
	}

	@Override
	public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source) throws OpenAPIException {
		RESTfulURLModel restfulURLModel = RESTfulURLModel.newInstance();
		restfulURLModel.checkValidity(source);
		// The entity list is fetched with a bodiless POST, and parsing is handed the same URL
		// model so results are read against its configuration.
		String usableEntitiesURL = restfulURLModel.getUsableEntitiesURL();
		// 请求头
		Map<String, String> headsMap = getRequestHead(source, usableEntitiesURL);
		// 返回为JSON格式的字符串
		String resultJsonStr = RESTfulHttp.post(userContext, usableEntitiesURL, headsMap, null, true);
		return RESTfulResultParseTool.getUsableEntities(resultJsonStr, restfulURLModel);
	}

	@Override
	public DesigntimeDataObject getDesigntimeDataObject(UserContext userContext, AbstractSource source, String associateName) throws OpenAPIException {
		RESTfulURLModel restfulURLModel = RESTfulURLModel.newInstance();
		restfulURLModel.checkValidity(source);
		// associateName selects which entity's metadata URL is built and is also passed to the
		// parser together with the source name.
		String designtimeDataObjectUrl = restfulURLModel.getDesigntimeDataObjectURL(associateName);
		// 请求头
		Map<String, String> headsMap = getRequestHead(source, designtimeDataObjectUrl);
		// 返回为JSON格式的字符串
		String resultJsonStr = RESTfulHttp.post(userContext, designtimeDataObjectUrl, headsMap, null, true);
		return RESTfulResultParseTool.getDesigntimeDataObject(source.getName(), resultJsonStr, associateName);
	}

	@Override
	public long getDataCount(UserContext userContext, RuntimeEntity runtimeEntity) throws OpenAPIException {
		// A null runtime info means there is nothing to read, so the count is 0 and no HTTP
		// request is sent.
		OpenAPIRuntimeInfo runtimeParams = initRuntimeParams(runtimeEntity);
		if (runtimeParams == null) {
			return 0;
		}

		RESTfulURLModel restfulURLModel = RESTfulURLModel.newInstance();
		restfulURLModel.checkValidity(runtimeEntity.getSource());

		// 无过滤统计行数
		long noFilterRowCount = getRowCount(runtimeEntity, restfulURLModel, userContext);

		IRuntimeFilter pushdownableFilter = runtimeEntity.getPushdownableFilter();
		IRuntimeFilter unPushdownableFilter = runtimeEntity.getUnPushdownableFilter();
		List<ColumnToRowProperty> columnToRowProperties = runtimeEntity.getOrinalEntity().getColumnToRowProperties();
		List<ColumnToRowProperty> unionColumnToRowProperties = null;
		if (runtimeEntity.getEntityExtractContext() != null) {
			// When an extract context exists, its column-to-row settings replace those of the
			// original entity.
			columnToRowProperties = runtimeEntity.getEntityExtractContext().getColumnToRowProperties();
		}
		// 无过滤条件或者列转行条件，直接返回计算的行数即可
		if (!CollectionUtils.isNotEmpty(unionColumnToRowProperties) && !CollectionUtils.isNotEmpty(columnToRowProperties)
				&& (pushdownableFilter == null || pushdownableFilter.isInvalid()) && (unPushdownableFilter == null || unPushdownableFilter.isInvalid())) {
			return noFilterRowCount;
		}

		return getHasFilterRowCount(noFilterRowCount, runtimeEntity, runtimeParams, restfulURLModel, userContext);
	}

	/**
	 * Counts rows by running the same per-row pipeline as extractData without writing anything, so
	 * the count matches what extraction would produce.
	 */
	private long getHasFilterRowCount(long noFilterRowCount, RuntimeEntity runtimeEntity, OpenAPIRuntimeInfo runtimeParams, RESTfulURLModel restfulURLModel, UserContext userContext)
			throws OpenAPIException {
		// 分页条数，默认一页2000行
		long limit = restfulURLModel.getPageSize() == null ? 2000 : restfulURLModel.getPageSize().intValue();

		// 总页数
		long maxPageNumber = noFilterRowCount / limit + ((noFilterRowCount % limit) == 0 ? 0 : 1);

		// 有过滤统计行数
		long hasFilterRowCount = 0;
		// 选中字段
		String selectedFielsds = getSelectedFields(runtimeEntity);
		// 取数URL
		String extractDataUrl = restfulURLModel.getExtractDataUrl(runtimeEntity);
		// Pages are 1-based and must match the pageNumber and limit placed in the system
		// parameters.
		for (int pageNumber = 1; pageNumber <= maxPageNumber; pageNumber++) {
			// 加载系统参数
			Map<String, Object> systemParams = RESTfulURLModel.getSystemParams(selectedFielsds, pageNumber, limit);
			// 请求头
			Map<String, String> headsMap = getRequestHead(runtimeEntity.getSource(), extractDataUrl);
			String resultJsonStr = RESTfulHttp.post(userContext, extractDataUrl, headsMap, systemParams, true);
			List<Object[]> data = RESTfulHttpResultParseTool.getData(resultJsonStr);
			// A row that fails source-field mapping or the inner filter adds nothing; one source
			// row can add several to the count after column-to-row expansion.
			for (Object[] objArr : data) {
				// 按源字段匹配
				Map<String, Object> oneRowMap = getPriDataOneRowMap(objArr, runtimeEntity);
				if (oneRowMap == null) {
					continue;
				}
				// 内部过滤计算
				final Map<String, Object> innerFilterRowMap = this.innerExcuteFilterParam(runtimeParams, oneRowMap);
				if (innerFilterRowMap == null) {
					continue;
				}
				// 列转行
				DataHandler columnToRowdataHandler = new ColumnToRowDataHandler();
				// As in extractData, the inner filter runs on the source row before column-to-row.
				List<Map<String, Object>> rowDataList = columnToRowdataHandler.columnToRow(oneRowMap, runtimeEntity);
				if (CollectionUtils.isNotEmpty(rowDataList)) {
					for (Map<String, Object> rowMap : rowDataList) {
						Map<String, Object> calculatedRowData = getRowDataAfterCalculateAndFilter(rowMap, runtimeEntity);
						if (calculatedRowData != null) {
							// Only rows that pass the target-field calculation and filter are
							// counted.
							++hasFilterRowCount;
						}
					}
				}
			}
		}
		return hasFilterRowCount;
	}

	@Override
	public PreviewDataModel getPreviewData(UserContext userContext, RuntimeEntity runtimeEntity, int rows) throws OpenAPIException {
		RESTfulURLModel restfulURLModel = RESTfulURLModel.newInstance();
		restfulURLModel.checkValidity(runtimeEntity.getSource());

		// 预览URL
		String previewDataUrl = restfulURLModel.getPreviewDataUrl(runtimeEntity);

		// 选中字段
		String selectedFields = getSelectedFields(runtimeEntity);

		// 计算总页数
		Long rowCount = this.getRowCount(runtimeEntity, restfulURLModel, userContext);
		// 分页条数，默认一页2000行
		Integer limit = 2000;
		// The page size here is fixed at 2000 and the configured page size is not read, so preview
		// paging can differ from extraction paging.
		long maxPageNumber = rowCount / limit.intValue() + (rowCount % limit.intValue() == 0 ? 0 : 1);

		// 返回结果
		List<Object[]> data = new ArrayList<>();
		// Any exception inside the loop, including an OpenAPIException from the HTTP call, is
		// rewrapped as an OpenAPIException with code 2061202 and the stack trace text.
		try {
			// 循环累加总页数，第三方获取数据
			for (int pageNumber = 1; pageNumber <= maxPageNumber; pageNumber++) {
				// 加载系统参数
				Map<String, Object> systemParams = RESTfulURLModel.getSystemParams(selectedFields, pageNumber, limit);
				// 请求头
				Map<String, String> headsMap = getRequestHead(runtimeEntity.getSource(), previewDataUrl);
				String resultJsonStr = RESTfulHttp.post(userContext, previewDataUrl, headsMap, systemParams, true);
				// 解析第三方返回的JSON字符串
				List<Object[]> httpData = RESTfulHttpResultParseTool.getData(resultJsonStr);
				// 获取过滤条件，如果为null就无需处理数据
				OpenAPIRuntimeInfo runtimeParams = initRuntimeParams(runtimeEntity);
				if (runtimeParams == null) {
					return new PreviewDataModel(data);
				}
				for (Object[] objArr : httpData) {
					// 按源字段匹配
					Map<String, Object> oneRowMap = getPriDataOneRowMap(objArr, runtimeEntity);
					// 内部过滤计算
					final Map<String, Object> innerFilterRowMap = this.innerExcuteFilterParam(runtimeParams, oneRowMap);
					if (innerFilterRowMap == null) {
						continue;
					}
					// 列转行
					DataHandler columnToRowdataHandler = new ColumnToRowDataHandler();
					// Column-to-row expansion works on the mapped source row, and the inner filter
					// result is used only to decide whether to skip the row.
					List<Map<String, Object>> rowDataList = columnToRowdataHandler.columnToRow(oneRowMap, runtimeEntity);
					if (CollectionUtils.isNotEmpty(rowDataList)) {
						for (Map<String, Object> rowMap : rowDataList) {
							// 按照目标字段再次计算并过滤
							Map<String, Object> calculatedRowData = getRowDataAfterCalculateAndFilter(rowMap, runtimeEntity);
							if (calculatedRowData != null) {
								// 转化为装配成具体属性字段的输出格式
								data.add(getOutputData(calculatedRowData, runtimeEntity, true));

								// 已达到预览行数
								if (data.size() == rows) {
									return new PreviewDataModel(data);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// fillInStackTrace refreshes the trace to this point before it is turned into text for
			// the exception.
			throw new OpenAPIException(2061202, StackTraceUtil.getStackTrace(e.fillInStackTrace()));
		}
		return new PreviewDataModel(data);
	}

	@Override
	public String extractData(UserContext userContext, IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor) throws OpenAPIException,
			DBKSQLTranslateException, DataSourcePersistenceException, InterruptedException {

		//打点用变量定义
		TraceSpan traceSpan = null;
		// Sums only JSON parsing time across pages; it is reported in the finally block so it is
		// recorded even if extraction throws.
		long cost = 0;
		try {
			//OpenAPI-RESTful数据表[别名]取数
			traceSpan = TracerUtil.create(Messages.getMLS("openAPIRestfulDataSet","OpenAPI-RESTful数据表[",Messages.ProjectName.ABI_DATA) + runtimeEntity.getAlias() + Messages.getMLS("getData","]取数",Messages.ProjectName.ABI_DATA));
			traceSpan.addClassMethodAttribute(this.getClass().getName() + ".extractData");
			traceSpan.addAttribute(Messages.getMLS("tableName","数据表名",Messages.ProjectName.ABI_DATA),
					runtimeEntity.getName());
			traceSpan.addAttribute(Messages.getMLS("tableAlias","数据表别名",Messages.ProjectName.ABI_DATA),
					runtimeEntity.getAlias());
			RESTfulURLModel restfulURLModel = RESTfulURLModel.newInstance();
			restfulURLModel.checkValidity(runtimeEntity.getSource());

			// 总行数
			// RESful获取总行数
			TraceSpan getRowCountTraceSpan = TracerUtil.create(Messages.getMLS("totalRestfulRows","RESful获取总行数",Messages.ProjectName.ABI_DATA));
			getRowCountTraceSpan.addClassMethodAttribute(this.getClass().getName() + ".getRowCount");
			long rowCount = 0;
			try {
				rowCount = getRowCount(runtimeEntity, restfulURLModel, userContext);
			} finally {
				//RESful获取总行数
				getRowCountTraceSpan.close();
			}

			// 分页条数，默认一页2000行
			long limit = restfulURLModel.getPageSize() == null ? 2000 : restfulURLModel.getPageSize().intValue();

			// 总页数
			long maxPageNumber = rowCount / limit + ((rowCount % limit) == 0 ? 0 : 1);

			// 获取过滤条件，如果为null就无需处理数据
			OpenAPIRuntimeInfo runtimeParams = initRuntimeParams(runtimeEntity);
			// Returning here still runs the outer finally, so both trace spans are closed; the
			// row-count request has already been made.
			if (runtimeParams == null) {
				return null;
			}

			// 选中字段
			String selectedFielsds = getSelectedFields(runtimeEntity);
			// 取数URL
			String extractDataUrl = restfulURLModel.getExtractDataUrl(runtimeEntity);
			// 取数开始时间
			Long begin = System.currentTimeMillis();
			for (int pageNumber = 1; pageNumber <= maxPageNumber; pageNumber++) {

				// 加载系统参数
				Map<String, Object> systemParams = RESTfulURLModel.getSystemParams(selectedFielsds, pageNumber, limit);
				// 请求头
				Map<String, String> headsMap = getRequestHead(runtimeEntity.getSource(), extractDataUrl);
				// 访问第三方接口获取数据
				String resultJsonStr = RESTfulHttp.post(userContext, extractDataUrl, headsMap, systemParams, true);
				//解析第三方返回JSON字符串时间
				long s = System.currentTimeMillis();
				List<Object[]> data = RESTfulHttpResultParseTool.getData(resultJsonStr);
				cost += (System.currentTimeMillis() - s);
				for (Object[] objArr : data) {
					// 按源字段匹配
					Map<String, Object> oneRowMap = getPriDataOneRowMap(objArr, runtimeEntity);
					if (oneRowMap == null) {
						continue;
					}
					// 内部过滤计算
					final Map<String, Object> innerFilterRowMap = this.innerExcuteFilterParam(runtimeParams, oneRowMap);
					if (innerFilterRowMap == null) {
						continue;
					}
					// 列转行
					DataHandler columnToRowdataHandler = new ColumnToRowDataHandler();
					List<Map<String, Object>> rowDataList = columnToRowdataHandler.columnToRow(oneRowMap, runtimeEntity);
					if (CollectionUtils.isNotEmpty(rowDataList)) {
						for (Map<String, Object> rowMap : rowDataList) {

							Map<String, Object> calculatedRowData = getRowDataAfterCalculateAndFilter(rowMap, runtimeEntity);
							if (calculatedRowData != null) {
								// Each row is written as soon as it passes, so rows written before
								// a failure on a later page stay in the writer.
								dataSourceWriter.writeData(getOutputData(calculatedRowData, runtimeEntity, false));
								// 处理数据进度处理器
								if (progressProcessor != null) {
									progressProcessor.dealOneRow();
									progressProcessor.writeOneRow();
									// Once the progress processor reports its data limit,
									// extraction stops at once and skips the timing log below.
									if (progressProcessor.isDataLimit()) {
										return null;
									}
								}
							}
						}
					}
				}
			}

			// 取数结束时间
			Long end = System.currentTimeMillis();
			// Integer division truncates to whole seconds: 2999 ms is logged as 2.
			LogUtil.info("RESTful: " + extractDataUrl + "总共耗时" + (end - begin) / 1000 + "秒");

		} finally {
			//RESful第三方取数（总）
			TraceSpan dataTraceSpan = TracerUtil.create(Messages.getMLS("openAPIRestfulDataSetCount","RESful第三方取数（总）",Messages.ProjectName.ABI_DATA));
			// This aggregate span is created and closed at once with the summed parse cost, so it
			// records parse time rather than wall time.
			TracerUtil.close(dataTraceSpan, cost);

			//OpenAPI-RESTful数据表[别名]取数
			TracerUtil.close(traceSpan);
		}
		// Always returns null; results go through dataSourceWriter, not the return value.
		return null;
	}
	/**
	 * Asks the server for the row total with a bodiless POST and parses the count from the JSON
	 * reply.
	 */
	private Long getRowCount(RuntimeEntity runtimeEntity, RESTfulURLModel restfulURLModel, UserContext userContext) throws OpenAPIException {
		String rowCountUrl = restfulURLModel.getRowCountURL(runtimeEntity);
		// 请求头
		Map<String, String> headsMap = getRequestHead(runtimeEntity.getSource(), rowCountUrl);

		// 返回为JSON格式的字符串
		String resultJsonStr = RESTfulHttp.post(userContext, rowCountUrl, headsMap, null, true);

		return RESTfulHttpResultParseTool.getRowCount(resultJsonStr);
	}


	/**
	 * The source is cast to OpenAPISource, so any other AbstractSource type fails here with a
	 * ClassCastException. Without an auth model the method returns null and requests are sent with
	 * null headers; otherwise the auth model builds headers for the given URL.
	 */
	private Map<String, String> getRequestHead(AbstractSource source, String realUrl) throws OpenAPIException {
		Map<String, String> headsMap = null;
		final OpenAPISource openAPISource = (OpenAPISource) source;
		final AbstractAuthModel authModel = openAPISource.getAuthModel();
		if (authModel != null) {
			headsMap = authModel.createRequestHeads(realUrl);
		}

		return headsMap;
	}
}
