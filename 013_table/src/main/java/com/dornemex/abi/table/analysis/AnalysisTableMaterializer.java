/*
 * Materializes an analysis table into a physical table. It loads the table's model, maps each
 * table-entity source to an extracted TableInfo, builds a GraphRuntimeModel from them, and runs it
 * on one DuckDB connection taken from the first matched source. The ETL output is copied into a
 * table keyed by the analysis tableId, replacing any previous one, and registered extract-data
 * listeners are then notified. The engine, domain and graph builder are created lazily and reused
 * across calls on the same instance. A missing model, missing source data or missing connection
 * info ends the call with a log entry; failures in the ETL step are rethrown after cleanup.
 */
package com.dornemex.abi.table.analysis;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.SourceTableBox;
import com.dornemex.abi.data.model.designtime.analysis.AnalysisTableBox;
import com.dornemex.abi.engine.IDataTableEngine;
import com.dornemex.abi.engine.IDataTableEngineFactory;
import com.dornemex.abi.engine.TableInfo;
import com.dornemex.abi.etl.batch.api.TransformResult;
import com.dornemex.abi.etl.batch.core.DuckDBETLEngine;
import com.dornemex.abi.etl.batch.runtime.GraphRuntimeModel;
import com.dornemex.abi.table.domain.AnalysisTableDomain;
import com.dornemex.abi.table.domain.SourceTableDomain;
import com.dornemex.abi.table.event.ExtractDataEvent;
import com.dornemex.abi.table.event.ExtractDataListenerRegistry;
import com.dornemex.abi.table.event.IExtractDataListener;
import com.dornemex.abi.util.LogUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分析表物化服务
 * <p>
 * 将分析表的配置解析为 GraphRuntimeModel，
 * 并通过 DuckDBETLEngine 生成实际的物理表。
 * </p>
 * 
 * <h3>核心流程</h3>
 * <ol>
 *   <li>通过 AnalysisTableDomain 加载分析表配置</li>
 *   <li>使用 AnalysisTableGraphBuilder 构建 GraphRuntimeModel</li>
 *   <li>使用 DuckDBETLEngine 执行 ETL 转换</li>
 * </ol>
 */
public class AnalysisTableMaterializer {

	private final IDBExecutor dbExecutor;
	private final ITransactionManagement tx;
	private final UserContext userContext;
	/**
	 * Set on first use by getDataTableEngine; stays null while no IDataTableEngineFactory strategy
	 * is registered, and the lookup is repeated on the next call.
	 */
	private IDataTableEngine dataTableEngine;
	private AnalysisTableDomain analysisTableDomain;
	private AnalysisTableGraphBuilder graphBuilder;

	public AnalysisTableMaterializer(IDBExecutor dbExecutor, ITransactionManagement tx, UserContext userContext) {
		this.dbExecutor = dbExecutor;
		this.tx = tx;
		this.userContext = userContext;
	}

	/**
	 * Looks up the factory through CustomStrategyRegistrar and caches the engine built over
	 * dbExecutor; returns null when no factory is registered.
	 */
	private IDataTableEngine getDataTableEngine() {
		if (dataTableEngine == null) {
			IDataTableEngineFactory factory = CustomStrategyRegistrar
					.getStrategy(IDataTableEngineFactory.class);
			if (factory != null) {
				dataTableEngine = factory.create(dbExecutor);
			}
		}
		return dataTableEngine;
	}

	private AnalysisTableDomain getAnalysisTableDomain() {
		if (analysisTableDomain == null) {
			analysisTableDomain = new AnalysisTableDomain(dbExecutor, tx, userContext);
		}
		return analysisTableDomain;
	}

	private AnalysisTableGraphBuilder getGraphBuilder() {
		if (graphBuilder == null) {
			graphBuilder = new AnalysisTableGraphBuilder();
		}
		return graphBuilder;
	}



