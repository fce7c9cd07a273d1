/*
 * Implements the database-backed data source operations shared by the JDBC dialects, with
 * connection checks, metadata lookups and SQL execution going through one held JDBC adapter. A
 * static factory picks a dialect subclass from the source's database type. For tables and user
 * SQL, initDBRuntimeParams turns the entity's pushdown filter into bound parameters and
 * makeSqlAndCollectParam builds a select or count statement around it. Preview, count and
 * extraction then bind user-SQL parameters before filter parameters and run the query. Each row is
 * read into a map, optionally re-filtered in memory, expanded column-to-row, and passed through
 * the calculate-and-filter step. Stored-procedure entities take a separate path through the inner
 * StoredProcedureExec, which filters rows in memory because no WHERE clause can be pushed into the
 * call.
 */
package com.dornemex.abi.data.domain.source.db;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.common.trace.TracerUtil;
import com.dornemex.abi.data.domain.handler.DataHandler;
import com.dornemex.abi.data.domain.handler.impl.ColumnToRowDataHandler;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.IDataSourceIterator;
import com.dornemex.abi.data.domain.source.db.dataconvert.IResultSetDataConvertor;
import com.dornemex.abi.data.domain.source.db.impl.ClickhouseSourceDomain;
import com.dornemex.abi.data.domain.source.db.impl.CommonDBSourceDomain;
import com.dornemex.abi.data.domain.source.db.impl.FlyDBSourceDomain;
import com.dornemex.abi.data.domain.source.db.impl.KylinSourceDomain;
import com.dornemex.abi.data.domain.source.db.impl.MySQLSourceDomain;
import com.dornemex.abi.data.domain.source.db.impl.OpenLookengSourceDomain;
import com.dornemex.abi.data.domain.source.db.util.SQLHelper;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.exception.AbstractMacroException;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.ConnectTimesExceedException;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.exception.db.AbstractDBConnectException;
import com.dornemex.abi.data.exception.db.DBExcuseException;
import com.dornemex.abi.data.exception.db.DBKSQLNotSupportException;
import com.dornemex.abi.data.exception.db.DBKSQLTranslateException;
import com.dornemex.abi.data.exception.db.DBSQLMacroConnNoExistException;
import com.dornemex.abi.data.exception.db.DBSQLMacroExecuteException;
import com.dornemex.abi.data.exception.db.SuperQueryMissPhysicalTableException;
import com.dornemex.abi.data.exception.db.SuperQueryMissTableException;
import com.dornemex.abi.data.exception.db.SuperQueryNoSchemaPermException;
import com.dornemex.abi.data.exception.entity.NoEntityPermissionException;
import com.dornemex.abi.data.exception.macro.DBCenterMacroUnAvailableException;
import com.dornemex.abi.data.exception.macro.MacroNoFoundEntityException;
import com.dornemex.abi.data.exception.macro.MacroNotFoundException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.ColumnToRowProperty;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntityErrorState;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.StoredProcedure;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameter;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.designtime.source.IFileSavable;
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
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.DbConnectTimesCheckUtils;
import com.dornemex.abi.util.LogUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 数据库源
 * 
 */
