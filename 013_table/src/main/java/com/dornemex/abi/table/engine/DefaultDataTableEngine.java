/*
 * Maps a resource id (called tableId here) to the physical tables recorded in data_table_file
 * rows, and sends connect, query, import, create and drop work to the direct engine that the
 * strategy registrar supplies. Import and create build the physical table first and then record
 * the link. If recording fails, the new table is dropped again. Queries by bizTag collect the
 * tag's data-source and data-analysis resources, rewrite logical names in the SQL to physical
 * table names, and run on a connection opened for the first table found. The permission-aware
 * variants compile each table's permission config into a WHERE clause and a hidden-column set,
 * then create temp views named perm_ plus the table name on that same connection, so the query
 * must run on the connection that created them.
 */
package com.dornemex.abi.table.engine;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourceAccessException;
import com.dornemex.abi.engine.IDataTableEngine;
import com.dornemex.abi.engine.IDirectEngine;
import com.dornemex.abi.engine.TableInfo;
import com.dornemex.abi.resource.dao.IResourceDao;
import com.dornemex.abi.resource.dao.impl.ResourceDaoImpl;
import com.dornemex.abi.resource.model.ResourceType;
import com.dornemex.abi.resource.model.ResourceVO;
import com.dornemex.abi.table.dao.IDataTableFileDao;
import com.dornemex.abi.table.dao.impl.DataTableFileDaoImpl;
import com.dornemex.abi.table.domain.PermissionDomain;
import com.dornemex.abi.table.model.DataTableFileEntity;
import com.dornemex.abi.table.model.PermissionConfigDTO;
import com.dornemex.abi.table.model.StorageDBType;
import com.dornemex.abi.util.LogUtil;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * IDataTableEngine 实现，组合 IDataTableFileDao + IDirectEngine。
 *
 * <p>所有表结构信息（表名、数据库路径、子表名、存储类型）通过 DataTableFileDao 查询。
 */
public class DefaultDataTableEngine implements IDataTableEngine {
	private final IDBExecutor dbExecutor;
	/**
	 * Null until first use. The getters below build it from dbExecutor and then reuse it, so code
	 * should reach the DAOs and the domain through those getters.
	 */
	private IDataTableFileDao dataTableFileDao;
	private IResourceDao resourceDao;
	private PermissionDomain permissionDomain;