	/**
	 * 物化分析表
	 * <p>
	 * 将分析表的配置解析为 GraphRuntimeModel，并执行 ETL 转换生成物理表。
	 * </p>
	 *
	 * @param subjectId  主题 ID
	 * @param tableId    业务表 ID
	 * @throws Exception 如果物化失败
	 */
	public void materialize(String subjectId, String tableId) throws Exception {
		// A missing model or a box with no sources is not an error: the method logs and returns
		// without touching any existing physical table.
		AnalysisTableBox box = getAnalysisTableDomain().loadAnalysisModelLite(tableId);
		if (box == null) {
			LogUtil.info("Analysis table model not found, skip materialization: tableId=" + tableId);
			return;
		}

		List<AbstractSource> sources = box.getSources();
		if (sources == null || sources.isEmpty()) {
			LogUtil.info("Analysis table has no data source, skip materialization: tableId=" + tableId);
			return;
		}

		// Keyed by source id; the graph builder resolves sources through it, and the finally block
		// uses it to avoid dropping a source table.
		Map<String, TableInfo> sourceTableInfosMap = new HashMap<>();
		// The first matched source's TableInfo; the whole ETL, for every source, runs on the
		// connection obtained from it.
		TableInfo connectionTableInfo = null;

		for (AbstractSource source : sources) {
			// Sources of other types add no map entry and cannot supply the connection.
			if (source instanceof TableEntitySource) {
				TableEntitySource tes = (TableEntitySource) source;
				List<TableInfo> tableInfos = getDataTableEngine().getTableInfos(tes.getTableId());
				if (tableInfos == null || tableInfos.isEmpty()) {
					LogUtil.warn("Source table " + tes.getTableId() + " not yet extracted, skip materialization: tableId=" + tableId);
					// One unextracted source aborts the whole materialization, not just that
					// source.
					return;
				}

				TableInfo matched = null;
				// With exactly one TableInfo, it is accepted when its entityName is blank or
				// equals the source's. With several, one must match by entityName, and a null
				// source entityName never matches.
				if (tableInfos.size() == 1) {
					String entityName = tableInfos.get(0).getEntityName();
					if (entityName != null && !entityName.trim().isEmpty()) {
						if (!entityName.equals(tes.getEntityName())) {
							LogUtil.error("Source entityName '" + tes.getEntityName() + "' does not match TableInfo entityName '" + entityName
									+ "' for tableId=" + tes.getTableId());
							return;
						}
						matched = tableInfos.get(0);
					} else {
						// TableInfo 无 entityName 时直接使用唯一的一条
						matched = tableInfos.get(0);
					}
				} else {
					for (TableInfo ti : tableInfos) {
						if (tes.getEntityName() != null && tes.getEntityName().equals(ti.getEntityName())) {
							matched = ti;
							break;
						}
					}
					if (matched == null) {
						LogUtil.error("Source entityName '" + tes.getEntityName() + "' not found in TableInfos for tableId=" + tes.getTableId());
						return;
					}
				}

				sourceTableInfosMap.put(tes.getId(), matched);
				// With sources A then B, this holds A's TableInfo; B only adds its map entry.
				if (connectionTableInfo == null) {
					connectionTableInfo = matched;
				}
			}
		}

		// Reached when none of the sources is a TableEntitySource.
		if (connectionTableInfo == null) {
			LogUtil.info("Unable to get connection info, skip materialization: tableId=" + tableId);
			return;
		}


		SourceTableBoxLoader loader = createSourceTableBoxLoader(subjectId);
		GraphRuntimeModel model = getGraphBuilder().build(box, sourceTableInfosMap, loader, subjectId);

		// Once obtained, this connection is closed in the finally block whether the ETL succeeds
		// or fails.
		Connection connection = getDataTableEngine().getConnection(connectionTableInfo);
		TableInfo outputTableInfo = null;
		String etlOutputTableName = null;
		try {
			SingleConnectionFactory connectionFactory = new SingleConnectionFactory(connection);
			DuckDBETLEngine etlEngine = new DuckDBETLEngine(connectionFactory);
			TransformResult result = etlEngine.execute(model);
			LogUtil.info("materialize result is " + result);

			etlOutputTableName = result.getOutputTableName();
			String sql = "SELECT * FROM " + etlOutputTableName;
			// The old table is dropped before the new one is created from a SELECT over the ETL
			// output, so a failing createTable leaves no table for tableId.
			getDataTableEngine().dropTable(tableId);
			outputTableInfo = getDataTableEngine().createTable(tableId, subjectId, sql);

			// Alias of the entity, or null when the box has no entity; passed to listeners as the
			// table name.
			String tableName = box.getEntity() != null ? box.getEntity().getAlias() : null;
			
			// 通知所有提取数据完成监听器
			notifyExtractDataCompleted(subjectId, tableId, tableName);

		} catch (Exception e) {
			// outputTableInfo is set only after createTable returns, so only a failure after that
			// point drops the new table; the original exception is still rethrown.
			if (outputTableInfo != null) {
				try {
					getDataTableEngine().dropTable(outputTableInfo);
				} catch (Exception cleanupEx) {
					LogUtil.error("Failed to cleanup output table: " + outputTableInfo, cleanupEx);
				}
			}
			throw e;
		} finally {
			// etlOutputTableName is non-null only when execute returned; if the ETL output is
			// itself one of the source tables, it belongs to that source and is kept.
			if (connection != null && etlOutputTableName != null) {
				boolean isSourceTable = false;
				for (TableInfo ti : sourceTableInfosMap.values()) {
					if (ti != null && etlOutputTableName.equals(ti.getTableName())) {
						isSourceTable = true;
						break;
					}
				}
				// 输出表不是源表时删除 ETL 临时表
				if (!isSourceTable) {
					try (Statement cleanStmt = connection.createStatement()) {
						// Quoting keeps the name's case and characters intact; IF EXISTS avoids an
						// error for an absent table, and any failure only logs a warning, so it
						// cannot mask the primary exception.
						cleanStmt.execute("DROP TABLE IF EXISTS \"" + etlOutputTableName + "\"");
					} catch (Exception cleanEx) {
						LogUtil.warn("Failed to cleanup ETL temp table: " + cleanEx.getMessage());
					}
				}
			}
			if (connection != null) {
				try {
					// Closing is attempted even after a cleanup failure above; a close error is
					// only logged.
					connection.close();
				} catch (Exception e) {
					LogUtil.error("Failed to close DuckDB connection", e);
				}
			}
		}

	}