public abstract class AbstractDBSourceDomain extends AbstractDataSourceDomain
		implements IDBConnectionSupporter, IStoredProcedure {

    /**
     * Wraps any select as a derived table named T and counts its rows; for example "select a from
     * x" becomes "select count(1) from ( select a from x ) T".
     */
    private static String COUNTSQLTEMPLATE = "select count(1) from ( %s ) T";
    /**
     * Dialect adapter supplied by the constructor; it provides connections, identifier delimiters,
     * query timeouts, data conversion and metadata for every operation in this class.
     */
    protected AbstractDBSourceJDBCAdapter jdbcAdapter;

    // KSQL theme annotation with account id and theme id
    protected static final String KSQL_QING_THEME = "/*qing-%s-%s*/";
    //校验对应字段是否唯一的模板
    private static final String CHECK_DATA_FIELD_UNIQUE_SQL = "select t1.a from ( select count(1) as a from %s ) t1 INNER JOIN (select count(0) as a from ( select DISTINCT %s from %s) t) t2 on t1.a =t2.a";

    /**
     * The adapter is built from the source before the cast to DBSource, so its own type check runs
     * first. Only the five listed types get dedicated subclasses. Any other type, including a null
     * type (== on the enum then fails every branch), falls back to CommonDBSourceDomain.
     */
    public static AbstractDBSourceDomain newInstance(AbstractSource source)
            throws UnSupportDataSourceException {
        AbstractDBSourceJDBCAdapter jdbcAdapter = AbstractDBSourceJDBCAdapter
                .newInstance(source);
        DBSource dataBase = (DBSource) source;
        DBSource.DBType dbType = dataBase.getDbType();
        if (DBSource.DBType.MYSQL == dbType) {
            return new MySQLSourceDomain(jdbcAdapter);
        } else if (DBSource.DBType.KYLIN == dbType) {
            return new KylinSourceDomain(jdbcAdapter);
        } else if (DBSource.DBType.OPENLOOKENG == dbType) {
            return new OpenLookengSourceDomain(jdbcAdapter);
        } else if (DBSource.DBType.FLYDB == dbType) {
            return new FlyDBSourceDomain(jdbcAdapter);
        } else if (DBSource.DBType.CLICKHOUSE == dbType) {
            return new ClickhouseSourceDomain(jdbcAdapter);
        }
        return new CommonDBSourceDomain(jdbcAdapter);
    }

    /**
     * Has no effect; the methods of this class receive their source as an argument or read it from
     * the runtime entity instead of keeping one.
     */
    public void setDBSource(AbstractSource source) {
        // do nothing
    }

    /**
     * 增加显示名称
     * 
     * @param userContext
     * @param entity
     * @param source
     */
    @Override
    public void initEntityTitle(UserContext userContext, Entity entity,
            AbstractSource source) {
        // The title is set only when the source is a DBSource whose user-SQL list and
        // stored-procedure list are both non-null and empty; a null list skips the title. The
        // result has the form "<localized initial name>:<associate name>".
        if (source instanceof DBSource) {
            DBSource dbSource = (DBSource) source;
            if (dbSource.getUserSqls() != null
                    && dbSource.getUserSqls().isEmpty()) {
                if (dbSource.getStoredProcedures() != null
                        && dbSource.getStoredProcedures().isEmpty()) {
                    String title = Messages.getMLS(
                            userContext.getIi18nContext(), "initialName",
                            "初始名称", Messages.ProjectName.ABI_DATA);
                    entity.setTitle(title + ":" + entity.getAssociateName());
                }
            }
        }
    }

    /**
     * Reports problems by marking entities rather than throwing connection failures. A DBSource
     * that lacks required connection details is left unchecked and unmarked. A file-backed source
     * is connection-checked only if its stored file exists; otherwise its entities get
     * FILENOTEXIST. A failed connection marks them DB_CONNECT_FAILED. A null or empty entity list
     * means nothing is recorded in either case.
     */
    @Override
    public void checkSourceLegality(UserContext userContext,
            AbstractSource source, List<Entity> entityArrayList,
            AbstractDataSourceDomain domain) {
        try {
            if (source instanceof DBSource) {
                DBSource dbSource = (DBSource) source;
                // Incomplete connection details are not treated as an error here; the method
                // returns before any connection attempt.
                if (!dbSource.hasRequiredInfos()) {
                    return;
                }
                jdbcAdapter.checkConnection(userContext, source);
            } else if (source instanceof IFileSavable) {
                String tempFilePathName = ((IFileSavable) source).getFileUrl();
                IFileVisitor file = FileFactory.newFileVisitor(
                        PersistentFileType.DATAMODELING_DS, tempFilePathName);
                // The file is resolved under the data-modeling data source file type, using the
                // URL stored on the source.
                if (file.exists()) {
                    jdbcAdapter.checkConnection(userContext, source);
                } else {
                    if (entityArrayList == null || entityArrayList.isEmpty()) {
                        return;
                    }
                    setEntityErrorState(userContext, entityArrayList,
                            EntityErrorState.FILENOTEXIST);
                }
            }
        } catch (AbstractDBConnectException e) {
            // The connection failure is swallowed when there are no entities to mark.
            if (entityArrayList == null || entityArrayList.isEmpty()) {
                return;
            }
            setEntityErrorState(userContext, entityArrayList,
                    EntityErrorState.DB_CONNECT_FAILED);
        }
    }

    /**
     * Runs the macro permission check for one entity and maps each of four specific macro
     * exceptions to its own error state, recording the caught exception with it. Any other
     * AbstractMacroException is only logged, and the entity stays unmarked.
     */
    @Override
    public void checkEntityPermission(UserContext userContext, Entity entity, AbstractSource source) throws NoEntityPermissionException {
        // Holds at most this one entity, so the initial capacity is 1.
        List<Entity> errorEntityList=new ArrayList(1);
        AbstractMacroException e = null;
        EntityErrorState entityErrorState = null;
        try {
            this.checkDBSourceMacroValPermission(userContext, source, entity);
        }catch (MacroNoFoundEntityException e1){
            entityErrorState=EntityErrorState.MACRO_NO_FOUND_ENTITY;
            e=e1;
            errorEntityList.add(entity);
        }catch (DBSQLMacroConnNoExistException e1) {
            entityErrorState=EntityErrorState.MACRO_VAL_CONN_NO_EXIST;
            e=e1;
            errorEntityList.add(entity);
        } catch (DBSQLMacroExecuteException e1){
            entityErrorState=EntityErrorState.MACRO_VAL_NO_PERMISSION;
            e=e1;
            errorEntityList.add(entity);
        }catch (DBCenterMacroUnAvailableException e1){
            entityErrorState = EntityErrorState.DB_CENTER_MACRO_UNAVAILABLE;
            e=e1;
            errorEntityList.add(entity);
        }catch (AbstractMacroException e1) {
            LogUtil.error(e1);
        }
        // The error state is written only when one of the four specific cases matched;
        // entityErrorState and e are non-null exactly then.
        if(errorEntityList.size()>0){
            this.setEntityErrorState(userContext, errorEntityList, entityErrorState,e);
        }
    }

    /**
     * Extracts the macro ids referenced by the entity's SQL and checks them only when at least one
     * is found. Three exception types get a "sqlType" entry from the entity's user SQL before
     * being rethrown. DBCenterMacroUnAvailableException is rethrown unchanged. Any other exception
     * from the adapter is logged and not propagated, so the caller sees no error.
     */
    public void checkDBSourceMacroValPermission(UserContext userContext, AbstractSource source, Entity entity) throws AbstractMacroException {
        //1.取出sql中的宏引用
        List<String> macroIds = this.parseSqlOutMacroVals(source, entity.getName());
        if(macroIds.size()>0){
            //2.校验宏是否有权限使用
            try{
                this.jdbcAdapter.checkEntityMacroValPermission(userContext,macroIds);
            }catch (MacroNoFoundEntityException e){
                // The SQL type lets the error message say which kind of user SQL referenced the
                // macro.
                e.putExceptionMassageMap("sqlType", parseOutSqlType(source, entity));
                throw e;
            } catch (DBSQLMacroConnNoExistException e) {
                e.putExceptionMassageMap("sqlType", parseOutSqlType(source, entity));
                throw e;
            } catch (DBSQLMacroExecuteException e) {
                e.putExceptionMassageMap("sqlType", parseOutSqlType(source, entity));
                throw e;
            } catch (DBCenterMacroUnAvailableException e){
                throw e;
            } catch (Exception e) {
                LogUtil.error(e.getMessage(), e);
            }
        }
    }

    /**
     * <p>
     * 从数据源中获取sql的类型
     * </p>
     *
     * @param source
     * @param entity
     * @return
     */
    private String parseOutSqlType(AbstractSource source, Entity entity) {
        // Requires the entity's associate name to name a user SQL of a DBSource, since the type is
        // read straight from that user SQL.
        String associateName = entity.getAssociateName();
        DBSource dbSource = (DBSource) source;
        DBSource.UserSQL userSQL = dbSource.getUserSql(associateName);
        return userSQL.getSqlType();
    }


    /**
     * Every subclass passes in the adapter chosen by newInstance; the domain keeps no other
     * connection state.
     */
    public AbstractDBSourceDomain(AbstractDBSourceJDBCAdapter jdbcAdapter) {
        this.jdbcAdapter = jdbcAdapter;
    }

    public AbstractDBSourceJDBCAdapter getJdbcAdapter() {
        return this.jdbcAdapter;
    }

    @Override
    public Map<String, String> getUsableSchemas(UserContext userContext,
            AbstractSource source)
            throws AbstractSourceException, AbstractIntegratedException {
        // The source must be a DBSource; any other type fails the cast.
        DBSource dbSource = (DBSource) source;
        return this.jdbcAdapter.getUsableSchemas(userContext, dbSource);
    }

    @Override
    public AbstractNode getUsableEntities(UserContext userContext,
            AbstractSource source)
            throws AbstractSourceException, AbstractIntegratedException {
        return jdbcAdapter.getUsableEntities(userContext, source);
    }

    /**
     * The connection-frequency limit is applied first and may throw ConnectTimesExceedException
     * before any connection attempt is made.
     */
    @Override
    public boolean checkConnection(UserContext userContext,
            AbstractSource source)
            throws AbstractDBConnectException, ConnectTimesExceedException {
        DbConnectTimesCheckUtils.checkAndLimitDbConnectTime(source,
                userContext);
        return jdbcAdapter.checkConnection(userContext, source);
    }

    @Override
    public AbstractNode getStoredProcedures(UserContext userContext,
            AbstractSource source) throws AbstractSourceException {
        return jdbcAdapter.getStoredProcedures(userContext, source);
    }

    @Override
    public List<StoredProcedureParameter> getStoredProcedureParameters(
            UserContext userContext, AbstractSource source,
            String storedProcedureName) throws AbstractSourceException {
        return jdbcAdapter.getStoredProcedureParameters(userContext, source,
                storedProcedureName);
    }

    /**
     * Builds a table creator for the named table, view, user SQL or stored procedure, reads its
     * structure, and wraps it as one design-time entity. A MacroNotFoundException is enriched with
     * the user SQL's type before rethrow, so that case assumes the associate name is a user SQL.
     */
    @Override
    public DesigntimeDataObject getDesigntimeDataObject(UserContext userContext,
            AbstractSource source, String associateName)
            throws AbstractDBSourceException, AbstractMacroException {
        DBSource dataBase = (DBSource) source;
        // 如果存储过程的返回值是一张表，则分析存储过程中返回的表的结构； 如果存储过程的返回值是一张视图，则分析视图的结构；
        AbstractDBTableCreator dbTable = jdbcAdapter
                .createDBTableCreator(dataBase, associateName);
        Table<Field> table = null;
        try {
            table = dbTable.getTablePeer(userContext);
        } catch (AbstractMacroException e) {
            if(e instanceof MacroNotFoundException){
                e.putExceptionMassageMap("sqlType",dataBase.getUserSql(associateName).getSqlType());
            }
            throw e;
        }
        return DesigntimeDataObject
                .createSingleDataObject(Entity.fromTable(table));
    }

    /**
     * Replaces the adapter's connection factory, so every later connection opened through this
     * domain, and through anything else sharing the adapter, uses the new factory.
     */
    public final void setConnectionFactory(IConnectionFactory connectionFactory) {
        this.jdbcAdapter.setConnectionFactory(connectionFactory);
    }

    public final IConnectionFactory getConnectionFactory() {
        return this.jdbcAdapter.getConnectionFactory();
    }

    /**
     * Carries the generated SQL and its parameters from initDBRuntimeParams to the methods that
     * execute it. The fields are public and written directly by those methods.
     */
    public static class DBRuntimeInfo {
        public String sql;
        /**
         * Values collected from the pushdown filter; left null when the entity has no pushdown
         * filter.
         */
        public Object[] params;
        /**
         * When true, the callers shown return an empty result, zero or null without querying the
         * database.
         */
        public boolean isAlwaysFalse = false;
        /**
         * The pushdown filter; its WHERE clause is added to the SQL only while it is valid, as
         * tested by isCanFilterInDB.
         */
        public IDBRuntimeFilter runtimeFilter;
        /**
         * When true and the filter is valid, innerFilterIfParamSizeTooLong re-applies the filter
         * to each row in memory.
         */
        public boolean isParamSizeTooLong = false;
        /**
         * Parameters of the user SQL. They are bound before the filter parameters because the user
         * SQL text sits in the FROM clause, ahead of the WHERE placeholders.
         */
        private List<Object> userSQLParams;

        public String getSql() {
            return this.sql;
        }

        public IDBRuntimeFilter getRuntimeFilter() {
            return this.runtimeFilter;
        }

        public void setUserSQLParams(List<Object> params) {
            this.userSQLParams = params;
        }

        public List<Object> getUserSQLParams() {
            return this.userSQLParams;
        }

    }

    /**
     * Initialises the entity's filters as DB compare and logical filters; the returned prediction
     * says whether the filter can ever match.
     */
    @Override
    public RuntimeFilterUtil.Prediction initRuntimeFilter(RuntimeEntity runtimeEntity) {
        RuntimeFilterUtil.Prediction prediction = new RuntimeFilterUtil.Prediction();
        runtimeEntity.initFilter(DBCompareFilter.class, DBLogicalFilter.class,
                prediction);
        return prediction;
    }

    /**
     * 生成抽数的SQL逻辑
     * @param userContext
     * @param runtimeEntity
     * @param isGetDataCount
     * @return DBRuntimeInfo
     * @throws AbstractDBSourceException
     * @throws AbstractMacroException
     */
    public DBRuntimeInfo initDBRuntimeParams(
            UserContext userContext, RuntimeEntity runtimeEntity,
            boolean isGetDataCount)
            throws AbstractDBSourceException, AbstractMacroException {
        // Starts with every flag false, params null and no user-SQL parameters; the steps below
        // fill it in.
        DBRuntimeInfo dbRuntimeInfo = new DBRuntimeInfo();
        //重新构造
        runtimeEntity.reBuildFiltersInToOr();
        // initRuntimeFilter must run before getPushdownableFilter is read, because it is the step
        // that initialises the entity's filters.
        RuntimeFilterUtil.Prediction prediction = this.initRuntimeFilter(runtimeEntity);
        if (dbRuntimeInfo.isAlwaysFalse) {
            return dbRuntimeInfo;
        }
        IDBRuntimeFilter runtimeFilter = (IDBRuntimeFilter) runtimeEntity
                .getPushdownableFilter();
        // The always-false flag is recorded, but the SQL is still generated; callers test the flag
        // before executing.
        dbRuntimeInfo.isAlwaysFalse = prediction.isAlwaysFalse();
        dbRuntimeInfo.runtimeFilter = runtimeFilter;
        // Without a pushdown filter, params stays null; isParamsValid later treats null and empty
        // arrays alike.
        if (runtimeFilter != null) {
            List<Object> params = new ArrayList<Object>();
            runtimeFilter.collectParamValue(params);
            dbRuntimeInfo.params = params.toArray();
        }
        // This call also stores the user-SQL parameters in dbRuntimeInfo as a side effect.
        String sql = makeSqlAndCollectParam(userContext, runtimeEntity,
                dbRuntimeInfo, isGetDataCount);
        dbRuntimeInfo.sql = sql;
        return dbRuntimeInfo;
    }

    /**
     * 生成取数的SQL
     *
     * @param userContext
     * @param runtimeEntity
     * @param runtimeParams
     * @param isGetDataCount
     * @return
     * @throws DBKSQLTranslateException
     * @throws AbstractMacroException
     * @throws DBKSQLNotSupportException
     */
    public String makeSqlAndCollectParam(UserContext userContext,
                                            RuntimeEntity runtimeEntity, DBRuntimeInfo runtimeParams,
                                            boolean isGetDataCount) throws DBKSQLTranslateException,
            AbstractMacroException, DBKSQLNotSupportException {
        // Builds the select list first, then prefixes it with the select keyword, appends the FROM
        // source and an optional WHERE clause, and finally prepends any KSQL comment markers.
        // Prefixes go in with insert(0, ...), so the last prefix inserted ends up first.
        StringBuilder sql = new StringBuilder();
        String tableAssociateName = runtimeEntity.getAssociateName();
        DBSource dbSource = (DBSource) runtimeEntity.getSource();
        DBSource.UserSQL userSQL = dbSource.getUserSql(tableAssociateName);
        // A user-SQL entity is selected from a derived table aliased T, so every column qualifier
        // uses T instead of the entity name. With backtick delimiters, a column reads `T`.`col`.
        if (userSQL != null) {
            tableAssociateName = "T";
        }
        // Column-to-row settings can come from the extract context as well as from the entity
        // itself; either one forces the full row path below.
        boolean isExistsUnionColToRow = false;
        if (runtimeEntity.getEntityExtractContext() != null) {
            isExistsUnionColToRow = CollectionUtils.isNotEmpty(runtimeEntity
                    .getEntityExtractContext().getColumnToRowProperties());
        }
        // A column list is built unless this is a count with no unpushdown filter and no
        // column-to-row settings in either place. For example, a count of a plain table with no
        // in-memory filter goes to the else branch, where count(1) can be used.
        if (!isGetDataCount || (isGetDataCount && runtimeEntity
                .getUnPushdownableFilter() != null)
                || isExistsUnionColToRow || CollectionUtils.isNotEmpty(
                runtimeEntity.getOrinalEntity().getColumnToRowProperties())) {
            // Collects the column-to-row name field and value fields. Properties whose related
            // base property is among these names, or which do not exist in the table, are left out
            // of the explicit column list.
            List<String> columnToRowPropertyNameList = new ArrayList<>(6);
            List<ColumnToRowProperty> columnToRowProperties = runtimeEntity.getOrinalEntity().getColumnToRowProperties();
            if (CollectionUtils.isNotEmpty(columnToRowProperties)) {
                for (ColumnToRowProperty columnToRowProperty : columnToRowProperties) {
                    columnToRowPropertyNameList.add(columnToRowProperty.getFieldNameProperty().getName());
                    columnToRowPropertyNameList.addAll(columnToRowProperty.getFieldValueNames());
                }
            }
            List<String> tableColumnAssociateNames = new ArrayList<String>(runtimeEntity.getSelectedPriProperties().size());
            for (RuntimeProperty property : runtimeEntity
                    .getSelectedPriProperties()) {
                if (columnToRowPropertyNameList.contains(property.getProperty().getRelatedBaseProperty()) || property.getProperty().isNotExisted()) {
                    continue;
                }
                String tableColumnAssociateName = property.getAssociateName();
                tableColumnAssociateNames.add(tableColumnAssociateName);
            }
            // When no column survives the exclusions, the whole row is selected as <delimited
            // alias>.*.
            if (tableColumnAssociateNames.size() > 0) {
                for (String columnAssociateName : tableColumnAssociateNames) {
                    if (sql.length() > 0) {
                        sql.append(", ");
                    }
                    sql.append(this.jdbcAdapter.getLeftDelimiter());
                    sql.append(tableAssociateName);
                    sql.append(this.jdbcAdapter.getRightDelimiter());
                    sql.append(".");
                    sql.append(this.jdbcAdapter.getLeftDelimiter());
                    sql.append(columnAssociateName);
                    sql.append(this.jdbcAdapter.getRightDelimiter());
                }
            } else {
                sql.append(this.jdbcAdapter.getLeftDelimiter());
                sql.append(tableAssociateName);
                sql.append(this.jdbcAdapter.getRightDelimiter());
                sql.append(".* ");
            }
            // 支持优化器提示时，在select后加上提示
            if (this.jdbcAdapter.supportHint()) {
                String hintSelectPrefix = "SELECT /*+USER_CUSTOM*/ ";
                sql.insert(0, hintSelectPrefix);
            } else {
                sql.insert(0, "select ");
            }
            sql.append(" from ");
        } else {
            // In this branch the unpushdown filter is already known to be null, so the test
            // reduces to "no pushdown filter, or a valid one". Then the database can count
            // directly. If a filter is present but invalid, the entity's filter columns are
            // selected instead, so the rows can be read and counted in memory.
            boolean runForGetDataCount = (runtimeParams.runtimeFilter == null
                    || isCanFilterInDB(runtimeParams))
                    && runtimeEntity.getUnPushdownableFilter() == null;
            if (runForGetDataCount) {
                sql.append("select count(1) from ");
            } else {
                // One qualified column is emitted per filter item of the original entity, using
                // the item's property name.
                List<FilterItem> items = runtimeEntity.getOrinalEntity().getFilters();
                for (int i = 0; i < items.size(); i++) {
                    if (sql.length() > 0) {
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
        }

        // Read once so the KSQL markers at the end match the connection's capability.
        boolean isConnSupportKsql = jdbcAdapter.isConnSupportKsql();

        // The user SQL is converted for the source's database type and wrapped as "(<sql>)
        // <delimited T>". The parameters it returns are stored on runtimeParams, so every executor
        // binds them first.
        if (userSQL != null) {
            sql.append('(');
            SQLHelper.RuntimeUserSQL runtimeUserSQL = SQLHelper
                    .processUserSQL(userSQL, dbSource.getDbType(), userContext);
            String dbSQL = runtimeUserSQL.getSQL();
            runtimeParams.setUserSQLParams(runtimeUserSQL.getParam());
            sql.append(dbSQL);
            sql.append(") ");
            sql.append(this.jdbcAdapter.getLeftDelimiter());
            sql.append(tableAssociateName);
            sql.append(this.jdbcAdapter.getRightDelimiter());
        } else {
            // Plain tables get their name from the adapter's wrapping, enclosed in the adapter's
            // delimiters.
            sql.append(this.jdbcAdapter.getLeftDelimiter());
            sql.append(jdbcAdapter.wrapTableAssociateName(dbSource,
                tableAssociateName));
            sql.append(this.jdbcAdapter.getRightDelimiter());
        }

        // An invalid or absent filter adds no WHERE clause, so every row is read and any filtering
        // happens after retrieval.
        if (isCanFilterInDB(runtimeParams)) {
            sql.append(" where ");
            sql.append(runtimeParams.runtimeFilter.toSqlWhere(
                    this.jdbcAdapter.getLeftDelimiter(),
                    this.jdbcAdapter.getRightDelimiter()));
        }

        if (isConnSupportKsql) {
            if (runtimeEntity.getEntityExtractContext() != null
                    && runtimeEntity.getEntityExtractContext().getThemeId() != null) {
                sql.insert(0, String.format(KSQL_QING_THEME, userContext.getAccountId(),
                        runtimeEntity.getEntityExtractContext().getThemeId()));
            } else {
                sql.insert(0, "/*abi*/");
            }
            sql.insert(0, "/*dialect*/");
        }

        return sql.toString();
    }

    /**
     * True when the filter produced more parameters than SQLHelper's maximum; null params count as
     * not too long.
     */
    public static boolean isParamSizeTooLong(DBRuntimeInfo runtimeParams) {
        return runtimeParams.params != null && runtimeParams.params.length > SQLHelper.getMaxParamSize();
    }

    /**
     * A filter counts as pushable only if it exists and is not marked invalid.
     */
    static boolean isRuntimeFilterValid(IDBRuntimeFilter filter) {
        return filter != null && !filter.isInvalid();
    }

    /**
     * Applies the pushdown filter in memory to raw row values, for paths that have no SQL WHERE
     * clause. A row with no filter, or one the filter accepts, goes through the
     * calculate-and-filter step, which may itself return null. A row the filter rejects returns
     * null.
     */
    static Map<String, Object> filterRow(Map<String, Object> primaryRowData, RuntimeEntity runtimeEntity) {
        IDBRuntimeFilter runtimeFilter = (IDBRuntimeFilter) runtimeEntity
                .getPushdownableFilter();
        if ((runtimeFilter != null
                && runtimeFilter.innerExcuteFilterWtihRawValue(primaryRowData))
                || runtimeFilter == null) {
            return getRowDataAfterCalculateAndFilter(primaryRowData, runtimeEntity);
        }
        return null;
    }

    @Override
    public PreviewDataModel getPreviewData(UserContext userContext,
            RuntimeEntity runtimeEntity, int rows)
            throws AbstractDBSourceException, AbstractMacroException {
        // The entity's associate name is looked up among the source's stored procedures to choose
        // the execution path.
        DBSource dbSource = (DBSource) runtimeEntity.getSource();
        StoredProcedure storedProce = dbSource
                .getStoredProcedure(runtimeEntity.getAssociateName());
        if (storedProce != null) {
            return previewDataStoredProcedure(runtimeEntity, dbSource,
                    storedProce, rows);
        }
        return previewDataGeneral(userContext, runtimeEntity, rows);
    }

    private PreviewDataModel previewDataStoredProcedure(
            RuntimeEntity runtimeEntity, DBSource dbSource,
            StoredProcedure storedProce, int rows)
            throws AbstractDBSourceException {
        StoredProcedureExec storedProcedureExec = new StoredProcedureExec(
                runtimeEntity, dbSource, storedProce);
        List<Object[]> result = storedProcedureExec.getPreviewData(rows);
        return new PreviewDataModel(result);
    }

    /**
     * An offset of zero or less falls back to the plain preview. Stored procedures with an offset
     * are handed to the superclass implementation. Tables and user SQL skip rows inside
     * previewDataGeneralWithOffset.
     */
    @Override
    public PreviewDataModel getPreviewData(UserContext userContext,
    		RuntimeEntity runtimeEntity, int rows, int offset)throws AbstractSourceException, 
    				AbstractIntegratedException {
    	if (offset <= 0) {
    		return getPreviewData(userContext, runtimeEntity, rows);
    	}
    	DBSource dbSource = (DBSource) runtimeEntity.getSource();
        StoredProcedure storedProce = dbSource
                .getStoredProcedure(runtimeEntity.getAssociateName());
        if (storedProce != null) {
            return super.getPreviewData(userContext, runtimeEntity, rows, offset);
        }
    	return previewDataGeneralWithOffset(userContext, runtimeEntity, rows, offset);
	}

    /**
     * Hook that returns the SQL unchanged; overriding classes also receive the entity and the
     * requested row count.
     */
    protected String preHandlePreviewSql(DBRuntimeInfo dbRuntimeInfo,
            RuntimeEntity runtimeEntity, int rows) {
        return dbRuntimeInfo.sql;
    }

    /**
     * Hook used to bind each filter parameter; user-SQL parameters do not pass through it and are
     * bound with SQLHelper directly.
     */
    protected void setRuntimeParams(PreparedStatement ps, int parameterIndex,
            Object param) throws SQLException {
        SQLHelper.setParams(ps, parameterIndex, param);
    }

    private PreviewDataModel previewDataGeneral(UserContext userContext,
    		RuntimeEntity runtimeEntity, int rows)
    				throws AbstractDBSourceException, AbstractMacroException {
    	return previewDataGeneralWithOffset(userContext, runtimeEntity, rows, 0);
    }
    
    /**
     * Builds the full-row SQL, binds parameters, and reads rows until enough output rows are
     * collected after offset skipping. It also attaches the executed SQL and any unpushdown filter
     * expression to the returned model for display.
     */
    private PreviewDataModel previewDataGeneralWithOffset(UserContext userContext,
    		RuntimeEntity runtimeEntity, int rows, int offset) 
    				throws AbstractDBSourceException, AbstractMacroException {
        DBSource dataBase = (DBSource) runtimeEntity.getSource();
        DBRuntimeInfo runtimeParams = initDBRuntimeParams(userContext,
                runtimeEntity, false);
        if (runtimeParams.isAlwaysFalse) {
            return new PreviewDataModel(new ArrayList<Object[]>());
        }
        String sql = preHandlePreviewSql(runtimeParams, runtimeEntity, rows);
        // The adapter may append its own WHERE clause text after any preview rewriting.
        sql = jdbcAdapter.appendWhereClause(sql);
        Object[] params = runtimeParams.params;
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<Object[]> result = new ArrayList<Object[]>();
        try {
            conn = jdbcAdapter.getConnection(dataBase);
            ps = conn.prepareStatement(sql);
            jdbcAdapter.setQueryTimeout(userContext, ps);
            // Preview uses a fixed fetch size of 100, while extraction asks getFetchSize.
            ps.setFetchSize(100);
            // JDBC indexes start at 1. User-SQL parameters take the first positions and filter
            // parameters continue after them; for example, 2 user parameters and 3 filter
            // parameters give the filter values positions 3, 4 and 5.
            int parameterIndex = 1;
            List<Object> userSQLParams = runtimeParams.getUserSQLParams();
            if (userSQLParams != null) {
                for (int i = 0, size = userSQLParams.size(); i < size; ++i) {
                    SQLHelper.setParams(ps, parameterIndex,
                            userSQLParams.get(i));
                    ++parameterIndex;
                }
            }
            if (isParamsValid(runtimeParams)) {
                for (int i = 0, size = params.length; i < size; i++) {
                    Object param = params[i];
                    setRuntimeParams(ps, parameterIndex, param);
                    parameterIndex++;
                }
            }
            PreparedStatement wrapped = jdbcAdapter.wrapPrepareStatement(sql, ps);
            rs = wrapped.executeQuery();
            // Sized to the property count with load factor 1 so it does not resize. The map is
            // reused for every row and cleared first, so later steps must not keep references to
            // it across rows.
            Map<String, Object> oneRowMap = new HashMap<String, Object>(
                    runtimeEntity.getAllProperties().size(), 1);
            IResultSetDataConvertor dataConvertor = jdbcAdapter
                    .getDataConvertor();
            int skipped = 0;
            while (rs.next()) {
                oneRowMap.clear();
                getPrimaryRowData(oneRowMap, rs, runtimeEntity, dataConvertor);
                // Rows are only rejected here when the oversized-parameter flag is set and the
                // filter is valid; otherwise the row passes through unchanged.
                Map<String, Object> innerFilterRowMap = innerFilterIfParamSizeTooLong(runtimeParams, oneRowMap);

                if (innerFilterRowMap == null) {
                    continue;
                }
                // One database row may expand into several output rows here; each expanded row is
                // then calculated and filtered on its own.
                DataHandler dataHandler = new ColumnToRowDataHandler();
                List<Map<String, Object>> rowDataList = dataHandler.columnToRow(innerFilterRowMap, runtimeEntity);
                if (CollectionUtils.isNotEmpty(rowDataList)) {
                    for (Map<String, Object> rowMap : rowDataList) {
                        Map<String, Object> calculatedRowData = AbstractDataSourceDomain.getRowDataAfterCalculateAndFilter(rowMap, runtimeEntity);
                        if(calculatedRowData != null) {
                        	// The offset counts output rows that survive calculation, not database
                        	// rows. With offset 2 and rows 3, the first two surviving rows are
                        	// skipped and the next three are kept.
                        	if (skipped < offset) {
                        		skipped++;
                        		continue;
                        	}
                            result.add(getOutputData(calculatedRowData, runtimeEntity, true));
                        }
                    }
                }
                // The row limit is tested once per database row, after every row expanded from it
                // has been added.
                if (result.size() >= rows) {
                    break;
                }
            }
        } catch (SQLException e) {
            // Driver errors and any other failure are both wrapped as DBExcuseException; the
            // finally block closes the connection, statement and result set in every case.
            throw new DBExcuseException(e);
        } catch (Exception e) {
            throw new DBExcuseException(e);
        } finally {
            CloseUtil.close(conn, ps, rs);
        }
        // An empty string, rather than null, is reported when there is no unpushdown filter.
        String unPushdownableFilterConditions = "";
        IDBRuntimeFilter unPushdownableRuntimeFilter = (IDBRuntimeFilter) runtimeEntity
                .getUnPushdownableFilter();
        if (unPushdownableRuntimeFilter != null) {
            unPushdownableFilterConditions = unPushdownableRuntimeFilter
                    .getUnpushdownFilterExpress();
        }
        PreviewDataModel previewDataModel = new PreviewDataModel(result);
        // The displayed SQL has the filter parameter values substituted into the placeholders.
        previewDataModel
                .setSqlContent(SQLHelper.sqlReplaceParams(sql, params));
        previewDataModel.setUnPushdownFilterContent(unPushdownableFilterConditions);
        return previewDataModel;
    }

    /**
     * Re-applies the pushdown filter in memory only when the oversized-parameter flag is set and
     * the filter is valid. In that case, it returns the same map if the filter accepts the row and
     * null otherwise. In every other case the row is returned unchanged.
     */
    static Map<String, Object> innerFilterIfParamSizeTooLong(DBRuntimeInfo runtimeInfo, Map<String, Object> oneRowMap) {
        if(runtimeInfo.isParamSizeTooLong && runtimeInfo.runtimeFilter!=null && !runtimeInfo.runtimeFilter.isInvalid()){
            if(runtimeInfo.runtimeFilter.innerExcuteFilter(oneRowMap,null)){
                return oneRowMap;
            }else {
                return null;
            }
        }
        return oneRowMap;
    }

    @Override
    public long getDataCount(UserContext userContext, RuntimeEntity runtimeEntity)
            throws AbstractDBSourceException, AbstractMacroException {
        // As in preview, a matching stored procedure name selects the stored-procedure path.
        DBSource dbSource = (DBSource) runtimeEntity.getSource();
        StoredProcedure storedProce = dbSource
                .getStoredProcedure(runtimeEntity.getAssociateName());
        if (storedProce != null) {
            return getDataCountStoredProcedure(runtimeEntity, dbSource,
                    storedProce);
        }
        return getDataCountGeneral(userContext, runtimeEntity);
    }

    private long getDataCountStoredProcedure(RuntimeEntity runtimeEntity,
            DBSource dbSource, StoredProcedure storedProce)
            throws AbstractDBSourceException {
        StoredProcedureExec storedProcedureExec = new StoredProcedureExec(
                runtimeEntity, dbSource, storedProce);
        long dataCount = storedProcedureExec.getDataCount();
        return dataCount;
    }

    /**
     * Hook that defaults to false; an overriding class returning true makes getDataCountGeneral
     * count by iterating result rows instead of reading count(1).
     */
    protected boolean isNeedReCountByResultSet(Object[] params) {
    	return false;
	}

	/**
	 * Counts matching rows, either by one count(1) query or by reading and processing every row
	 * like preview. Column-to-row expansion, in-memory filters and an invalid pushdown filter all
	 * force the row-by-row path.
	 */
	private long getDataCountGeneral(UserContext userContext,
			RuntimeEntity runtimeEntity) throws AbstractDBSourceException,
            AbstractMacroException {
    	DBSource dataBase = (DBSource) runtimeEntity.getSource();
        DBRuntimeInfo runtimeParams = initDBRuntimeParams(userContext,
                runtimeEntity, true);
        // 需要按结果集逐行计数时，重新生成不带count(1)的SQL
        boolean needReCount = isNeedReCountByResultSet(runtimeParams.params);
        if (needReCount) {
            runtimeParams = initDBRuntimeParams(userContext,
                    runtimeEntity, false);
        }
        // An always-false filter yields 0 without opening a connection.
        if (runtimeParams.isAlwaysFalse) {
            return 0;
        }

        IRuntimeFilter calculateFilter =
                runtimeEntity.getUnPushdownableFilter();
        String sql = runtimeParams.sql;

        sql = jdbcAdapter.appendWhereClause(sql);
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        long dataCount = 0;
        try {
            boolean isNoUnionColToRow = true;
            if (runtimeEntity.getEntityExtractContext() != null) {
                isNoUnionColToRow = CollectionUtils.isEmpty(runtimeEntity
                        .getEntityExtractContext().getColumnToRowProperties());
            }
            conn = jdbcAdapter.getConnection(dataBase);
            // True exactly when the generated SQL can be a plain count, meaning the same
            // conditions under which makeSqlAndCollectParam emits "select count(1) from". The four
            // conditions are: no pushdown filter or a valid one, no unpushdown filter, and no
            // column-to-row settings on the entity or in the extract context.
            boolean isNeedFormateSql = (runtimeParams.runtimeFilter == null
                    || isCanFilterInDB(runtimeParams))
                    && calculateFilter == null
                    && CollectionUtils.isEmpty(runtimeEntity.getOrinalEntity().getColumnToRowProperties())
                    && isNoUnionColToRow;
            ps = conn.prepareStatement(sql);
            jdbcAdapter.setQueryTimeout(userContext, ps);

            int parameterIndex = 1;
            List<Object> userSQLParams = runtimeParams.getUserSQLParams();
            if (userSQLParams != null) {
                for (int i = 0, size = userSQLParams.size(); i < size; ++i) {
                    SQLHelper.setParams(ps, parameterIndex,
                            userSQLParams.get(i));
                    ++parameterIndex;
                }
            }
            if (isParamsValid(runtimeParams)) {
                for (int i = 0, size = runtimeParams.params.length; i < size;
                        i++) {
                    Object param = runtimeParams.params[i];
                    setRuntimeParams(ps, parameterIndex, param);
                    parameterIndex++;
                }
            }
            PreparedStatement wrapped = jdbcAdapter.wrapPrepareStatement(sql, ps);
            rs = wrapped.executeQuery();

            // With count SQL, the single row of an aggregate without GROUP BY holds the count in
            // column 1. When a recount was requested, the SQL selects rows, and they are counted
            // one by one instead.
            if (isNeedFormateSql) {
                if (!needReCount) {
                    rs.next();
                    return rs.getLong(1);
                } else {
                    long rowCount = 0L;
                    while(rs.next()){
                        rowCount++;
                    }
                    return rowCount;
                }
            }

            // Slow path: each database row is read, re-filtered, expanded and calculated, and each
            // surviving expanded row adds one to the count.
            Map<String, Object> oneRowMap = new HashMap<String, Object>(
                    runtimeEntity.getAllProperties().size(), 1);
            IResultSetDataConvertor dataConvertor = jdbcAdapter
                    .getDataConvertor();
            while (rs.next()) {
                oneRowMap.clear();
                getPrimaryRowData(oneRowMap, rs, runtimeEntity, dataConvertor);
                Map<String, Object> innerFilterRowMap = innerFilterIfParamSizeTooLong(runtimeParams, oneRowMap);
                if (innerFilterRowMap == null) {
                    continue;
                }
                DataHandler dataHandler = new ColumnToRowDataHandler();
                List<Map<String, Object>> rowDataList = dataHandler.columnToRow(innerFilterRowMap, runtimeEntity);
                if (CollectionUtils.isNotEmpty(rowDataList)) {
                    for (Map<String, Object> rowMap : rowDataList) {
                        Map<String, Object> calculatedRowData = AbstractDataSourceDomain.getRowDataAfterCalculateAndFilter(rowMap, runtimeEntity);
                        if (calculatedRowData != null) {
                            ++dataCount;
                        }
                    }
                }
            }
            return dataCount;
        } catch (SQLException e) {
            throw new DBExcuseException(e);
        } catch (Exception e) {
            throw new DBExcuseException(e);
        } finally {
            CloseUtil.close(conn, ps, rs);
        }
    }

    /**
     * The database can apply the filter only when it exists and is valid; the same test decides
     * whether makeSqlAndCollectParam writes a WHERE clause.
     */
    public static boolean isCanFilterInDB(DBRuntimeInfo runtimeParams) {
        return AbstractDBSourceDomain
                .isRuntimeFilterValid(runtimeParams.runtimeFilter);
    }

    /**
     * Parameters are bound only when there is at least one; a null or empty array binds nothing.
     */
    private static boolean isParamsValid(DBRuntimeInfo runtimeParams) {
        return runtimeParams.params != null && runtimeParams.params.length > 0;
    }


    /**
     * Runs CHECK_DATA_FIELD_UNIQUE_SQL, which joins the total row count to the count of distinct
     * values of the column. The join yields a row, and the method returns true, only when the two
     * counts are equal. For a user SQL, the dialect-converted text becomes a derived table aliased
     * by the delimited name.
     */
    @Override
    protected boolean isDataFieldUnique(UserContext userContext, RuntimeEntity runtimeEntity, RuntimeProperty runtimeProperty) throws AbstractSourceException {
        DBSource dataBase = (DBSource) runtimeEntity.getSource();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = jdbcAdapter.getConnection(dataBase);
            String sql = null;
            String tableAssociateName = runtimeEntity.getAssociateName();
            DBSource.UserSQL userSQL = dataBase.getUserSql(tableAssociateName);
            // The delimited wrapped table name doubles as the qualifier for the column. With
            // backticks and table t, column id becomes `t`.`id`, and the SQL reads "... select
            // count(1) as a from `t` ... select DISTINCT `t`.`id` from `t` ...".
            tableAssociateName = jdbcAdapter.getLeftDelimiter()
                    + jdbcAdapter.wrapTableAssociateName(dataBase, tableAssociateName)
                    + jdbcAdapter.getRightDelimiter();
            String columnAssociateName = tableAssociateName+"."
                    + jdbcAdapter.getLeftDelimiter()
                    + runtimeProperty.getAssociateName()
                    + jdbcAdapter.getRightDelimiter();
            if (userSQL != null) {
                //转化为数据库方言
                String userSqlContent = userSQL.getContent();
                // valueOf throws IllegalArgumentException for an unknown type name; the catch
                // below wraps it as DBExcuseException.
                DBSource.UserSQL.SQLType sqlType = DBSource.UserSQL.SQLType.valueOf(userSQL.getSqlType());
                userSqlContent = SQLHelper.ksqlToDialect(dataBase.getDbType(),
                        sqlType, userSqlContent);
                tableAssociateName = "(" + userSqlContent + ") "
                        + tableAssociateName;
            }
            sql = String.format(CHECK_DATA_FIELD_UNIQUE_SQL,tableAssociateName, columnAssociateName, tableAssociateName);


            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            return rs.next();
        } catch (SQLException e) {
            throw new DBExcuseException(e);
        } catch (Exception e) {
            throw new DBExcuseException(e);
        } finally {
            CloseUtil.close(conn, ps, rs);
        }
    }

    /**
     * 提取数据
     * @param userContext
     * @param dataSourceWriter
     * @param runtimeEntity
     * @param progressProcessor
     * @return
     * @throws DataSourcePersistenceException
     * @throws AbstractSourceException
     * @throws InterruptedException
     */
    @Override
    public final String extractData(UserContext userContext,
                         IDataSourceWriter dataSourceWriter,
                         RuntimeEntity runtimeEntity,
                         ProgressProcessor progressProcessor
                ) throws DataSourcePersistenceException, AbstractSourceException,
            InterruptedException {
        // Wraps the whole extraction in a trace span labelled with the table alias and name. The
        // span is closed in finally even when extraction throws.
        TraceSpan traceSpan = null;
        String result = null;
        try {
            traceSpan = TracerUtil.create(Messages
                    .getMLS("databaseTable", "数据库数据表[", Messages.ProjectName.ABI_DATA)
                    + runtimeEntity.getAlias()
                    + Messages.getMLS("getData", "]取数", Messages.ProjectName.ABI_DATA));
            traceSpan.addClassMethodAttribute(
                    this.getClass().getName() + ".extractData");
            traceSpan.addAttribute(
                    Messages.getMLS("tableName", "数据表名", Messages.ProjectName.ABI_DATA),
                    runtimeEntity.getName());
            traceSpan.addAttribute(
                    Messages.getMLS("tableAlias", "数据表别名",
                            Messages.ProjectName.ABI_DATA),
                    runtimeEntity.getAlias());
            DBSource dbSource = (DBSource) runtimeEntity.getSource();
            StoredProcedure storedProce = dbSource
                    .getStoredProcedure(runtimeEntity.getAssociateName());
            // Stored procedures are executed by call and filtered in memory; every other entity
            // goes through generated SQL.
            if (storedProce != null) {
                result = extractDataStoredProcedure(dataSourceWriter, runtimeEntity,
                        progressProcessor, dbSource, storedProce);
            } else {
                result = extractDataGeneral(userContext, dataSourceWriter, runtimeEntity, progressProcessor);
            }
        } finally {
            TracerUtil.close(traceSpan);
        }
        return result;
    }

    private final String extractDataStoredProcedure(IDataSourceWriter dataSourceWriter,
                                    RuntimeEntity runtimeEntity,
                                    ProgressProcessor progressProcessor, DBSource dbSource,
                                    StoredProcedure storedProce)
            throws DataSourcePersistenceException, AbstractDBSourceException,
            InterruptedException {
        StoredProcedureExec storedProcedureExec = new StoredProcedureExec(
                runtimeEntity, dbSource, storedProce);
        return storedProcedureExec.extractData(dataSourceWriter,
                progressProcessor);
    }

    /**
     * The iterator receives this domain and the adapter's converter, so row reading matches the
     * other read paths here.
     */
    @Override
    public IDataSourceIterator createDataSourceIterator(UserContext userContext,
            RuntimeEntity runtimeEntity) throws AbstractSourceException {
        return new JDBCDataSourceIterator(userContext, this, runtimeEntity,
                jdbcAdapter.getDataConvertor());
    }

    /**
     * Callable that runs a count query, binds its parameters from position 1 with no user-SQL
     * parameters ahead of them, and records the total on the progress processor before returning
     * it. An empty result gives 0.
     */
    private class CountTask implements Callable<Long> {

        private ProgressProcessor progressProcessor;
        private DBSource dataSource;
        private Object[] params;
        private String countSql;
        private UserContext userContext;

        public CountTask(UserContext userContext, String sql,
                ProgressProcessor progressProcessor, DBSource dataBase,
                Object[] params) {
            this.userContext = userContext;
            this.progressProcessor = progressProcessor;
            this.dataSource = dataBase;
            this.params = params;
            this.countSql = sql;
        }

        @Override
        public Long call() throws SQLException, AbstractDBConnectException {
            ResultSet rs = null;
            // The starting value is replaced by either branch once the query returns; if the query
            // throws, the method throws too.
            long countDB = 1L;
            PreparedStatement ps = null;
            Connection connection = null;
            try {
                connection = jdbcAdapter.getConnection(this.dataSource);
                ps = connection.prepareStatement(countSql);
                if (params != null && params.length > 0) {
                    for (int i = 0, size = params.length; i < size; i++) {
                        Object param = params[i];
                        SQLHelper.setParams(ps, i + 1, param);
                    }
                }
                jdbcAdapter.setQueryTimeout(this.userContext, ps);

                ps.setFetchSize(100);
                PreparedStatement  wrapPs = jdbcAdapter.wrapPrepareStatement(countSql, ps);
                rs = wrapPs.executeQuery();
                if (rs.next()) {
                    countDB = rs.getLong(1);
                } else {
                    countDB = 0L;
                }

                progressProcessor.setTotalRows(countDB);
            } finally {
                CloseUtil.close(connection, ps, rs);
            }
            return countDB;
        }

    }

    /**
     * Fetch size used by extraction; 100 unless an overriding class changes it.
     */
    protected int getFetchSize(){
        return 100;
    }

    /**
     * Streams every accepted row of a table or user SQL to the writer and reports progress. It
     * returns null on every path shown and stops early when the progress processor reports its
     * data limit.
     */
    private final String extractDataGeneral(UserContext userContext,
            IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity,
            ProgressProcessor progressProcessor)
            throws DataSourcePersistenceException, InterruptedException, AbstractSourceException {
        DBSource dataBase = (DBSource) runtimeEntity.getSource();
        DBRuntimeInfo runtimeParams = initDBRuntimeParams(userContext,
                runtimeEntity, false);
        if (runtimeParams.isAlwaysFalse) {
            return null;
        }
        String sql = runtimeParams.sql;
        sql = jdbcAdapter.appendWhereClause(sql);

        Object[] params = runtimeParams.params;
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            if (!runtimeEntity.isUnionUnitEntity()
                    && progressProcessor != null
                    && jdbcAdapter.needCalculateTotalCount()
                    && !isParamSizeTooLong(runtimeParams)) {
                String countSql = String.format(COUNTSQLTEMPLATE, sql);
                countSql = jdbcAdapter.appendWhereClause(countSql);
            }
            // Parameter binding below follows the same order as preview and count: user-SQL
            // parameters first, then filter parameters through setRuntimeParams.
            conn = jdbcAdapter.getConnection(dataBase);
            ps = conn.prepareStatement(sql);
            jdbcAdapter.setQueryTimeout(userContext, ps);
            int parameterIndex = 1;
            List<Object> userSQLParams = runtimeParams.getUserSQLParams();
            if (userSQLParams != null) {
                for (int i = 0, size = userSQLParams.size(); i < size; ++i) {
                    SQLHelper.setParams(ps, parameterIndex,
                            userSQLParams.get(i));
                    ++parameterIndex;
                }
            }
            if (isParamsValid(runtimeParams)) {
                for (int i = 0, size = params.length; i < size; i++) {
                    Object param = params[i];
                    setRuntimeParams(ps, parameterIndex, param);
                    parameterIndex++;
                }
            }

            ps.setFetchSize(getFetchSize());
            PreparedStatement wrapped = jdbcAdapter.wrapPrepareStatement(sql, ps);
            // Only the query execution is traced, with the SQL recorded after parameter
            // substitution.
            TraceSpan traceSpan = null;
            try {
                traceSpan = TracerUtil
                        .create(Messages.getMLS("executeSQL", "执行SQL",
                                Messages.ProjectName.ABI_DATA));
                traceSpan.addClassMethodAttribute(
                        this.getClass().getName() + ".executeQuery");
                traceSpan.addAttribute("SQL",
                        SQLHelper.sqlReplaceParams(sql, params));
                rs = wrapped.executeQuery();
            } finally {
                TracerUtil.close(traceSpan);
            }

            Map<String, Object> oneRowMap = new HashMap<String, Object>(
                    runtimeEntity.getAllProperties().size(), 1);
            IResultSetDataConvertor dataConvertor = jdbcAdapter
                    .getDataConvertor();
            Map<String, Object> calculatedRowData = null;
            // The request context is captured once before the loop and checked on every database
            // row, so an interrupted or timed-out request stops reading by throwing out of the
            // loop.
            ServerRequestInvokeContext serverRequestInvokeContext = ServerRequestInvokeContext.get();
            while (rs.next()) {
                // 请求已被中断或超时时停止提取
                ServerRequestInvokeContext.staticCheckInterrupt(serverRequestInvokeContext);
                oneRowMap.clear();
                getPrimaryRowData(oneRowMap, rs, runtimeEntity, dataConvertor);
                Map<String, Object> innerFilterRow = innerFilterIfParamSizeTooLong(runtimeParams, oneRowMap);
                if (innerFilterRow != null) {
                    DataHandler dataHandler = new ColumnToRowDataHandler();
                    List<Map<String, Object>> rowDataList = dataHandler.columnToRow(innerFilterRow, runtimeEntity);
                    if (CollectionUtils.isNotEmpty(rowDataList)) {
                        for (Map<String, Object> rowMap : rowDataList) {
                            // Accepted rows are written and counted with writeOneRow. Every
                            // expanded row, accepted or not, is counted with dealOneRow, and so is
                            // every database row rejected by the in-memory filter.
                            calculatedRowData = AbstractDataSourceDomain.getRowDataAfterCalculateAndFilter(rowMap, runtimeEntity);
                            if (calculatedRowData != null) {
                                Object[] data = getOutputData(calculatedRowData, runtimeEntity, false);
                                dataSourceWriter.writeData(data);
                                if (progressProcessor != null) {
                                    progressProcessor.writeOneRow();
                                    // Returning here still runs the finally block, so the
                                    // connection, statement and result set are closed when the
                                    // limit is hit.
                                    if(progressProcessor.isDataLimit()) {
                                    	return null;
									}
                                }

                            }
                            if (progressProcessor != null) {
                                progressProcessor.dealOneRow();
                            }
                        }
                    }
                } else {
                    if (progressProcessor != null) {
                        progressProcessor.dealOneRow();
                    }
                }
            }
        } catch (RuntimeException e) {
            // A runtime exception caused by an SQLException with error code 1089 or 1067 becomes
            // SuperQueryNoSchemaPermException; any other runtime exception becomes
            // DBExcuseException.
            Throwable throwable = e.getCause();
            if (throwable instanceof SQLException) {
                int errorCode = ((SQLException) throwable).getErrorCode();
                if (errorCode == 1089 || errorCode == 1067) {
                    throw new SuperQueryNoSchemaPermException(e.getMessage());
                }
            }
            throw new DBExcuseException(e);
        } catch (SQLException e) {
            // Error code 1011 maps to a missing physical table, and codes 1071 and 1068 map to a
            // missing table; any other SQL error is wrapped as DBExcuseException.
            if (e.getErrorCode() == 1011) {
                throw new SuperQueryMissPhysicalTableException(e.getMessage());
            } else if (e.getErrorCode() == 1071 || e.getErrorCode() == 1068) {
                throw new SuperQueryMissTableException(e.getMessage());
            }
            throw new DBExcuseException(e);
        } catch (Exception e) {
            throw new DBExcuseException(e);
        } finally {
            CloseUtil.close(conn, ps, rs);
        }
        return null;
    }

    /**
     * Fills the given map with one entry per selected primary property, keyed by the property name
     * but read from the column named by its associate name. A property not present in the table is
     * stored as null. A column the result set lacks is skipped, and the key stays absent unless
     * the property was marked not existing. Returns the same map it was given.
     */
    public static Map<String, Object> getPrimaryRowData(Map<String, Object> oneRowData,ResultSet rs, RuntimeEntity runtimeEntity,
                                                         IResultSetDataConvertor dataConvertor) throws SQLException {
        for (RuntimeProperty property : runtimeEntity
                .getSelectedPriProperties()) {
            String columnName = property.getName();
            DataType inputdataType = property.getInputDataType();
            String associateName = property.getAssociateName();
            if(property.getProperty().isNotExisted()){
                oneRowData.put(columnName, null);
            }
            // Checked per property on every row because the result set may omit columns, for
            // example when a column-to-row property was excluded from the select list.
            if (isColumnExist(rs, associateName)) {
                oneRowData.put(columnName,
                        dataConvertor.getData(rs, associateName, inputdataType));
            }
        }
        return oneRowData;
    }

    /**
     * findColumn throws SQLException for an unknown label, which is turned into false here.
     */
    private static boolean isColumnExist(ResultSet rs, String colName) {
        try {
            return rs.findColumn(colName) > 0;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Runs one stored procedure through the outer domain's adapter, opening a new connection for
     * each method call. Because the call cannot take a WHERE clause, every row goes through
     * filterRow for the pushdown filter and calculation.
     */
    private class StoredProcedureExec {
        private StoredProcedure storedProce;
        private DBSource dbSource;
        private RuntimeEntity runtimeEntity;

        public StoredProcedureExec(RuntimeEntity runtimeEntity,
                DBSource dbSource, StoredProcedure storedProce) {
            this.runtimeEntity = runtimeEntity;
            this.storedProce = storedProce;
            this.dbSource = dbSource;
        }

        public long getDataCount() throws AbstractDBSourceException {
            // The connection is opened before the try, so the finally block still closes it when
            // the always-false check returns 0.
            Connection conn = jdbcAdapter.getConnection(this.dbSource);
            CallableStatement ps = null;
            ResultSet rs = null;
            try {
                RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
                if (prediction.isAlwaysFalse()) {
                    return 0;
                }
                // The adapter produces the call text for the procedure, and SQLHelper prepares it
                // and executes it with the procedure's parameters under the entity's user context.
                String sql = jdbcAdapter.getStoredProcedureExecSql(dbSource,
                        storedProce);
                ps = SQLHelper.prepareCall(conn, sql);
                rs = SQLHelper.getExecResultSet(this.runtimeEntity.getUserContext(), conn, this.dbSource, ps,
                        this.storedProce);
                long dataCount = 0;

                Map<String, Object> oneRowMap = new HashMap<String, Object>(
                        runtimeEntity.getAllProperties().size(), 1);
                IResultSetDataConvertor dataConvertor = jdbcAdapter
                        .getDataConvertor();
                while (rs.next()) {
                    oneRowMap.clear();
                    AbstractDBSourceDomain.getPrimaryRowData(oneRowMap,rs, runtimeEntity, dataConvertor);
                    DataHandler dataHandler = new ColumnToRowDataHandler();
                    List<Map<String, Object>> rowDataList = dataHandler.columnToRow(oneRowMap, runtimeEntity);
                    if (CollectionUtils.isNotEmpty(rowDataList)) {
                        for (Map<String, Object> rowMap : rowDataList) {
                            Map<String, Object> calculatedRowData = AbstractDBSourceDomain
                                    .filterRow(rowMap, runtimeEntity);
                            if (calculatedRowData != null) {
                                ++dataCount;
                            }
                        }
                    }

                }
                return dataCount;
            } catch (SQLException e) {
                throw new DBExcuseException(e);
            } catch (Exception e) {
                throw new DBExcuseException(e);
            } finally {
                CloseUtil.close(conn, ps, rs);
            }
        }

        /**
         * Streams every accepted row to the writer and returns null. Unlike the table path,
         * dealOneRow is reported only for written rows, together with writeOneRow.
         */
        public String extractData(IDataSourceWriter dataSourceWriter,
                ProgressProcessor progressProcessor)
                throws DataSourcePersistenceException,
                AbstractDBSourceException, InterruptedException {
            Connection conn = null;
            CallableStatement ps = null;
            ResultSet rs = null;
            try {
                RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
                if (prediction.isAlwaysFalse()) {
                    return null;
                }
                conn = jdbcAdapter.getConnection(this.dbSource);
                String sql = jdbcAdapter.getStoredProcedureExecSql(dbSource,
                        storedProce);
                TraceSpan traceSpan = null;
                try {
                    traceSpan = TracerUtil.create(
                            Messages.getMLS("executeStoreProcedure", "执行存储过程",
                                    Messages.ProjectName.ABI_DATA));
                    traceSpan.addClassMethodAttribute(
                            getClass().getName() + ".prepareCall");
                    // The trace span covers preparing the call, recording the call text.
                    traceSpan.addAttribute("SQL", sql);
                    ps = SQLHelper.prepareCall(conn, sql);
                } finally {
                    TracerUtil.close(traceSpan);
                }
                rs = SQLHelper.getExecResultSet(this.runtimeEntity.getUserContext(), conn, dbSource, ps,
                        storedProce);
                Map<String, Object> oneRowMap = new HashMap<String, Object>(
                        runtimeEntity.getAllProperties().size(), 1);
                IResultSetDataConvertor dataConvertor = jdbcAdapter
                        .getDataConvertor();
                while (rs.next()) {
                    oneRowMap.clear();
                    AbstractDBSourceDomain.getPrimaryRowData(oneRowMap,rs, runtimeEntity, dataConvertor);
                    DataHandler dataHandler = new ColumnToRowDataHandler();
                    List<Map<String, Object>> rowDataList = dataHandler.columnToRow(oneRowMap, runtimeEntity);
                    if (CollectionUtils.isNotEmpty(rowDataList)) {
                        for (Map<String, Object> rowMap : rowDataList) {
                            Map<String, Object> rowValue = AbstractDBSourceDomain.filterRow(rowMap, runtimeEntity);
                            if (rowValue != null) {
                                Object[] data = getOutputData(rowValue, runtimeEntity, false);
                                dataSourceWriter.writeData(data);
                                if (progressProcessor != null) {
                                    progressProcessor.dealOneRow();
                                    progressProcessor.writeOneRow();
                                    if(progressProcessor.isDataLimit()) {
                                    	return null;
									}
                                }
                            }
                        }
                    }
                }
                return null;
            } catch (SQLException e) {
                throw new DBExcuseException(e);
            } catch (Exception e) {
                throw new DBExcuseException(e);
            } finally {
                CloseUtil.close(conn, ps, rs);
            }
        }

        /**
         * Collects output rows until at least the requested count is reached. Rows expanded from
         * the last database row are all added, so the list can exceed rows. No offset is applied
         * here.
         */
        public List<Object[]> getPreviewData(int rows)
                throws AbstractDBSourceException {
            Connection conn = null;
            CallableStatement ps = null;
            ResultSet rs = null;
            try {
                List<Object[]> result = new ArrayList<Object[]>();
                RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
                if (prediction.isAlwaysFalse()) {
                    return result;
                }
                conn = jdbcAdapter.getConnection(this.dbSource);
                String sql = jdbcAdapter.getStoredProcedureExecSql(dbSource,
                        storedProce);

                ps = SQLHelper.prepareCall(conn, sql);
                rs = SQLHelper.getExecResultSet(this.runtimeEntity.getUserContext(), conn, this.dbSource, ps,
                        this.storedProce);
                Map<String, Object> oneRowMap = new HashMap<String, Object>(
                        runtimeEntity.getAllProperties().size(), 1);
                IResultSetDataConvertor dataConvertor = jdbcAdapter
                        .getDataConvertor();
                // rs.next() is evaluated before the size test, so the cursor advances once more
                // after the limit is reached.
                while (rs.next() && result.size() < rows) {
                    oneRowMap.clear();
                    AbstractDBSourceDomain.getPrimaryRowData(oneRowMap,rs, runtimeEntity, dataConvertor);
                    DataHandler dataHandler = new ColumnToRowDataHandler();
                    List<Map<String, Object>> rowDataList = dataHandler.columnToRow(oneRowMap, runtimeEntity);
                    if (CollectionUtils.isNotEmpty(rowDataList)) {
                        for (Map<String, Object> rowMap : rowDataList) {
                            Map<String, Object> rowValue = AbstractDBSourceDomain.filterRow(rowMap, runtimeEntity);
                            if (rowValue != null) {
                                result.add(getOutputData(rowValue, runtimeEntity, true));
                            }
                        }
                    }
                }
                return result;
            } catch (SQLException e) {
                throw new DBExcuseException(e);
            } catch (Exception e) {
                throw new DBExcuseException(e);
            } finally {
                CloseUtil.close(conn, ps, rs);
            }
        }
    }

    /**
     * The connection-frequency limit is applied before the adapter lists database names.
     */
    public List<String> getDatabaseNameList(AbstractSource source,UserContext userContext)
            throws AbstractDBSourceException, ConnectTimesExceedException{
        DbConnectTimesCheckUtils.checkAndLimitDbConnectTime(source,userContext);
        return jdbcAdapter.getDatabaseNameList(source);
    }

    public String getDbVersion(DBSource dbSource) {
        return jdbcAdapter.getDbVersion(dbSource);
    }

    /**
     * Delegates to the adapter, which reports an SQL that cannot run by throwing.
     */
    public void checkSQLExecutable(UserContext userContext, DBSource source, DBSource.UserSQL.SQLType sqlType, String content)
    		throws AbstractDBSourceException {
        jdbcAdapter.checkSQLExecutable(userContext, source, sqlType, content);
    }

	/**
	 * Runs the SQL through the adapter and lets the handler turn the result into a value of type
	 * T.
	 */
	public <T> T query(UserContext userContext, DBSource dataBase, String sql,
			DBSource.UserSQL.SQLType sqlType, AbstractDBSourceJDBCAdapter.QueryResultHandler<T> queryResultHandler)
					throws AbstractDBSourceException, SQLException {
		return jdbcAdapter.query(userContext, dataBase, sql, sqlType, queryResultHandler);
	}
}
