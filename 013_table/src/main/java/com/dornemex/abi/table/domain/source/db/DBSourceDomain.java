/*
 * Provides the JDBC-backed data source domain. It builds a dialect-specific instance, expands a
 * source that carries only a public source ID into full connection settings, and answers metadata,
 * preview, count, uniqueness, extraction and permission requests against a relational database.
 * Only newInstance sets resolvedSource, and several methods prefer that source over the argument
 * they receive, while the row-reading paths use the source held by the runtime entity. Preview and
 * count both call initDBRuntimeParams, which captures the pushdown filter and builds the SELECT
 * through makeSqlAndCollectParam. The caller then binds user SQL parameters before filter
 * parameters, runs the query, and post-processes rows with in-memory filtering, column-to-row
 * expansion and calculated-field filtering.
 */
package com.dornemex.abi.table.domain.source.db;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.ICustomDBStrategy;
import com.dornemex.abi.data.domain.handler.DataHandler;
import com.dornemex.abi.data.domain.handler.impl.ColumnToRowDataHandler;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.AbstractDBTableCreator;
import com.dornemex.abi.data.domain.source.db.IConnectionFactory;
import com.dornemex.abi.data.domain.source.db.dataconvert.IResultSetDataConvertor;
import com.dornemex.abi.data.domain.source.db.dataconvert.impl.DefaultResultSetDataConvertor;
import com.dornemex.abi.data.domain.source.db.util.SQLHelper;
import com.dornemex.abi.data.exception.AbstractMacroException;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.exception.db.AbstractDBConnectException;
import com.dornemex.abi.data.exception.db.DBExcuseException;
import com.dornemex.abi.data.exception.entity.EntityPermissionServiceException;
import com.dornemex.abi.data.exception.entity.NoEntityPermissionException;
import com.dornemex.abi.data.exception.macro.MacroNotFoundException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.ColumnToRowProperty;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntityErrorState;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.runtime.Field;
import com.dornemex.abi.data.model.runtime.IRuntimeFilter;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.runtime.RuntimeFilterUtil;
import com.dornemex.abi.data.model.runtime.RuntimeProperty;
import com.dornemex.abi.data.model.runtime.Table;
import com.dornemex.abi.data.model.runtime.db.DBCompareFilter;
import com.dornemex.abi.data.model.runtime.db.DBLogicalFilter;
import com.dornemex.abi.data.model.runtime.db.IDBRuntimeFilter;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.datasource.domain.SourceManageDomain;
import com.dornemex.abi.datasource.domain.SourcePermDomain;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.model.source.ABIDBSource;
import com.dornemex.abi.datasource.model.vo.SourceManageVO;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.table.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.table.domain.source.IDataSourceIterator;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.CollectionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the dialect domains chosen in createByDBType; each instance keeps one JDBC adapter,
 * whose delimiters, KSQL support and where-clause hook shape every statement built here.
 */
public class DBSourceDomain extends AbstractDataSourceDomain
{
	/**
	 * Supplies connections, identifier delimiters, table-name wrapping, query timeouts and
	 * statement wrapping; protected so dialect subclasses share the same adapter.
	 */
	protected AbstractDBSourceJDBCAdapter jdbcAdapter;
        /**
         * Set only by newInstance to the completed source; when it is null, the methods that
         * consult it fall back to the source argument they were given.
         */
        private DBSource resolvedSource;
	/**
	 * Comment prefix for KSQL-capable connections: the first placeholder takes the user's account
	 * ID and the second takes the extract context's theme ID.
	 */
	private static final String KSQL_QING_THEME = "/*qing-%s-%s*/";
	/**
	 * Returns a row only when the total row count equals the count of distinct column values; the
	 * placeholders are the FROM target, the qualified column, and the FROM target again.
	 */
	private static final String CHECK_DATA_FIELD_UNIQUE_SQL = "select t1.a from ( select count(1) as a from %s ) t1 INNER JOIN (select count(0) as a from ( select DISTINCT %s from %s) t) t2 on t1.a =t2.a";

	public DBSourceDomain(AbstractDBSourceJDBCAdapter jdbcAdapter)
	{
		this.jdbcAdapter = jdbcAdapter;
	}

	public AbstractDBSourceJDBCAdapter getJdbcAdapter()
	{
		return jdbcAdapter;
	}

        public DBSource getResolvedSource()
        {
                return this.resolvedSource;
        }

	/**
	 * Casts without checking, so a non-DB source raises ClassCastException. A source with no
	 * address is treated as a reference to a stored public source: its settings are loaded and
	 * written into the caller's own object, so the argument itself changes and becomes
	 * resolvedSource of the returned domain.
	 */
	public static DBSourceDomain newInstance(AbstractSource source) throws UnSupportDataSourceException
	{
		DBSource dbSource = (DBSource) source;

                if (isLightweightDBSource(dbSource))
                {
                        DBSource resolvedDbSource = resolveFullDBSource(dbSource);
                        copyResolvedFields(resolvedDbSource, dbSource);
                }

		// The adapter is built from the already-completed source, so it sees the resolved address
		// and type; a connection factory is installed only when createConnFactoryBySource returns
		// one.
		AbstractDBSourceJDBCAdapter jdbcAdapter = AbstractDBSourceJDBCAdapter.newInstance(dbSource);
		IConnectionFactory connFactory = AbstractDBSourceJDBCAdapter.createConnFactoryBySource(dbSource);
		if (connFactory != null)
		{
			jdbcAdapter.setConnectionFactory(connFactory);
		}

		// The dialect is chosen from the resolved type, which for a lightweight source comes from
		// the stored public source.
		DBSourceDomain domain = createByDBType(dbSource.getDbType(), jdbcAdapter);
                domain.resolvedSource = dbSource;
		return domain;
	}