	/**
	 * 创建 SourceTableBoxLoader
	 * <p>
	 * 用于加载源表模型。
	 * </p>
	 * 
	 * @param subjectId 主题 ID
	 * @return SourceTableBoxLoader 实例
	 */
	private SourceTableBoxLoader createSourceTableBoxLoader(String subjectId) {
		// Each load builds a fresh SourceTableDomain and uses the sid argument rather than the
		// captured subjectId; any exception becomes null with a warning, so the graph builder gets
		// no model instead of an error.
		return new SourceTableBoxLoader() {
			@Override
			public SourceTableBox load(String sid, String tableId) {
				try {
					SourceTableDomain sourceTableDomain = 
							new SourceTableDomain(dbExecutor, tx, userContext);
					return sourceTableDomain.loadSourceTableModelLite(sid, tableId);
				} catch (Exception e) {
					LogUtil.warn("Failed to load SourceTableBox for tableId=" + tableId + ": " + e.getMessage());
					return null;
				}
			}
		};
	}

	/**
	 * 通知所有提取数据完成监听器
	 * 
	 * @param subjectId  主题 ID
	 * @param tableId    表 ID
	 * @param tableName  表名称
	 */
	private void notifyExtractDataCompleted(String subjectId, String tableId, String tableName) {
		// An empty registry skips building the event entirely.
		List<IExtractDataListener> listenerList = ExtractDataListenerRegistry.getListeners();
		if (listenerList.isEmpty()) {
			return;
		}
		
		// 构建事件对象
		ExtractDataEvent event = new ExtractDataEvent(subjectId, tableId, tableName);
		
		// 遍历所有监听器并通知
		for (IExtractDataListener listener : listenerList) {
			try {
				// Exceptions are caught per listener, so a failing listener neither stops the rest
				// nor reaches materialize's catch block.
				listener.onExtractDataCompleted(event);
			} catch (Exception e) {
				// 单个监听器异常不影响其他监听器和主流程
				LogUtil.error("Failed to notify listener: " + listener.getClass().getName(), e);
			}
		}
	}

	/**
	 * 判断表名是否为 ETL 临时表
	 * <p>
	 * 判定条件：至少包含 3 个下划线，且长度超过 20 个字符。
	 * </p>
	 * 
	 * @param tableName 表名
	 * @return 如果是 ETL 临时表则返回 true
	 */
	private static boolean isTempTableName(String tableName) {
		if (tableName == null || tableName.isEmpty()) {
			return false;
		}
		int underscoreCount = 0;
		for (int i = 0; i < tableName.length(); i++) {
			if (tableName.charAt(i) == '_') {
				underscoreCount++;
			}
		}
		// For "etl_out_tmp_abcdefghi" (3 underscores, 21 chars) this returns true; "a_b_c_d" has 3
		// underscores but only 7 chars, so it returns false.
		return underscoreCount >= 3 && tableName.length() > 20;
	}
}