	public DefaultDataTableEngine(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	/**
	 * Built once with the executor and two null arguments, then reused for every permission
	 * lookup.
	 */
	private PermissionDomain getPermissionDomain() {
		if (permissionDomain == null) {
			permissionDomain = new PermissionDomain(dbExecutor, null, null);
		}
		return permissionDomain;
	}

	/**
	 * Unchecked exceptions pass through unchanged and checked ones are wrapped in
	 * RuntimeException, so callers without a throws clause, such as
	 * createPermissionTempViewIfNeeded, can use it.
	 */
	private PermissionConfigDTO loadPermissionConfig(String tableId) {
		try {
			return getPermissionDomain().getPermissionConfig(tableId);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Failed to load permission config for tableId: " + tableId, e);
		}
	}

	private IDataTableFileDao getDataTableFileDao() {
		if (dataTableFileDao == null) {
			dataTableFileDao = new DataTableFileDaoImpl(dbExecutor);
		}
		return dataTableFileDao;
	}

	private IResourceDao getResourceDao() {
		if (resourceDao == null) {
			resourceDao = new ResourceDaoImpl(dbExecutor);
		}
		return resourceDao;
	}

	/**
	 * Looks the engine up in the registrar on every call rather than caching it. A missing
	 * registration becomes DataSourceAccessException, which callers such as getName turn into
	 * null.
	 */
	private IDirectEngine getDirectEngine() throws DataSourceAccessException {
		IDirectEngine engine = CustomStrategyRegistrar.getStrategy(IDirectEngine.class);
		if (engine == null) {
			throw new DataSourceAccessException("Direct engine not available");
		}
		return engine;
	}

	@Override
	public List<TableInfo> getTableInfos(String tableId) throws AbstractDataSourceException {
		try {
			List<DataTableFileEntity> entities = getDataTableFileDao().findByResourceId(tableId);
			if (entities == null || entities.isEmpty()) {
				return new ArrayList<>();
			}
			List<TableInfo> result = new ArrayList<>(entities.size());
			for (DataTableFileEntity entity : entities) {
				TableInfo ti = new TableInfo(entity.getTableName(), entity.getDbName());
				ti.setEntityName(entity.getSubTableName());
				result.add(ti);
			}
			return result;
		} catch (Exception e) {
			throw new DataSourceAccessException("Failed to get table infos for tableId: " + tableId, e);
		}
	}

	@Override
	public Connection getConnection(String tableId) throws AbstractDataSourceException {
		List<TableInfo> tableInfos = getTableInfos(tableId);
		// Only the first table of the resource is used. If the resource has no rows, get(0) throws
		// IndexOutOfBoundsException.
		return getConnection(tableInfos.get(0));
	}

	@Override
	public Connection getConnection(TableInfo tableInfo) throws AbstractDataSourceException {
		try {
			// Data-source exceptions from the engine pass through as they are. Anything else is
			// wrapped with the table info in the message.
			return getDirectEngine().getConnection(tableInfo);
		} catch (AbstractDataSourceException e) {
			throw e;
		} catch (Exception e) {
			throw new DataSourceAccessException("Failed to get connection for tableInfo: " + tableInfo, e);
		}
	}

	public <T> T executeQuery(String tableId, String sql, Function<ResultSet, T> handler) throws AbstractDataSourceException {
		List<TableInfo> tableInfos = getTableInfos(tableId);
		return executeQuery(tableInfos, sql, handler);
	}

	@Override
	public <T> T executeQuery(List<TableInfo> tableInfos, String sql, Function<ResultSet, T> handler) throws AbstractDataSourceException {
		if (tableInfos == null || tableInfos.isEmpty()) {
			throw new DataSourceAccessException("No table info provided for executeQuery");
		}
		// Connects for the first table info only. The resources close in reverse order (result
		// set, statement, connection) once the handler returns, so the handler must finish reading
		// the ResultSet before returning.
		try (Connection conn = getConnection(tableInfos.get(0));
				PreparedStatement stmt = conn.prepareStatement(sql);
				ResultSet rs = stmt.executeQuery()) {
			return handler.apply(rs);
		} catch (AbstractDataSourceException e) {
			throw e;
		} catch (Exception e) {
			throw new DataSourceAccessException("Failed to execute query: " + sql, e);
		}
	}

	public <T> T executeQueryByBizTag(String bizTag, String sql, Function<ResultSet, T> handler) throws AbstractDataSourceException, SQLException {
		try {
			// 1. 查询关联的资源
			List<ResourceVO> resources = new ArrayList<>();
			// Both resource types for the tag are merged, data sources first. A null from either
			// lookup counts as no resources.
			List<ResourceVO> sourceResources = getResourceDao().listBySubjectIdAndType(bizTag, ResourceType.DATA_SOURCE);
			if (sourceResources != null) {
				resources.addAll(sourceResources);
			}
			List<ResourceVO> analysisResources = getResourceDao().listBySubjectIdAndType(bizTag, ResourceType.DATA_ANALYSIS);
			if (analysisResources != null) {
				resources.addAll(analysisResources);
			}
			if (resources.isEmpty()) {
				throw new DataSourceAccessException("No data source resource found for bizTag: " + bizTag);
			}
			// 2. 查询所有资源的物理表信息
			List<String> tableIds = new ArrayList<>(resources.size());
			for (ResourceVO resource : resources) {
				tableIds.add(resource.getId());
			}
			// Resource ids act as the data_table_file resource ids, and all rows are fetched in
			// one lookup.
			List<DataTableFileEntity> entities = getDataTableFileDao().findByResourceIds(tableIds);
			if (entities == null || entities.isEmpty()) {
				throw new DataSourceAccessException("No table info found for bizTag: " + bizTag);
			}
			// 3. 收集物理表名，替换 SQL 中的逻辑名
			List<TableInfo> allTableInfos = new ArrayList<>(entities.size());
			for (DataTableFileEntity entity : entities) {
				// These infos carry no sub-table names, and only the first one is used to open the
				// connection in executeQuery.
				allTableInfos.add(new TableInfo(entity.getTableName(), entity.getDbName()));
			}
			// SQL 中可能使用字面表名（如 User），需要替换为物理表名（如 ds_795e680a_xxx）
			String resolvedSql = replaceTableNames(sql, resources, entities);
			return executeQuery(allTableInfos, resolvedSql, handler);
		} catch (AbstractDataSourceException | SQLException e) {
			// SQLException is listed so it escapes unwrapped. Every other failure, including
			// runtime ones, becomes DataSourceAccessException with the bizTag.
			throw e;
		} catch (Exception e) {
			throw new DataSourceAccessException("Failed to execute query by bizTag: " + bizTag, e);
		}
	}

	@Override
	public TableInfo importTable(String tableId, Path file, String bizTag, String subTableName) throws AbstractDataSourceException {
		// 1. 引擎导入文件，在引擎对应存储类型的数据库中创建表
		TableInfo tableInfo;
		try {
			// If the engine fails, nothing has been created yet, so there is nothing to clean up.
			tableInfo = getDirectEngine().importTable(file, bizTag);
		} catch (AbstractDataSourceException e) {
			throw e;
		} catch (Exception e) {
			throw new DataSourceAccessException("Failed to import table from file: " + file, e);
		}
		// 2. 保存关联关系到 data_table_file
		try {
			DataTableFileEntity entity = new DataTableFileEntity();
			entity.setResourceId(tableId);
			entity.setTableName(tableInfo.getTableName());
			entity.setDbName(tableInfo.getDbPath());
			entity.setSubTableName(subTableName);
			entity.setType(ResourceType.DATA_SOURCE);
			// Null unless the engine reports a DuckDB name.
			entity.setDbType(engineNameToStorageDBType());
			getDataTableFileDao().insert(entity);
		} catch (Exception e) {
			// 3. 清理：DROP TABLE 物理表
			safeDropTable(tableInfo);
			throw new DataSourceAccessException("Failed to save table record after import, tableId: " + tableId, e);
		}
		return tableInfo;
	}

	@Override
	public TableInfo createTable(String tableId, String bizTag, String sql) throws AbstractDataSourceException {
		// 1. 引擎在引擎对应存储类型的数据库中创建表
		TableInfo tableInfo;
		try {
			// Same sequence as importTable, except the record is typed DATA_ANALYSIS and has no
			// sub-table name.
			tableInfo = getDirectEngine().createTable(bizTag, sql);
		} catch (AbstractDataSourceException e) {
			throw e;
		} catch (Exception e) {
			throw new DataSourceAccessException("Failed to create table for bizTag: " + bizTag, e);
		}
		// 2. 保存关联关系到 data_table_file
		try {
			DataTableFileEntity entity = new DataTableFileEntity();
			entity.setResourceId(tableId);
			entity.setTableName(tableInfo.getTableName());
			entity.setDbName(tableInfo.getDbPath());
			entity.setType(ResourceType.DATA_ANALYSIS);
			entity.setDbType(engineNameToStorageDBType());
			getDataTableFileDao().insert(entity);
		} catch (Exception e) {
			// 3. 清理：DROP TABLE 物理表
			safeDropTable(tableInfo);
			throw new DataSourceAccessException("Failed to save table record after create, tableId: " + tableId, e);
		}
		return tableInfo;
	}

	@Override
	public void dropTable(String tableId) throws AbstractDataSourceException {
		// 1. 若tableId指定的资源含有数据表，dropTables
		List<TableInfo> tableInfos = getTableInfos(tableId);
		if (tableInfos != null) {
			for (TableInfo tableInfo : tableInfos) {
				try {
					dropTable(tableInfo);
				} catch (Exception e) {
					// Each failed drop is logged and skipped so the remaining tables and the
					// record deletion still run. The records are removed even if some physical
					// drops failed.
					LogUtil.error("Failed to drop table: " + tableInfo.getTableName(), e);
				}
			}
		}
		// 2. 根据资源id删除数据表文件信息
		try {
			getDataTableFileDao().deleteByResourceId(tableId);
		} catch (Exception e) {
			throw new DataSourceAccessException("Failed to delete table records for tableId: " + tableId, e);
		}
	}

	@Override
	public void dropTable(TableInfo tableInfo) throws AbstractDataSourceException {
		try {
			getDirectEngine().dropTable(tableInfo);
		} catch (AbstractDataSourceException e) {
			throw e;
		} catch (Exception e) {
			throw new DataSourceAccessException("Failed to drop table: " + tableInfo, e);
		}
	}

	public String getName() {
		try {
			return getDirectEngine().name();
		} catch (DataSourceAccessException e) {
			// An unregistered engine yields null instead of an exception.
			return null;
		}
	}

	@Override
	public boolean existsTableInfo(String tableId) throws AbstractDataSourceException {
		try {
			return getDataTableFileDao().existsByResourceId(tableId);
		} catch (Exception e) {
			throw new DataSourceAccessException("Failed to check table info existence for tableId: " + tableId, e);
		}
	}

	private void safeDropTable(TableInfo tableInfo) {
		try {
			// Every exception is logged and swallowed, so the cleanup can never replace the error
			// that triggered it.
			getDirectEngine().dropTable(tableInfo);
		} catch (Exception e) {
			LogUtil.error("Failed to drop table during cleanup: " + tableInfo.getTableName(), e);
		}
	}

	private StorageDBType engineNameToStorageDBType() {
		String engineName = getName();
		// Case-insensitive: "DuckDB" or "DUCKDB" give DUCKDB, while a null or any other name gives
		// null.
		if (engineName != null && engineName.toLowerCase().equals("duckdb")) {
			return StorageDBType.DUCKDB;
		}
		return null;
	}

	/**
	 * 将 SQL 中的逻辑表名替换为物理表名。
	 *
	 * <p>SQL 中使用的表名可能是字面表名（如 User），而数据库中存储的是物理表名
	 * （如 ds_795e680a_xxx）。替换优先级：
	 * <ol>
	 *   <li>带点号的全限定名（resourceName.subTableName）</li>
	 *   <li>纯 resourceName</li>
	 * </ol>
	 *
	 * <p>替换使用直接字符串替换（区分大小写），适用于简单 SELECT 语句。
	 * 对于复杂 SQL（子查询、CTE 等），建议使用物理表名直接查询。
	 */
	private String replaceTableNames(String sql, List<ResourceVO> resources, List<DataTableFileEntity> fileEntities) {
		// 构建 resourceId -> resourceName 映射
		Map<String, String> resourceNameMap = new HashMap<>();
		// A resource id listed twice keeps the name of its last occurrence.
		for (ResourceVO resource : resources) {
			resourceNameMap.put(resource.getId(), resource.getResourceName());
		}
		// 构建 resourceName.subTableName -> tableName 和 resourceName -> tableName 的替换映射
		Map<String, String> aliasToTableName = new HashMap<>();
		for (DataTableFileEntity entity : fileEntities) {
			String resourceName = resourceNameMap.get(entity.getResourceId());
			// Rows whose resource id is not among the given resources are not rewritten.
			if (resourceName == null) {
				continue;
			}
			String subTableName = entity.getSubTableName();
			// A blank sub-table name counts as none. If a resource has several rows without one,
			// the later row's table name wins for the bare resource name.
			if (subTableName != null && !subTableName.trim().isEmpty()) {
				// 全限定名优先：Table.createTime -> ds_595e...
				aliasToTableName.put(resourceName + "." + subTableName.trim(), entity.getTableName());
			} else {
				// 纯 resourceName：Table -> ds_595e...
				aliasToTableName.put(resourceName, entity.getTableName());
			}
		}
		// 按键长度降序排序，确保长名称优先替换（避免 "User" 误匹配 "UserOrder"）
		List<Map.Entry<String, String>> sortedEntries = new ArrayList<>(aliasToTableName.entrySet());
		// Longest key first. For example, resource Sales with a row for sub-table Q1 (table tA)
		// and a row without one (table tB) gives keys "Sales.Q1" (8 chars) and "Sales" (5). "FROM
		// Sales.Q1" becomes "FROM tA". The reverse order would have produced "FROM tB.Q1". Keys of
		// equal length keep HashMap order.
		sortedEntries.sort((a, b) -> b.getKey().length() - a.getKey().length());
		String result = sql;
		for (Map.Entry<String, String> entry : sortedEntries) {
			// String.replace swaps every literal, case-sensitive occurrence anywhere in the text,
			// and each pass works on the output of the previous one.
			result = result.replace(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/**
	 * Hands out view names only. The views themselves are created later by
	 * getConnection(TableInfo, UserContext), which reads the resourceId set here. For example,
	 * table ds_a with an active config becomes perm_ds_a with the same db path.
	 */
	public List<TableInfo> getTableInfos(String tableId, UserContext userContext) throws AbstractDataSourceException {
		if (userContext == null) {
			throw new IllegalArgumentException("userContext must not be null");
		}
		// userContext 已提供时，自动生成临时视图配置（行级权限 + 隐藏字段）
		List<TableInfo> tableInfos = getTableInfos(tableId);
		PermissionConfigDTO config = loadPermissionConfig(tableId);
		if (config == null || config.getRootNode() == null) {
			return tableInfos;
		}
		PermissionExprCompiler compiler = new PermissionExprCompiler();
		String whereClause = compiler.compile(config.getRootNode(), userContext);
		Set<String> hiddenFields = compiler.extractHiddenFieldIds(config.getRootNode());
		// Uses the same condition as createPermissionTempViewIfNeeded. A config that compiles to
		// no WHERE and no hidden fields keeps the physical names.
		boolean hasPermission = !whereClause.isEmpty() || !hiddenFields.isEmpty();
		if (!hasPermission) {
			return tableInfos;
		}
		// 有权限配置：替换 tableName 为临时视图名，并记录 resourceId 以便获取连接时创建视图
		List<TableInfo> result = new ArrayList<>(tableInfos.size());
		for (TableInfo info : tableInfos) {
			String permViewName = "perm_" + info.getTableName();
			TableInfo permInfo = new TableInfo(permViewName, info.getDbPath());
			permInfo.setResourceId(tableId);
			permInfo.setEntityName(info.getEntityName());
			result.add(permInfo);
		}
		return result;
	}

	public Connection getConnection(TableInfo tableInfo, UserContext userContext) throws AbstractDataSourceException {
		if (userContext == null) {
			throw new IllegalArgumentException("userContext must not be null");
		}
		String tableName = tableInfo.getTableName();
		// 检查是否是权限视图名（perm_xxx）
		if (tableName != null && tableName.startsWith("perm_")) {
			// For example, "perm_ds_a" gives back "ds_a", and the connection is opened for that
			// physical table.
			String originalTableName = tableName.substring("perm_".length());
			TableInfo originalTableInfo = new TableInfo(originalTableName, tableInfo.getDbPath());
			Connection conn = getConnection(originalTableInfo);
			// 从 TableInfo 获取映射的 tableId 用于加载权限配置
			String tableId = tableInfo.getResourceId();
			// Without a resource id, the connection comes back with no view created.
			if (tableId != null) {
				try {
					createPermissionTempViewIfNeeded(conn, tableId, originalTableName, userContext);
				} catch (RuntimeException e) {
					// If view creation fails, the connection is closed before rethrowing, and a
					// close failure is attached as suppressed so the original error stays primary.
					try {
						conn.close();
					} catch (SQLException closeEx) {
						e.addSuppressed(closeEx);
					}
					throw e;
				}
			}
			return conn;
		}
		return getConnection(tableInfo);
	}

	@Override
	public <T> T executeQueryByBizTag(String bizTag, String sql, Function<ResultSet, T> handler, UserContext userContext) throws AbstractDataSourceException, SQLException {
		if (userContext == null) {
			throw new IllegalArgumentException("userContext must not be null");
		}
		// userContext 已提供时，自动创建权限临时视图并替换表名
		try {
			// 1. 查询关联的资源
			List<ResourceVO> resources = new ArrayList<>();
			List<ResourceVO> sourceResources = getResourceDao().listBySubjectIdAndType(bizTag, ResourceType.DATA_SOURCE);
			if (sourceResources != null) {
				resources.addAll(sourceResources);
			}
			List<ResourceVO> analysisResources = getResourceDao().listBySubjectIdAndType(bizTag, ResourceType.DATA_ANALYSIS);
			if (analysisResources != null) {
				resources.addAll(analysisResources);
			}
			if (resources.isEmpty()) {
				throw new DataSourceAccessException("No data source resource found for bizTag: " + bizTag);
			}
			// 2. 查询所有资源的物理表信息
			List<String> tableIds = new ArrayList<>(resources.size());
			for (ResourceVO resource : resources) {
				tableIds.add(resource.getId());
			}
			List<DataTableFileEntity> entities = getDataTableFileDao().findByResourceIds(tableIds);
			if (entities == null || entities.isEmpty()) {
				throw new DataSourceAccessException("No table info found for bizTag: " + bizTag);
			}
			// 3. 收集物理表名，替换 SQL 中的逻辑名
			List<TableInfo> allTableInfos = new ArrayList<>(entities.size());
			for (DataTableFileEntity entity : entities) {
				allTableInfos.add(new TableInfo(entity.getTableName(), entity.getDbName()));
			}
			// SQL 中可能使用字面表名（如 User），需要替换为物理表名（如 ds_795e680a_xxx）
			String resolvedSql = replaceTableNames(sql, resources, entities);
			// 4. 为有权限配置的表创建权限临时视图（表名 → perm_表名），替换 SQL 中的表名
			// 只创建一次 Connection，临时视图仅在该连接内可见
			Connection conn = getConnection(allTableInfos.get(0));
			try {
				Map<String, String> permViewMap = new HashMap<>();
				for (int i = 0; i < entities.size(); i++) {
					DataTableFileEntity entity = entities.get(i);
					String tableId = entity.getResourceId();
					String tableName = entity.getTableName();
					// 同一物理表只创建一次临时视图
					if (!permViewMap.containsKey(tableName)) {
						boolean created = createPermissionTempViewIfNeeded(conn, tableId, tableName, userContext);
						if (created) {
							permViewMap.put(tableName, "perm_" + tableName);
						}
					}
				}
				// 5. 替换 SQL 中的表名为权限视图名
				String permResolvedSql = resolvedSql;
				List<Map.Entry<String, String>> sortedPermEntries = new ArrayList<>(permViewMap.entrySet());
				sortedPermEntries.sort((a, b) -> b.getKey().length() - a.getKey().length());
				if (!sortedPermEntries.isEmpty()) {
					// Builds one regex alternation of the quoted physical names, longest first.
					// The input is scanned in a single pass, so "ds_ab" is matched before "ds_a",
					// and an inserted "perm_ds_a" is never scanned again and turned into
					// perm_perm_….
					StringBuilder alt = new StringBuilder();
					for (Map.Entry<String, String> entry : sortedPermEntries) {
						if (alt.length() > 0) {
							alt.append("|");
						}
						alt.append(Pattern.quote(entry.getKey()));
					}
					Matcher matcher = Pattern.compile(alt.toString()).matcher(resolvedSql);
					StringBuffer sb = new StringBuffer();
					while (matcher.find()) {
						// quoteReplacement keeps any $ or \ in a view name literal in the
						// replacement.
						matcher.appendReplacement(sb, Matcher.quoteReplacement(permViewMap.get(matcher.group())));
					}
					matcher.appendTail(sb);
					permResolvedSql = sb.toString();
				}
				// 6. 在同一 Connection 上执行查询
				PreparedStatement stmt = conn.prepareStatement(permResolvedSql);
				try {
					ResultSet rs = stmt.executeQuery();
					try {
						return handler.apply(rs);
					} finally {
						rs.close();
					}
				} finally {
					stmt.close();
				}
			} finally {
				conn.close();
			}
		} catch (AbstractDataSourceException | SQLException e) {
			throw e;
		} catch (Exception e) {
			// Runtime failures, such as those from view creation, are wrapped here without a
			// message.
			throw new DataSourceAccessException(e);
		}
	}

	/**
	 * 为有权限配置的表创建临时视图。
	 *
	 * <p>创建的视图名为 perm_{tableName}，SQL 中的表名替换为此视图名即可应用权限。
	 * 如果权限配置为空或无内容，不创建视图，返回 false。
	 *
	 * @param conn 数据库连接
	 * @param tableId 原始 tableId（resourceId）
	 * @param tableName 原始表名
	 * @param userContext 用户上下文
	 * @return 是否创建了权限视图
	 */
	private boolean createPermissionTempViewIfNeeded(Connection conn, String tableId, String tableName, UserContext userContext) {
		// 加载权限配置
		PermissionConfigDTO config = loadPermissionConfig(tableId);
		// No config or no root node means the table is queried unchanged.
		if (config == null || config.getRootNode() == null) {
			return false;
		}
		// 编译权限表达式
		PermissionExprCompiler compiler = new PermissionExprCompiler();
		// An empty WHERE string means no row filter. Hidden field ids are later matched against
		// result-set column names.
		String whereClause = compiler.compile(config.getRootNode(), userContext);
		Set<String> hiddenFields = compiler.extractHiddenFieldIds(config.getRootNode());
		// 无权限规则和隐藏字段，不创建视图
		if (whereClause.isEmpty() && hiddenFields.isEmpty()) {
			return false;
		}
		// 构建列选择
		String columns = "*";
		if (!hiddenFields.isEmpty()) {
			columns = buildSelectColumns(conn, tableName, hiddenFields);
		}
		// 创建临时视图：CREATE OR REPLACE TEMP VIEW perm_{tableName} AS SELECT ... FROM {tableName} WHERE ...
		StringBuilder viewSql = new StringBuilder();
		// Identifiers are double-quoted with embedded quotes doubled, so table my"t yields
		// "perm_my""t". The WHERE text is appended exactly as compiled. OR REPLACE lets a later
		// call on the same connection overwrite an earlier view of the same name.
		viewSql.append("CREATE OR REPLACE TEMP VIEW \"perm_");
		viewSql.append(tableName.replace("\"", "\"\""));
		viewSql.append("\" AS SELECT ");
		viewSql.append(columns);
		viewSql.append(" FROM \"");
		viewSql.append(tableName.replace("\"", "\"\""));
		viewSql.append("\"");
		if (!whereClause.isEmpty()) {
			viewSql.append(" WHERE ").append(whereClause);
		}
		try {
			Statement stmt = conn.createStatement();
			try {
				stmt.execute(viewSql.toString());
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			// Wrapped as unchecked so it fits the callers' error handling: getConnection closes
			// the connection, and executeQueryByBizTag wraps it in DataSourceAccessException.
			throw new RuntimeException("Failed to create permission temp view for table: " + tableName, e);
		}
		return true;
	}

	/**
	 * 构建隐藏字段的列选择表达式，排除隐藏字段。
	 *
	 * @param conn 数据库连接
	 * @param tableName 表名
	 * @param hiddenFields 隐藏字段 ID 集合
	 * @return 列选择表达式；无可选列或读取列信息出错时抛出异常
	 */
	private String buildSelectColumns(Connection conn, String tableName, Set<String> hiddenFields) {
		try {
			Statement stmt = conn.createStatement();
			try {
				// LIMIT 0 returns no rows, so only the column metadata is read.
				ResultSet rs = stmt.executeQuery("SELECT * FROM \"" + tableName.replace("\"", "\"\"") + "\" LIMIT 0");
				try {
					ResultSetMetaData meta = rs.getMetaData();
					StringBuilder cols = new StringBuilder();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						String colName = meta.getColumnName(i);
						// Exact, case-sensitive set lookup. For example, columns id, name and
						// phone with hidden {phone} give "id", "name", each double-quoted.
						if (!hiddenFields.contains(colName)) {
							if (cols.length() > 0) {
								cols.append(", ");
							}
							cols.append("\"").append(colName.replace("\"", "\"\"")).append("\"");
						}
					}
					if (cols.length() == 0) {
						// Raised when every column is hidden. It is not an SQLException, so it
						// escapes unwrapped.
						throw new IllegalStateException("No visible columns for table: " + tableName);
					}
					return cols.toString();
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new RuntimeException("Failed to read columns for table: " + tableName, e);
		}
	}
}