	/**
	 * ORACLE, DM, KINGBASE and YASHANDB share the Oracle domain; any type not listed, including
	 * null, falls through to the common domain.
	 */
	private static DBSourceDomain createByDBType(DBSource.DBType dbType, AbstractDBSourceJDBCAdapter jdbcAdapter)
	{
		if (DBSource.DBType.MYSQL == dbType) { return new MySQLDBSourceDomain(jdbcAdapter); }

		if (DBSource.DBType.CLICKHOUSE == dbType) { return new ClickhouseDBSourceDomain(jdbcAdapter); }

		if ((DBSource.DBType.ORACLE == dbType) || (DBSource.DBType.DM == dbType) || (DBSource.DBType.KINGBASE == dbType)
		        || (DBSource.DBType.YASHANDB == dbType)) { return new OracleDBSourceDomain(jdbcAdapter); }

		if (DBSource.DBType.SQLSERVER == dbType) { return new SQLServerDBSourceDomain(jdbcAdapter); }

		return new CommonDBSourceDomain(jdbcAdapter);
	}

        /**
         * A null or empty address marks a reference-only source; any non-empty address, even
         * whitespace, counts as a full source.
         */
        private static boolean isLightweightDBSource(DBSource dbSource)
        {
                return dbSource.getDbAddress() == null || dbSource.getDbAddress().isEmpty();
        }

        /**
         * Looks up the public source by datasourceId, or by name when the ID is null or empty, and
         * fails when neither is set. The stored record must hold a DB-type source, and its
         * password is filled in before conversion so the returned DBSource can connect.
         */
        private static DBSource resolveFullDBSource(DBSource lightweightSource) throws UnSupportDataSourceException
        {
                String publicSourceId = lightweightSource.getDatasourceId();
                if (publicSourceId == null || publicSourceId.isEmpty())
                {
                        publicSourceId = lightweightSource.getName();
                }
                if (publicSourceId == null || publicSourceId.isEmpty())
                {
                        throw new UnSupportDataSourceException("DB source datasourceId (public source ID) is required");
                }

                try
                {
                        // The strategy registry supplies the executor and the transaction used to
                        // read the public source record under the current thread's user context.
                        ICustomDBStrategy dbStrategy = CustomStrategyRegistrar
                                        .getStrategy(ICustomDBStrategy.class);
                        IDBExecutor dbExecutor = dbStrategy.getDBExecutor();
                        ITransactionManagement tx = dbStrategy.getTXAndDBExecutor().getTx();
                        UserContext currentUserContext = UserContext.getCurrent();
                        SourceManageDomain sourceManageDomain = new SourceManageDomain(dbExecutor, currentUserContext,
                                        tx);
                        SourceManageVO vo = sourceManageDomain.findById(publicSourceId);
                        if (vo == null || !(vo.getSource() instanceof ABIDBSource))
                        {
                                throw new UnSupportDataSourceException(
                                                "Public data source not found or not DB type: " + publicSourceId);
                        }

                        ABIDBSource abiDBSource = (ABIDBSource) vo.getSource();
                        sourceManageDomain.fillActualPasswordIfNeeded(abiDBSource, publicSourceId);
                        DBSource fullSource = abiDBSource.toDBSource();
                        // The result keeps the caller's display name and records the key actually
                        // used for lookup, so a name-based lookup leaves that name in
                        // datasourceId.
                        fullSource.setName(lightweightSource.getName());
                        fullSource.setDatasourceId(publicSourceId);

                        // User SQLs and stored procedures belong to the caller's source, not to
                        // the public record, so they are carried over whenever present.
                        if (lightweightSource.getUserSqls() != null)
                        {
                                fullSource.setUserSqls(lightweightSource.getUserSqls());
                        }
                        if (lightweightSource.getStoredProcedures() != null)
                        {
                                fullSource.setStoredProcedures(lightweightSource.getStoredProcedures());
                        }
                        return fullSource;
                }
                catch (UnSupportDataSourceException e)
                {
                        // Rethrown as is so that the not-found message is not wrapped a second
                        // time by the generic handler below.
                        throw e;
                }
                catch (Exception e)
                {
                        // Any other failure becomes UnSupportDataSourceException, which keeps only
                        // the cause's message text.
                        throw new UnSupportDataSourceException("Failed to resolve DB source from public source ID: "
                                        + publicSourceId + ", cause: " + e.getMessage());
                }
        }

        private static void copyResolvedFields(DBSource resolved, DBSource target)
        {
                // Connection settings are copied unconditionally, so a null in the resolved source
                // overwrites the target; the name, ID and SQL lists further down are copied only
                // when non-null, so the target keeps its own values otherwise.
                target.setDbType(resolved.getDbType());
                target.setDbAddress(resolved.getDbAddress());
                target.setDbPort(resolved.getDbPort());
                target.setDbName(resolved.getDbName());
                target.setUserName(resolved.getUserName());
                target.setPassword(resolved.getPassword());
                target.setSchema(resolved.getSchema());
                target.setDbVersion(resolved.getDbVersion());
                target.setConnectType(resolved.getConnectType());
                target.setAdvanceSetting(resolved.getAdvanceSetting());
                if (resolved.getName() != null)
                {
                        target.setName(resolved.getName());
                }
                if (resolved.getDatasourceId() != null)
                {
                        target.setDatasourceId(resolved.getDatasourceId());
                }
                if (resolved.getUserSqls() != null)
                {
                        target.setUserSqls(resolved.getUserSqls());
                }
                if (resolved.getStoredProcedures() != null)
                {
                        target.setStoredProcedures(resolved.getStoredProcedures());
                }
        }

        /**
         * Renames the entity only when the user SQL list and the stored procedure list both exist
         * and are empty; a null list leaves the title as it is. The title is the localized
         * initialName text, a colon, then the associate name.
         */
        @Override
	public void initEntityTitle(UserContext userContext, Entity entity, AbstractSource source)
	{
		if (source instanceof DBSource)
		{
			DBSource dbSource = (DBSource) source;
			if ((dbSource.getUserSqls() != null) && dbSource.getUserSqls().isEmpty() && (dbSource.getStoredProcedures() != null)
			        && dbSource.getStoredProcedures().isEmpty())
			{
				String title = Messages.getMLS(userContext.getIi18nContext(), "initialName", "初始名称",
				        Messages.ProjectName.ABI_DATA_TABLE);
				entity.setTitle(title + ":" + entity.getAssociateName());
			}
		}
	}

	@Override
	public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source) throws AbstractSourceException, AbstractIntegratedException
	{
                // Prefers resolvedSource, so the adapter sees the completed connection settings
                // rather than a lightweight argument.
                AbstractSource effectiveSource = this.resolvedSource != null ? this.resolvedSource : source;
                return jdbcAdapter.getUsableEntities(userContext, effectiveSource);
	}

	@Override
	public RuntimeEntity newRuntimeEntity(AbstractEntity designtimeDataObject, Map<String, AbstractEntity> entityMap,
	        Set<String> whitePropertySet, AbstractSource source, UserContext userContext, String ownerId)
	{
                // Hands resolvedSource, when set, to the base implementation in place of the
                // argument.
                AbstractSource effectiveSource = this.resolvedSource != null ? this.resolvedSource : source;
                return super.newRuntimeEntity(designtimeDataObject, entityMap, whitePropertySet, effectiveSource,
                                userContext, ownerId);
	}

	@Override
	public long getDataCount(UserContext userContext, RuntimeEntity runtimeEntity) throws AbstractSourceException, AbstractIntegratedException
	{
		// Either pushes count(1) to the database or counts rows after in-memory processing; see
		// getDataCountGeneral.
		return getDataCountGeneral(userContext, runtimeEntity);
	}

	@Override
	public PreviewDataModel getPreviewData(UserContext userContext, RuntimeEntity runtimeEntity, int rows)
	        throws AbstractSourceException, AbstractIntegratedException
	{
		// A plain preview is the offset-zero case of the shared path, so no LIMIT/OFFSET is
		// appended.
		return previewDataGeneralWithOffset(userContext, runtimeEntity, rows, 0);
	}

	@Override
	public PreviewDataModel getPreviewData(UserContext userContext, RuntimeEntity runtimeEntity, int rows, int offset)
	        throws AbstractSourceException, AbstractIntegratedException
	{
		// A zero or negative offset is treated as no offset; only a positive offset reaches
		// buildPaginationSql.
		if (offset <= 0)
		{
			return getPreviewData(userContext, runtimeEntity, rows);
		}
		return previewDataGeneralWithOffset(userContext, runtimeEntity, rows, offset);
	}

	@Override
	public DesigntimeDataObject getDesigntimeDataObject(UserContext userContext, AbstractSource source, String associateName)
	        throws AbstractSourceException, AbstractIntegratedException
	{

                DBSource dataBase = this.resolvedSource != null ? this.resolvedSource : (DBSource) source;
		// Reads the shape of the table or user SQL through the adapter's table creator and wraps
		// it as a single-entity design-time object.
		AbstractDBTableCreator dbTable = jdbcAdapter.createDBTableCreator(dataBase, associateName);
		Table<Field> table;
		try
		{
			table = dbTable.getTablePeer(userContext);
		} catch (AbstractMacroException e)
		{
			// For a missing macro, the SQL type of the user SQL registered under associateName is
			// attached to the exception before it is rethrown.
			if (e instanceof MacroNotFoundException)
			{
				e.putExceptionMassageMap("sqlType", dataBase.getUserSql(associateName).getSqlType());
			}
			throw e;
		}
		return DesigntimeDataObject.createSingleDataObject(Entity.fromTable(table));
	}

	/**
	 * 从数据库获取到最新的元数据后，修复表（本地）
	 *
	 * @param local
	 * @param live
	 * @param removeIfNotExist
	 *            为true 时如果当前表底层没有对应的属性，则将属性从集合中移除
	 */
	@Override
	public List<Property> fixLocalEntityPropertyFromLive(Entity local, Entity live, boolean removeIfNotExist)
	{
		// A null entity on either side changes nothing and yields an empty list.
		if ((local == null) || (live == null))
		{
			return Collections.emptyList();
		}
		// Live properties are keyed by associate name; when two share a name, the later one wins.
		Map<String, Property> livePropMap = new HashMap<String, Property>();
		if (live.getProperties() != null)
		{
			for (Property liveProp : live.getProperties())
			{
				livePropMap.put(liveProp.getAssociateName(), liveProp);
			}
		}
		List<Property> removed = new ArrayList<Property>();
		// The local property list must be non-null; an explicit iterator is used so properties can
		// be removed during the loop.
		for (Iterator<Property> it = local.getProperties().iterator(); it.hasNext();)
		{
			Property prop = it.next();
			// Calculated properties have no backing column and are never compared with live
			// metadata.
			if (prop.isCalculation())
			{
				continue;
			}
			Property liveProp = livePropMap.get(prop.getAssociateName());
			if (liveProp != null)
			{
				// A type change is both flagged and adopted: local type A and live type B leaves
				// the property at B with dataTypeChanged set.
				if (prop.getDataType() != liveProp.getDataType())
				{
					prop.setDataTypeChanged(true);
					prop.setDataType(liveProp.getDataType());
				}
			} else
			{
				if (!removeIfNotExist)
				{
					// 底层不存在对应字段
					prop.setNotExisted(true);
				} else
				{
					// Only this branch fills the returned list, so with removeIfNotExist false the
					// result is always empty.
					it.remove();
					removed.add(prop);
				}
			}
		}
		return removed;
	}

	@Override
	public boolean execWhileExistError(Entity entity, AbstractSource source)
	{
		// Always true for DB sources, whatever entity or source is passed.
		return true;
	}

	@Override
	public void checkSourceLegality(UserContext userContext, AbstractSource source, Entity entity)
	{
		// Only connection failures are caught, and they are recorded as DB_CONNECT_FAILED on the
		// entity; with a null entity the failure is dropped. A non-DB effective source is not
		// checked at all.
		try
		{
                        AbstractSource effectiveSource = this.resolvedSource != null ? this.resolvedSource : source;
                        if (effectiveSource instanceof DBSource)
                        {
                                jdbcAdapter.checkConnection(userContext, effectiveSource);
                        }
                } catch (AbstractDBConnectException e)
                {
                        if (entity != null)
                        {
                                this.setEntityErrorState(userContext, entity, EntityErrorState.DB_CONNECT_FAILED);
                        }
                }
        }

	@Override
	public IDataSourceIterator createDataSourceIterator(UserContext userContext, RuntimeEntity runtimeEntity)
	        throws AbstractSourceException
	{
		// Each call builds a new iterator bound to this domain and the given entity; extractData
		// closes the one it creates.
		return new JDBCDataSourceIterator(userContext, this, runtimeEntity);
	}

	@Override
	protected boolean isDataFieldUnique(UserContext userContext, RuntimeEntity runtimeEntity, RuntimeProperty runtimeProperty)
            throws AbstractSourceException, AbstractIntegratedException {
                // Checks that a column holds no duplicates by letting the database compare
                // count(1) with the distinct count. Uses the runtime entity's source, not
                // resolvedSource. Example with double-quote delimiters, table orders and column
                // id: if orders has 10 rows but only 8 distinct ids, the join finds no match and
                // the result is false.
                DBSource dataBase = (DBSource) runtimeEntity.getSource();
                Connection conn = null;
                PreparedStatement ps = null;
                ResultSet rs = null;
                String sql;
                try {
                        conn = jdbcAdapter.getConnection(dataBase);
                        String tableAssociateName = runtimeEntity.getAssociateName();
                        DBSource.UserSQL userSQL = dataBase.getUserSql(tableAssociateName);
                        tableAssociateName = jdbcAdapter.getLeftDelimiter() + jdbcAdapter.wrapTableAssociateName(dataBase, tableAssociateName) + jdbcAdapter.getRightDelimiter();
                        String columnAssociateName = tableAssociateName + "." + jdbcAdapter.getLeftDelimiter() + runtimeProperty.getAssociateName() + jdbcAdapter.getRightDelimiter();
                        if (userSQL != null) {
                                String userSqlContent = userSQL.getContent();
                                // valueOf throws for an unknown SQL type name; that exception is
                                // wrapped as DBExcuseException by the catch below.
                                DBSource.UserSQL.SQLType sqlType = DBSource.UserSQL.SQLType.valueOf(userSQL.getSqlType());
                                userSqlContent = SQLHelper.ksqlToDialect(dataBase.getDbType(), sqlType, userSqlContent);
                                // A user SQL becomes a subquery aliased by the delimited name, so
                                // the qualified column still resolves, for example (select ...)
                                // "q1" with column "q1"."amount".
                                tableAssociateName = "(" + userSqlContent + ") " + tableAssociateName;
                        }
                        sql = String.format(CHECK_DATA_FIELD_UNIQUE_SQL, tableAssociateName, columnAssociateName, tableAssociateName);

                        ps = conn.prepareStatement(sql);
                        rs = ps.executeQuery();
                        // A row exists only when both counts match.
                        return rs.next();
                } catch (SQLException e) {
                        throw new DBExcuseException(e);
                } catch (Exception e) {
                        throw new DBExcuseException(e);
		} finally {
			// Closes the connection, statement and result set on every path, including the early
			// return.
			CloseUtil.close(conn, ps, rs);
		}
	}

	@Override
	public String extractData(UserContext userContext, IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity,
	        ProgressProcessor progressProcessor)
		throws DataSourcePersistenceException, AbstractSourceException, AbstractIntegratedException, InterruptedException,
		LockRequireException
        {
                // 获取数据源迭代器
                IDataSourceIterator iterator = createDataSourceIterator(userContext, runtimeEntity);
		// 遍历数据
		try
                {
                        // Streams every row from a fresh iterator to the writer, converting each
                        // with the false output flag; the method always returns null, and the
                        // iterator is closed even when reading or writing throws.
                        while (iterator.hasNext())
                        {
                                Map<String, Object> rowData = iterator.next();
				Object[] data = getOutputData(rowData, runtimeEntity, false);
				dataSourceWriter.writeData(data);
                        }
                } finally
                {
                        iterator.close();
                }
                return null;
        }

        @Override
        public void checkSourcePermission(UserContext userContext, AbstractSource source) throws AbstractSourceException
        {
                // Grants access when the public source is public or was created by the current
                // user; otherwise a permission record for the user must exist. A source with
                // neither datasourceId nor name fails with EntityPermissionServiceException rather
                // than a permission error.
                DBSource dbSource = (DBSource) source;
                String publicSourceId = dbSource.getDatasourceId();
                if (publicSourceId == null || publicSourceId.isEmpty())
                {
                        publicSourceId = dbSource.getName();
                }
                if (publicSourceId == null || publicSourceId.isEmpty())
                {
                        throw new EntityPermissionServiceException();
                }

                try
                {
                        ICustomDBStrategy dbStrategy = CustomStrategyRegistrar
                                        .getStrategy(ICustomDBStrategy.class);
                        IDBExecutor dbExecutor = dbStrategy.getDBExecutor();
                        ITransactionManagement tx = dbStrategy.getTXAndDBExecutor().getTx();
                        SourceManageDomain sourceManageDomain = new SourceManageDomain(dbExecutor, userContext, tx);
                        SourceManageVO vo = sourceManageDomain.findById(publicSourceId);
                        // An unknown ID is treated as missing permission, not as a missing source.
                        if (vo == null)
                        {
                                throw new NoEntityPermissionException();
                        }

                        if (vo.isPublic())
                        {
                                return;
                        }

                        String currentUserId = userContext.getUserId();
                        // A null user ID never matches the creator, and it is passed as null to
                        // the permission lookup.
                        if (currentUserId != null && currentUserId.equals(vo.getCreatorId()))
                        {
                                return;
                        }

                        SourcePermDomain sourcePermDomain = new SourcePermDomain(dbExecutor, userContext, tx);
                        if (!sourcePermDomain.existsForUser(publicSourceId, currentUserId, null))
                        {
                                throw new NoEntityPermissionException();
                        }
                }
                catch (NoEntityPermissionException e)
                {
                        throw e;
                }
                catch (Exception e)
                {
                        // Every other failure, lookup errors included, is reported as denied
                        // permission with the cause's message.
                        throw new NoEntityPermissionException(e.getMessage());
                }
        }

	/**
	 * Carries one query's state from initDBRuntimeParams to the executing caller. User SQL
	 * parameters are bound before filter parameters because the user SQL sits in the FROM clause,
	 * ahead of the WHERE clause.
	 */
	public static class DBRuntimeInfo
	{
		public String sql;

		/**
		 * Null when there is no pushdown filter; otherwise holds the filter's collected values in
		 * placeholder order.
		 */
		public Object[] params;
		/**
		 * Set from the filter prediction; callers return an empty result without querying when it
		 * is true.
		 */
		public boolean isAlwaysFalse = false;
		public IDBRuntimeFilter runtimeFilter;
		/**
		 * When true, rows are checked against runtimeFilter again in memory by
		 * innerFilterIfParamSizeTooLong.
		 */
		public boolean isParamSizeTooLong = false;
		/**
		 * Placeholder values of the user SQL; makeSqlAndCollectParam sets them only when the
		 * entity maps to a user SQL.
		 */
		private List<Object> userSQLParams;

		public String getSql()
		{
			return sql;
		}

		public IDBRuntimeFilter getRuntimeFilter()
		{
			return runtimeFilter;
		}

		public void setUserSQLParams(List<Object> params)
		{
			userSQLParams = params;
		}

		public List<Object> getUserSQLParams()
		{
			return userSQLParams;
		}

	}

	RuntimeFilterUtil.Prediction initDBRuntimeFilter(RuntimeEntity runtimeEntity)
	{
		// Builds the entity's filters from the DB filter classes and returns the prediction, which
		// records whether the condition can never match.
		RuntimeFilterUtil.Prediction prediction = new RuntimeFilterUtil.Prediction();
		runtimeEntity.initFilter(DBCompareFilter.class, DBLogicalFilter.class, prediction);
		return prediction;
	}

	public DBRuntimeInfo initDBRuntimeParams(UserContext userContext, RuntimeEntity runtimeEntity, boolean isGetDataCount)
	        throws AbstractSourceException, AbstractIntegratedException
	{

		// Prepares one query: filters are regrouped, the pushdown filter and its parameter values
		// are captured, and the SQL is built, with isGetDataCount choosing between the count form
		// and the row form.
		DBRuntimeInfo dbRuntimeInfo = new DBRuntimeInfo();
		runtimeEntity.reBuildFiltersInToOr();
		// 根据参数集合构造过滤器
		RuntimeFilterUtil.Prediction prediction = this.initDBRuntimeFilter(runtimeEntity);

		if (dbRuntimeInfo.isAlwaysFalse)
		{
			return dbRuntimeInfo;
		}
		// The cast relies on initDBRuntimeFilter having produced DB filter types.
		IDBRuntimeFilter runtimeFilter = (IDBRuntimeFilter) runtimeEntity.getPushdownableFilter();
		// Recorded here, but the SQL below is still built; callers check the flag before executing
		// anything.
		dbRuntimeInfo.isAlwaysFalse = prediction.isAlwaysFalse();
		dbRuntimeInfo.runtimeFilter = runtimeFilter;
		// 设置过滤器条件
		if (runtimeFilter != null)
		{
			// The values come from the same filter that later renders the WHERE text, so their
			// order matches the placeholders.
			List<Object> params = new ArrayList<Object>();
			runtimeFilter.collectParamValue(params);
			dbRuntimeInfo.params = params.toArray();
		}
		String sql = makeSqlAndCollectParam(userContext, runtimeEntity, dbRuntimeInfo, isGetDataCount);
		dbRuntimeInfo.sql = sql;
		return dbRuntimeInfo;
	}

	public String makeSqlAndCollectParam(UserContext userContext, RuntimeEntity runtimeEntity, DBRuntimeInfo runtimeParams,
	        boolean isGetDataCount) throws AbstractSourceException, AbstractIntegratedException
	{

		// Builds the column list or count, then the FROM target, then an optional WHERE from the
		// pushdown filter, and finally adds KSQL comment prefixes when supported. Example with
		// double-quote delimiters, table orders, columns id and name, no filter, and a wrapped
		// name left unchanged: select "orders"."id", "orders"."name" from "orders".
		StringBuilder sql = new StringBuilder();
		String tableAssociateName = runtimeEntity.getAssociateName();
                DBSource dbSource = (DBSource) runtimeEntity.getSource();
		DBSource.UserSQL userSQL = dbSource.getUserSql(tableAssociateName);
		// Every column reference below is qualified with the same alias T.
		if (userSQL != null)
		{
			// 自定义SQL后需要改变表名
			tableAssociateName = "T";
		}
		// 抽取上下文中是否含有列转行属性
		boolean isExistsUnionColToRow = false;
		if (runtimeEntity.getEntityExtractContext() != null)
		{
			isExistsUnionColToRow = CollectionUtils.isNotEmpty(runtimeEntity.getEntityExtractContext()
			        .getColumnToRowProperties());
		}
		// The count form is used only when counting with no unpushdownable filter and no
		// column-to-row properties in either the extract context or the original entity.
		if (isGetDataCount
		        && (!isGetDataCount || runtimeEntity.getUnPushdownableFilter() == null)
		        && !isExistsUnionColToRow
		        && !CollectionUtils.isNotEmpty(runtimeEntity.getOrinalEntity().getColumnToRowProperties()))
		{
                        // Inside this branch the test comes down to whether the filter is absent
                        // or valid; getDataCountGeneral applies the same test when it reads the
                        // single count value.
                        boolean runForGetDataCount = (runtimeParams.runtimeFilter == null || isCanFilterInDB(runtimeParams))
                                        && runtimeEntity.getUnPushdownableFilter() == null;
			if (runForGetDataCount)
			{
				sql.append("select count(1) from ");
			} else
			{
				// With an invalid filter, the query selects only the columns named by the original
				// entity's filter items, and counting then happens row by row.
				List<FilterItem> items = runtimeEntity.getOrinalEntity().getFilters();
				for (int i = 0; i < items.size(); i++)
				{
					if (sql.length() > 0)
					{
						sql.append(", ");
					}
					FilterItem item = items.get(i);
					sql.append(jdbcAdapter.getLeftDelimiter());
					sql.append(tableAssociateName);
					sql.append(jdbcAdapter.getRightDelimiter());
					sql.append(".");
					sql.append(jdbcAdapter.getLeftDelimiter());
					sql.append(item.getProprety());
					sql.append(jdbcAdapter.getRightDelimiter());
				}
				sql.insert(0, "select ");
				sql.append(" from ");
			}
		} else
		{
			// Names of the columns that feed column-to-row conversion, collected so that the
			// matching selected properties can be skipped.
			List<String> columnToRowPropertyNameList = new ArrayList<String>(6);
			List<ColumnToRowProperty> columnToRowProperties = runtimeEntity.getOrinalEntity().getColumnToRowProperties();
			if (CollectionUtils.isNotEmpty(columnToRowProperties))
			{
				for (ColumnToRowProperty columnToRowProperty : columnToRowProperties)
				{
					columnToRowPropertyNameList.add(columnToRowProperty.getFieldNameProperty().getName());
					columnToRowPropertyNameList.addAll(columnToRowProperty.getFieldValueNames());
				}
			}
			List<String> tableColumnAssociateNames = new ArrayList<String>(runtimeEntity.getSelectedPriProperties().size());
			for (RuntimeProperty property : runtimeEntity.getSelectedPriProperties())
			{
				// Skips selected properties whose related base property is one of those names, and
				// those marked missing, so no nonexistent column is requested.
				if (columnToRowPropertyNameList.contains(property.getProperty().getRelatedBaseProperty()))
				{
					continue;
				}
				if (property.getProperty().isNotExisted())
				{
					continue;
				}
				String tableColumnAssociateName = property.getAssociateName();
				tableColumnAssociateNames.add(tableColumnAssociateName);
			}
			if (tableColumnAssociateNames.size() > 0)
			{
				for (String columnAssociateName : tableColumnAssociateNames)
				{
					if (sql.length() > 0)
					{
						sql.append(", ");
					}
					sql.append(jdbcAdapter.getLeftDelimiter());
					sql.append(tableAssociateName);
					sql.append(jdbcAdapter.getRightDelimiter());
					sql.append(".");
					sql.append(jdbcAdapter.getLeftDelimiter());
					sql.append(columnAssociateName);
					sql.append(jdbcAdapter.getRightDelimiter());
				}
			} else
			{
				// When no column is left to select, all columns of the table or alias are taken,
				// for example "T".* for a user SQL.
				sql.append(jdbcAdapter.getLeftDelimiter());
				sql.append(tableAssociateName);
				sql.append(jdbcAdapter.getRightDelimiter());
				sql.append(".* ");
			}
			sql.insert(0, "select ");
			sql.append(" from ");
		}
		boolean isConnSupportKsql = jdbcAdapter.isConnSupportKsql();
		// 获取from表或者表达式
		if (userSQL != null)
		{
			sql.append('(');
			// The user SQL is expanded for the dialect and the user context, and its placeholder
			// values are stored on runtimeParams so they can be bound ahead of the filter values.
			SQLHelper.RuntimeUserSQL runtimeUserSQL = SQLHelper.processUserSQL(userSQL, dbSource.getDbType(), userContext);
			String dbSQL = runtimeUserSQL.getSQL();
			runtimeParams.setUserSQLParams(runtimeUserSQL.getParam());
			// 自定义sql、存储过程
			sql.append(dbSQL);
			sql.append(") ");
			sql.append(jdbcAdapter.getLeftDelimiter());
			sql.append(tableAssociateName);
			sql.append(jdbcAdapter.getRightDelimiter());
		} else
		{
			sql.append(jdbcAdapter.getLeftDelimiter());
			// A plain table is referenced through the adapter's wrapped name, not through the bare
			// associate name.
			sql.append(jdbcAdapter.wrapTableAssociateName(dbSource, tableAssociateName));
			sql.append(jdbcAdapter.getRightDelimiter());
		}

		// WHERE is rendered only for a valid filter, which matches the parameter values captured
		// in initDBRuntimeParams.
		if (isCanFilterInDB(runtimeParams))
		{
			// 设置where条件
			sql.append(" where ");
			sql.append(runtimeParams.runtimeFilter.toSqlWhere(jdbcAdapter.getLeftDelimiter(), jdbcAdapter.getRightDelimiter()));
		}
		if (isConnSupportKsql)
		{
			if (runtimeEntity.getEntityExtractContext() != null
			        && runtimeEntity.getEntityExtractContext().getThemeId() != null)
			{
				sql.insert(
				        0,
				        String.format(KSQL_QING_THEME, userContext.getAccountId(), runtimeEntity.getEntityExtractContext()
				                .getThemeId()));
			} else
			{
				sql.insert(0, "/*abi*/");
			}
			sql.insert(0, "/*dialect*/");
		}
		return sql.toString();
	}

	private static boolean isCanFilterInDB(DBRuntimeInfo runtimeParams)
	{
		// True only for a present, valid filter; this one test decides both whether WHERE is
		// emitted and whether the count can be pushed down.
		return (runtimeParams.runtimeFilter != null) && !runtimeParams.runtimeFilter.isInvalid();
	}

	/**
	 * 判断参数合法性
	 * 
	 * @param runtimeParams
	 * @return
	 */
	private static boolean isParamsValid(DBRuntimeInfo runtimeParams)
	{
		// Filter values are bound only when at least one exists.
		return (runtimeParams.params != null) && (runtimeParams.params.length > 0);
	}

	/**
	 * 当字段值的权限绑定sql超过限制时，下推到数据库时只下推了上一个过滤器的出来的字段的权限绑定数据，当前过滤器的目前无法下推到数据库，所以这里处理下
	 * 过滤工作要继续对目前的进行过滤
	 * 
	 * @param runtimeInfo
	 * @param oneRowMap
	 * @return 如果返回null说明过滤后当前行不满足条件
	 */
	private static Map<String, Object> innerFilterIfParamSizeTooLong(DBRuntimeInfo runtimeInfo, Map<String, Object> oneRowMap)
	{
		// Does nothing unless the too-long flag is set and the filter is usable; in that case a
		// row that fails the in-memory filter yields null.
		if (runtimeInfo.isParamSizeTooLong && (runtimeInfo.runtimeFilter != null)
		        && !runtimeInfo.runtimeFilter.isInvalid())
		{
			if (runtimeInfo.runtimeFilter.innerExcuteFilter(oneRowMap, null))
			{
				return oneRowMap;
			} else
			{
				return null;
			}
		}
		return oneRowMap;
	}

	/**
	 * 获取一行的数据
	 * 
	 * @param oneRowData
	 * @param rs
	 * @param runtimeEntity
	 * @param dataConvertor
	 * @return
	 * @throws SQLException
	 */
	private static Map<String, Object> getPrimaryRowData(Map<String, Object> oneRowData, ResultSet rs,
	        RuntimeEntity runtimeEntity, IResultSetDataConvertor dataConvertor) throws SQLException
	{
		// Map keys are property names, while columns are read by associate name. An absent column
		// leaves no key, except that a property marked missing first gets an explicit null.
		for (RuntimeProperty property : runtimeEntity.getSelectedPriProperties())
		{
			String columnName = property.getName();
			DataType inputdataType = property.getInputDataType();
			String associateName = property.getAssociateName();
			if (property.getProperty().isNotExisted())
			{
				// 不存在
				oneRowData.put(columnName, null);
			}
			// Checked for every property on every row, so an absent column costs a caught
			// SQLException each time.
			if (isColumnExist(rs, associateName))
			{
				oneRowData.put(columnName, dataConvertor.getData(rs, associateName, inputdataType));
			} else
			{
				continue;
			}
		}

		return oneRowData;
	}

	/**
	 * @param rs
	 * @param colName
	 * @return 结果集中是否存在该列
	 */
	private static boolean isColumnExist(ResultSet rs, String colName)
	{

		try
		{
			// findColumn reports a missing label by throwing, which becomes false.
			rs.findColumn(colName);
		} catch (SQLException e)
		{
			return false;
		}
		return true;
	}

	/**
	 * @param userContext
	 * @param runtimeEntity
	 * @param rows
	 * @param offset
	 *            偏移量，为0时相当于普通预览（无偏移分页）
	 * @return
	 * @throws AbstractSourceException
	 * @throws AbstractIntegratedException
	 */
	private PreviewDataModel previewDataGeneralWithOffset(UserContext userContext, RuntimeEntity runtimeEntity, int rows, int offset)
	        throws AbstractSourceException, AbstractIntegratedException
	{
		DBSource dataBase = (DBSource) runtimeEntity.getSource();
		DBRuntimeInfo runtimeParams = this.initDBRuntimeParams(userContext, runtimeEntity, false);
		// A filter that can never match returns an empty model without opening a connection.
		if (runtimeParams.isAlwaysFalse)
                        return new PreviewDataModel(new ArrayList<Object[]>());
                // The hook is told whether pagination follows; the adapter may then append its own
                // where clause before LIMIT/OFFSET goes at the very end.
                String sql = preHandlePreviewSql(runtimeParams, runtimeEntity, rows, offset > 0);
                sql = jdbcAdapter.appendWhereClause(sql);
                // With the base implementation, rows 20 and offset 40 append LIMIT 20 OFFSET 40.
                if (offset > 0)
                        sql = buildPaginationSql(sql, rows, offset);
                Object[] params = runtimeParams.params;
                Connection conn = null;
                PreparedStatement ps = null;
                ResultSet rs = null;
		List<Object[]> result = new ArrayList<Object[]>();
		try
		{
			conn = jdbcAdapter.getConnection(dataBase);
			ps = conn.prepareStatement(sql);
			jdbcAdapter.setQueryTimeout(userContext, ps);
			ps.setFetchSize(getFetchSize());
			// Placeholders are numbered from 1, user SQL values first and filter values after
			// them, matching their positions in the built SQL.
			int parameterIndex = 1;

			// 设置用户SQL参数
			List<Object> userSQLParams = runtimeParams.getUserSQLParams();
			if (userSQLParams != null)
			{
				for (int i = 0, size = userSQLParams.size(); i < size; i++)
				{
					setRuntimeParams(ps, parameterIndex, userSQLParams.get(i));
					parameterIndex++;
				}
			}

			if (isParamsValid(runtimeParams))
			{
				for (int i = 0, size = params.length; i < size; i++)
				{
					setRuntimeParams(ps, parameterIndex, params[i]);
					parameterIndex++;
				}
			}
			// The adapter may substitute its own statement around ps before execution.
			PreparedStatement wrapped = jdbcAdapter.wrapPrepareStatement(sql, ps);
			rs = wrapped.executeQuery();
			// 用于临时存放一行的数据，key为字段名称，value为字段的值
			Map<String, Object> oneRowMap = new HashMap<String, Object>(runtimeEntity.getAllProperties().size(), 1);
			// The row map is sized for every property and is cleared and reused for each row.
			IResultSetDataConvertor dataConvertor = new DefaultResultSetDataConvertor();
			while (rs.next())
			{
				oneRowMap.clear();
				getPrimaryRowData(oneRowMap, rs, runtimeEntity, dataConvertor);
				Map<String, Object> innerFilterRowMap = innerFilterIfParamSizeTooLong(runtimeParams, oneRowMap);
				if (innerFilterRowMap == null)
				{
					continue;
				}
				// A source row may expand into several rows through column-to-row conversion, and
				// each expanded row is kept only if it survives calculation and filtering.
				DataHandler dataHandler = new ColumnToRowDataHandler();
				List<Map<String, Object>> rowDataList = dataHandler.columnToRow(innerFilterRowMap, runtimeEntity);
				if (CollectionUtils.isNotEmpty(rowDataList))
				{
					for (Map<String, Object> rowMap : rowDataList)
					{
						Map<String, Object> calculatedRowData = getRowDataAfterCalculateAndFilter(rowMap, runtimeEntity);
						if (calculatedRowData != null)
						{
							result.add(getOutputData(calculatedRowData, runtimeEntity, true));
						}
					}
				}
				// The limit is checked only after a whole source row is expanded, so the result
				// can exceed rows: with rows 10, 9 already kept and a row expanding to 3, 12 rows
				// are returned. At least one source row is read even when rows is zero.
				if (result.size() >= rows)
				{
					break;
				}
			}
		} catch (SQLException e)
		{
			throw new DBExcuseException(e);
		} catch (Exception e)
		{
			throw new DBExcuseException(e);
		} finally
		{
			CloseUtil.close(conn, ps, rs);
		}
		// 设置SQL内容
		String unPushdownableFilterConditions = "";
		IDBRuntimeFilter unPushdownableRuntimeFilter = (IDBRuntimeFilter) runtimeEntity.getUnPushdownableFilter();
		if (unPushdownableRuntimeFilter != null)
		{
			unPushdownableFilterConditions = unPushdownableRuntimeFilter.getUnpushdownFilterExpress();
		}
		PreviewDataModel previewDataModel = new PreviewDataModel(result);
		// The SQL shown to the user has the filter parameter values substituted through
		// sqlReplaceParams; the unpushdownable filter is reported separately as text.
		previewDataModel.setSqlContent(SQLHelper.sqlReplaceParams(sql, params));
		previewDataModel.setUnPushdownFilterContent(unPushdownableFilterConditions);
		return previewDataModel;
	}

	/**
	 * 构建带分页的SQL语句（LIMIT/OFFSET 方式）
	 *
	 * @param sql
	 *            原始查询SQL
	 * @param pageSize
	 *            每页条数
	 * @param offset
	 *            偏移量
	 * @return 带 LIMIT/OFFSET 的SQL
	 */
	protected String buildPaginationSql(String sql, int pageSize, int offset)
	{
		// Plain string append without validation, for example select ... with 20 and 40 becomes
		// select ... LIMIT 20 OFFSET 40; subclasses can override it for other syntax.
		return sql + " LIMIT " + pageSize + " OFFSET " + offset;
	}

	/**
	 * 前置处理预览SQL，子类可重写此方法，默认返回原始SQL不做任何处理
	 * 
	 * @param dbRuntimeInfo
	 * @param runtimeEntity
	 * @param rows
	 * @param isPagination
	 * @return
	 */
	protected String preHandlePreviewSql(DBRuntimeInfo dbRuntimeInfo, RuntimeEntity runtimeEntity, int rows, boolean isPagination)
	{
		// Returns the SQL unchanged; the rows and pagination arguments are there for overrides.
		return dbRuntimeInfo.getSql();
	}

	protected void setRuntimeParams(PreparedStatement ps, int parameterIndex, Object param) throws SQLException
	{
		// Binds through SQLHelper; overrides can change binding per dialect.
		SQLHelper.setParams(ps, parameterIndex, param);
	}

	/**
	 * 返回fetchSize，子类可以重写覆盖实现。
	 * 
	 * @return
	 */
	protected int getFetchSize()
	{
		// This fetch hint of 100 rows is applied only to preview statements; the count query keeps
		// the driver default.
		return 100;
	}

	/**
	 * @param runtimeEntity
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws AbstractSourceException
	 */
	private long getDataCountGeneral(UserContext userContext, RuntimeEntity runtimeEntity) throws AbstractSourceException,
	        AbstractIntegratedException
	{
		DBSource dataBase = (DBSource) runtimeEntity.getSource();
		// 初始化
		DBRuntimeInfo runtimeParams = this.initDBRuntimeParams(userContext, runtimeEntity, true);
		// Zero without querying when the filter can never match.
		if (runtimeParams.isAlwaysFalse)
		{
			return 0;
		}
		IRuntimeFilter calculateFilter = runtimeEntity.getUnPushdownableFilter();

		String sql = runtimeParams.sql;
                sql = jdbcAdapter.appendWhereClause(sql);
                Connection conn = null;
                PreparedStatement ps = null;
                ResultSet rs = null;
                long dataCount = 0;
                try
                {
                        // Column-to-row properties in the extract context force row-by-row
                        // counting, just like those on the original entity.
                        boolean isNoUnionColToRow = true;
                        if (runtimeEntity.getEntityExtractContext() != null)
                        {
                                isNoUnionColToRow = CollectionUtils.isEmpty(runtimeEntity.getEntityExtractContext()
                                                .getColumnToRowProperties());
                        }
                        conn = jdbcAdapter.getConnection(dataBase);
                        // Mirrors the test in makeSqlAndCollectParam that emitted select count(1),
                        // so when it is true the result has one row holding the count.
                        boolean isNeedFormateSql = (runtimeParams.runtimeFilter == null || isCanFilterInDB(runtimeParams))
                                        && calculateFilter == null
                                        && CollectionUtils.isEmpty(runtimeEntity.getOrinalEntity().getColumnToRowProperties())
                                        && isNoUnionColToRow;
                        ps = conn.prepareStatement(sql);
                        jdbcAdapter.setQueryTimeout(userContext, ps);
                        int parameterIndex = 1;
                        // 设置用户SQL参数
                        List<Object> userSQLParams = runtimeParams.getUserSQLParams();
                        if (userSQLParams != null)
                        {
                                for (int i = 0, size = userSQLParams.size(); i < size; i++)
                                {
                                        setRuntimeParams(ps, parameterIndex, userSQLParams.get(i));
                                        parameterIndex++;
                                }
                        }
                        if (isParamsValid(runtimeParams))
                        {
                                for (int i = 0, size = runtimeParams.params.length; i < size; i++)
                                {
                                        setRuntimeParams(ps, parameterIndex, runtimeParams.params[i]);
                                        parameterIndex++;
                                }
                        }
			PreparedStatement wrapped = jdbcAdapter.wrapPrepareStatement(sql, ps);
			rs = wrapped.executeQuery();
			if (isNeedFormateSql)
			{
				// 下推到db执行,则查询出来结果只有一个count(1)
				rs.next();
				return rs.getLong(1);
			}

			// 用临时存放一行的数据，key为字段名称，value为字段的值
			Map<String, Object> oneRowMap = new HashMap<String, Object>(runtimeEntity.getAllProperties().size(), 1);
			IResultSetDataConvertor dataConvertor = new DefaultResultSetDataConvertor();

			// Otherwise every source row is read, filtered again, and expanded, and each expanded
			// row that survives calculation and filtering adds one: 4 rows each expanding to 3,
			// with 2 rejected, gives 10.
			while (rs.next())
			{
				oneRowMap.clear();
				getPrimaryRowData(oneRowMap, rs, runtimeEntity, dataConvertor);
				Map<String, Object> innerFilterRowMap = innerFilterIfParamSizeTooLong(runtimeParams, oneRowMap);
				if (innerFilterRowMap == null)
				{
					continue;
				}
				DataHandler dataHandler = new ColumnToRowDataHandler();
				List<Map<String, Object>> rowDataList = dataHandler.columnToRow(innerFilterRowMap, runtimeEntity);
				if (CollectionUtils.isNotEmpty(rowDataList))
				{
					for (Map<String, Object> rowMap : rowDataList)
					{
						Map<String, Object> calculatedRowData = getRowDataAfterCalculateAndFilter(rowMap, runtimeEntity);
						if (calculatedRowData != null)
						{
							dataCount++;
						}
					}
				}
			}
		} catch (SQLException e)
		{
			throw new DBExcuseException(e);
		} catch (Exception e)
		{
			throw new DBExcuseException(e);
		} finally
		{
			CloseUtil.close(conn, ps, rs);
		}
		return dataCount;
	}
}
