/*
 * Base adapter that turns a stored database source definition into JDBC work: a static factory
 * picks a concrete adapter subclass from the source's database type, and each instance then opens
 * connections, runs metadata and data queries and reads column layouts. Every query path gets its
 * connection through getConnection, which runs an optional registered checker strategy. It then
 * uses either an injected connection factory or the pooled path, which blocks listed hosts,
 * rejects certain URL parameters, decodes the password and marks the connection read-only. The
 * injected factory is shared state that also decides whether SQL gets the KSQL comment prefixes
 * and whether system-table checks run. Three inner table creators read column metadata for user
 * SQL, stored procedures or plain tables by running zero-row queries.
 */
package com.dornemex.abi.data.domain.source.db;

import com.dornemex.abi.collaboration.model.AppType;
import com.dornemex.abi.common.constants.SystemProperties;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.network.blacklist.IpBlackList;
import com.dornemex.abi.common.spi.IQProfilerSupporter;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.data.domain.macro.IMacroExecutor;
import com.dornemex.abi.data.domain.macro.RuntimeMacroRegister;
import com.dornemex.abi.data.domain.source.db.dataconvert.IResultSetDataConvertor;
import com.dornemex.abi.data.domain.source.db.dataconvert.impl.DefaultResultSetDataConvertor;
import com.dornemex.abi.data.domain.source.db.handler.ColumnListHandler;
import com.dornemex.abi.data.domain.source.db.handler.LeafNodeHandler;
import com.dornemex.abi.data.domain.source.db.handler.StoredProcedureParamsHandler;
import com.dornemex.abi.data.domain.source.db.handler.VersionResultSetHandler;
import com.dornemex.abi.data.domain.source.db.impl.AccessSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.AliyunOdpsSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.ApacheDrillSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.ClickHouseJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.DB2SourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.DMSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.DuckDBSourceJdbcAdapter;
import com.dornemex.abi.data.domain.source.db.impl.FlyDBSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.GBaseSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.GaussDB100SourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.GaussDB200300SourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.GaussDBSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.GaussDBVersionEnum;
import com.dornemex.abi.data.domain.source.db.impl.HANASourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.HiveSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.ImpalaSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.KingBaseSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.KylinSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.MySQLSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.OceanBaseForOracleSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.OpenLookengSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.OracleSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.PostgreSQLSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.RedShiftSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.SQLServerSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.SparkSQLSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.SqliteSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.SysbaseIQSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.SysbaseSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.TDSQLSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.VastbaseSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.impl.YashanDBSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.query.DBQueryRunner;
import com.dornemex.abi.data.domain.source.db.resultset.ResultSetStub;
import com.dornemex.abi.data.domain.source.db.util.SQLHelper;
import com.dornemex.abi.data.domain.source.db.validate.SqlValidatorUtil;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.exception.AbstractMacroException;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.exception.db.AbstractDBConnectException;
import com.dornemex.abi.data.exception.db.DBConnectionOpenException;
import com.dornemex.abi.data.exception.db.DBDriverException;
import com.dornemex.abi.data.exception.db.DBDriverJDKVersionException;
import com.dornemex.abi.data.exception.db.DBDriverLoadException;
import com.dornemex.abi.data.exception.db.DBDriverUnsupportedJDKVersionException;
import com.dornemex.abi.data.exception.db.DBExcuseException;
import com.dornemex.abi.data.exception.db.DBForbiddenException;
import com.dornemex.abi.data.exception.db.DBKSQLExcuseException;
import com.dornemex.abi.data.exception.db.DBKSQLNotSupportException;
import com.dornemex.abi.data.exception.db.DBMaliciousParamException;
import com.dornemex.abi.data.exception.db.DBSPExecuteException;
import com.dornemex.abi.data.exception.db.DBSPNameRepeatException;
import com.dornemex.abi.data.exception.db.DBSPNotFoundResultSetException;
import com.dornemex.abi.data.exception.db.DBSPNotSupportException;
import com.dornemex.abi.data.exception.db.DBSQLExcuseException;
import com.dornemex.abi.data.exception.db.SuperQueryMissTableException;
import com.dornemex.abi.data.exception.db.SuperQueryNoSchemaPermException;
import com.dornemex.abi.data.exception.db.SuperQueryUnDeployException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.StoredProcedure;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameter;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.runtime.Table;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.FolderNode;
import com.dornemex.abi.data.model.vo.LeafNode;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.AbstractFileType;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.macro.exception.MacroException;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.QProfilerSupporter;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.SystemPropertyUtil;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ksql.TransUtil;
import kd.bos.ksql.exception.SqlTranslateException;

import org.apache.commons.codec.binary.Base64;

/**
 * Subclasses supply the JDBC URL, the driver class, the entity tree and the database name list.
 * The non-final hooks below (delimiters, schema pattern, version SQL, hint support, connection
 * attributes, data converter) carry neutral defaults that subclasses override per database type.
 */
public abstract class AbstractDBSourceJDBCAdapter implements IStoredProcedure {

    protected static final int LOGIN_TIMEOUT = 10;// 用于获取连接的超时时间(秒)
    static {
        // Runs once when the class loads, before any adapter exists. The DriverManager login
        // timeout is global to the JVM, so every connection made through DriverManager in the
        // process waits at most this many seconds to log in, not only the ones made here.
        DriverManager.setLoginTimeout(LOGIN_TIMEOUT);
    }
    /**
     * Comment prefixes prepended to SQL only when the injected connection factory reports KSQL
     * support; checkAndAddKSqlDialect adds the first and checkAndAddKSqlAppID the second.
     */
    public static final String KSQL_DIALECT = "/*dialect*/";
    public static final String KSQL_ABI = "/*abi*/";

    /**
     * Null unless setConnectionFactory is called. When set, it replaces the pooled connection path
     * in getConnection, enables the KSQL prefixes through isConnSupportKsql, and turns on the
     * extra system-table checks in the query paths.
     */
    private IConnectionFactory connectionFactory;

    /**
     * Per-instance, insertion-ordered set of file types searched by getFileVisitor; the order
     * decides which location wins when a file exists in several.
     */
    private Set<AbstractFileType> FILE_TYPE_FOLDER = new LinkedHashSet<AbstractFileType>(16);

    /**
     * Appends to any types already present rather than replacing them. If this is called before
     * the first getFileVisitor call, the two default types are never added, because the defaults
     * are only filled in while the set is empty.
     */
    public void setCustomFileFolder(LinkedHashSet<AbstractFileType> folder) {
        FILE_TYPE_FOLDER.addAll(folder);
    }

    protected IFileVisitor getFileVisitor(DBSource dataBase) {
        // Lazy default: only an empty set gets the persistent data-modeling type followed by the
        // upload temp type, so the persistent location is checked first.
        if (FILE_TYPE_FOLDER.isEmpty()) {
            FILE_TYPE_FOLDER.add(PersistentFileType.DATAMODELING_DS);
            FILE_TYPE_FOLDER.add(TempFileType.UPLOAD);
        }
        // Returns the visitor for the first type, in insertion order, whose file at the source's
        // database address exists. If none exists the result is null, and callers must handle
        // that.
        for (AbstractFileType fileType : FILE_TYPE_FOLDER) {
            IFileVisitor fileVisitor = FileFactory.newFileVisitor(fileType, dataBase.getDbAddress());
            if (fileVisitor.exists()) {
                return fileVisitor;
            }
        }
        return null;
    }

    /**
     * 根据数据源类型获取对应的处理类
     *
     * @param source 数据源信息
     * @return 返回处理类
     * @throws UnSupportDataSourceException 不支持的数据源类型
     */
    public static AbstractDBSourceJDBCAdapter newInstance(AbstractSource source)
                    throws UnSupportDataSourceException {
        // The cast throws ClassCastException for any source that is not a DBSource. A null
        // database type makes the switch throw NullPointerException before the unsupported-type
        // check can run.
        DBSource dataBase = (DBSource) source;
        DBSource.DBType dbType = dataBase.getDbType();
        AbstractDBSourceJDBCAdapter dbSourceJDBCAdapter = null;
        // Several database types share one adapter class: four cases map to one adapter and two to
        // another. Each case calls the subclass's own newInstance, and only the OPENLOOKENG case
        // passes the source along.
        switch (dbType) {
            case TIDB:
            case MYSQL:
            case DORIS:
            case STARROCKS:
                dbSourceJDBCAdapter = MySQLSourceJDBCAdapter.newInstance();
                break;
            case SQLSERVER:
                dbSourceJDBCAdapter = SQLServerSourceJDBCAdapter.newInstance();
                break;
            case ORACLE:
                dbSourceJDBCAdapter = OracleSourceJDBCAdapter.newInstance();
                break;
            case DB2:
                dbSourceJDBCAdapter = DB2SourceJDBCAdapter.newInstance();
                break;
            case GREENPLUM:
            case POSTGRESQL:
                dbSourceJDBCAdapter = PostgreSQLSourceJDBCAdapter.newInstance();
                break;
            case DUCKDB:
                dbSourceJDBCAdapter = DuckDBSourceJdbcAdapter.newInstance();
                break;
            case SQLITE:
                dbSourceJDBCAdapter = SqliteSourceJDBCAdapter.newInstance();
                break;
            case ACCESS:
                dbSourceJDBCAdapter = AccessSourceJDBCAdapter.newInstance();
                break;
            case HIVE:
                dbSourceJDBCAdapter = HiveSourceJDBCAdapter.newInstance();
                break;
            case HANA:
                dbSourceJDBCAdapter = HANASourceJDBCAdapter.newInstance();
                break;
            case ODPS:
                dbSourceJDBCAdapter = AliyunOdpsSourceJDBCAdapter.newInstance();
                break;
            case REDSHIFT:
                dbSourceJDBCAdapter = RedShiftSourceJDBCAdapter.newInstance();
                break;
            case SYBASE:
                dbSourceJDBCAdapter = SysbaseSourceJDBCAdapter.newInstance();
                break;
            case DM:
                dbSourceJDBCAdapter = DMSourceJDBCAdapter.newInstance();
                break;
            case GAUSSDB:
                // GAUSSDB picks among three adapters. A blank stored version gives the generic
                // adapter, a version that fromPersistance maps to GaussDB100 gives that adapter,
                // and any other non-blank version gives the 200/300 adapter.
                if (StringUtils.isNotBlank(dataBase.getDbVersion())) {
                    GaussDBVersionEnum dbVersionEnum = GaussDBVersionEnum.fromPersistance(dataBase.getDbVersion());
                    if (dbVersionEnum == GaussDBVersionEnum.GaussDB100) {
                        dbSourceJDBCAdapter = GaussDB100SourceJDBCAdapter.newInstance();
                        break;
                    }
                    dbSourceJDBCAdapter = GaussDB200300SourceJDBCAdapter.newInstance();
                    break;
                }
                dbSourceJDBCAdapter = GaussDBSourceJDBCAdapter.newInstance();
                break;
            case APACHEDRILL:
                dbSourceJDBCAdapter = ApacheDrillSourceJDBCAdapter.newInstance();
                break;
            case SPARKSQL:
                dbSourceJDBCAdapter = SparkSQLSourceJDBCAdapter.newInstance();
                break;
            case SYBASEIQ:
                dbSourceJDBCAdapter = SysbaseIQSourceJDBCAdapter.newInstance();
                break;
            case IMPALA:
                dbSourceJDBCAdapter = ImpalaSourceJDBCAdapter.newInstance();
                break;
            case KYLIN:
                dbSourceJDBCAdapter = KylinSourceJDBCAdapter.newInstance();
                break;
            case OPENLOOKENG:
                dbSourceJDBCAdapter = OpenLookengSourceJDBCAdapter.newInstance(source);
                break;
            case KINGBASE:
                dbSourceJDBCAdapter = KingBaseSourceJDBCAdapter.newInstance();
                break;
            case TDSQL:
                dbSourceJDBCAdapter = TDSQLSourceJDBCAdapter.newInstance();
                break;
            case VASTBASE:
                dbSourceJDBCAdapter = VastbaseSourceJDBCAdapter.newInstance();
                break;
            case GBASE:
                dbSourceJDBCAdapter = GBaseSourceJDBCAdapter.newInstance();
                break;
            case YASHANDB:
                dbSourceJDBCAdapter = YashanDBSourceJDBCAdapter.newInstance();
                break;
            case FLYDB:
                dbSourceJDBCAdapter = FlyDBSourceJDBCAdapter.newInstance();
                break;
            case OCEANBASE_ORACLE:
                dbSourceJDBCAdapter = OceanBaseForOracleSourceJDBCAdapter.newInstance();
                break;
            case CLICKHOUSE:
                dbSourceJDBCAdapter = ClickHouseJDBCAdapter.newInstance();
                break;
            // Types without a case leave the adapter null, which the check below turns into
            // UnSupportDataSourceException naming the type.
            default:
                break;
        }
        if (null == dbSourceJDBCAdapter) {
            throw new UnSupportDataSourceException("unsupport DBType:" + dbType);
        }
        return dbSourceJDBCAdapter;
    }

    public static DBSource createDBSourceBySource(AbstractSource source) {
        // A DBSource passes through unchanged. Any other source kind needs a registered
        // IBizSourceConversionStrategy to build one; without that strategy the result is null.
        if (source instanceof DBSource) {
            return (DBSource) source;
        } else {
            IBizSourceConversionStrategy sourceConversionStrategy  =
                    CustomStrategyRegistrar.getStrategy(IBizSourceConversionStrategy.class);
            if (sourceConversionStrategy != null) {
                return sourceConversionStrategy.createDBSourceByBizSource(source);
            }
            return null;
        }
    }

    public static IConnectionFactory createConnFactoryBySource(AbstractSource source) {
        // Returns null when no conversion strategy is registered, so callers must check the result
        // before passing it to setConnectionFactory.
        IBizSourceConversionStrategy sourceConversionStrategy
                = CustomStrategyRegistrar.getStrategy(IBizSourceConversionStrategy.class);
        if (sourceConversionStrategy != null) {
            return sourceConversionStrategy.createConnFactoryByBizSource(source);
        }
        return null;
    }

    /**
     * leaf节点标志在不同数据源不一样，所有跟节点所包含的table都使用本接口查询填充
     *
     * @param root 目录节点
     * @param dataBase 数据源信息
     * @param tableQuerySql 查询table 所有关联了table叶子节点用的SQL
     * @param params sql中参数
     * @throws AbstractDBSourceException sql查询异常
     */
    protected final void queryTableLeafNodes(FolderNode root, DBSource dataBase,
            String tableQuerySql, Object[] params) throws AbstractDBSourceException {
        // Fixes the leaf node type to "table". Subclasses pass their own metadata SQL, whose rows
        // LeafNodeHandler turns into nodes appended under root.
        queryLeafNodes(root, dataBase, tableQuerySql, params, "table");
    }

    /**
     * 设置连接工厂
     *
     * @param connectionFactory 连接工厂
     */
    public final void setConnectionFactory(IConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public final IConnectionFactory getConnectionFactory() {
        return this.connectionFactory;
    }

    /**
     * 所有跟节点所包含的模型集合通常包括table，存储过程，视图等
     * 
     * @param root 目录节点
     * @param dataBase 数据源信息
     * @param tableQuerySql 查询模型列表
     * @param params sql中参数
     */
    protected void queryLeafNodes(FolderNode root, DBSource dataBase, String tableQuerySql,
            Object[] params, String leafNodeType) throws AbstractDBSourceException {
        try {
            tableQuerySql = checkAndAddKSqlAppID(tableQuerySql);
            tableQuerySql = checkAndAddKSqlDialect(tableQuerySql);
            // The runner gets a lazy provider, so the connection is opened through getConnection
            // only when the query runs.
            DBQueryRunner queryRunner = new DBQueryRunner(getConnectionProvider(dataBase));
            List<LeafNode> nodeList =
                    queryRunner.query(tableQuerySql, new LeafNodeHandler(leafNodeType), params);
            // Nodes are appended in the order the query returns them; an empty result leaves root
            // untouched.
            for (LeafNode leafNode : nodeList) {
                root.addChild(leafNode);
            }
        } catch (SQLException e) {
            // SQL failures are converted into the source exception hierarchy, so callers of this
            // path never see a raw SQLException.
            throw AbstractDBSourceException.parseSQLException(e);
        }
    }

    /**
     * 获取数据库连接url
     *
     * @param dataBase 数据库连接信息
     * @return 返回url
     * @throws AbstractDBConnectException 连接异常
     */
    protected abstract String getJDBCUrl(DBSource dataBase) throws AbstractDBConnectException;

    /**
     * 获取数据驱动类
     *
     * @return 返回驱动类名
     */
    protected abstract String getDriverClassName();

    /**
     * 检查jdbc参数
     *
     * @param dataBase 数据库连接信息
     * @return 返回JDBC model
     * @throws AbstractDBConnectException 连接异常
     */
    protected JDBCModel checkerDataBaseParams(DBSource dataBase) throws AbstractDBConnectException {
        // The blacklist check runs before the URL is built, so a blocked host is refused without
        // calling the subclass's getJDBCUrl or touching the driver.
        if (IpBlackList.getInstance().isInDbBlackList(dataBase.getDbAddress())) {
            throw new DBForbiddenException("db connection is forbidden");
        }
        String connectUrl = getJDBCUrl(dataBase);

        // 检测jdbc参数是否恶意拼接，如socketfactory
        if (isMaliciousJdbcUrl(connectUrl)) {
            throw new DBMaliciousParamException("jdbc url contains malicious parameter");
        }

        String driverClassName = getDriverClassName();
        // The stored password is Base64 text. It is decoded to bytes and then to a String with the
        // platform default charset, so non-ASCII passwords decode correctly only if that charset
        // matches the one used when they were encoded.
        String enCodePsw = dataBase.getPassword();
        // 密码以base64编码存储
        String password = new String(Base64.decodeBase64(enCodePsw));
        // This model carries the decoded password and is what getConnectionImpl hands to
        // checkDriver and then to the pool lookup.
        return new JDBCModel(driverClassName, connectUrl, dataBase.getUserName(),
                password);
    }

    /**
     * Lowercases the whole URL first so the check ignores case; for example "...?SocketFactory=x"
     * becomes "...?socketfactory=x" and is rejected. Both keys are tested because
     * "socketfactoryarg=" does not contain "socketfactory=" as a substring.
     */
    private boolean isMaliciousJdbcUrl(String connectUrl) {
        String lowerUrl = connectUrl.toLowerCase();
        return lowerUrl.contains("socketfactory=") || lowerUrl.contains("socketfactoryarg=");
    }

    /**
     * Translates the pool's driver exceptions into the public driver exception types. It keeps the
     * driver name and prefers the wrapped cause when there is one, so the reported error is the
     * underlying failure rather than the wrapper.
     */
    protected void checkDriver(JDBCModel jdbcModel) throws DBDriverException,
            DBDriverUnsupportedJDKVersionException {
        try {

            JDBCConnectionPool.checkDriver(jdbcModel);
        } catch (DBDriverLoadException e) {
            if (e.getCause() != null) {
                throw new DBDriverException(e.getCause(), e.getDriverName());
            } else {
                throw new DBDriverException(e, e.getDriverName());
            }
        } catch (DBDriverJDKVersionException e) {
            if (e.getCause() != null) {
                throw new DBDriverUnsupportedJDKVersionException(e.getCause(), e.getDriverName());
            } else {
                throw new DBDriverUnsupportedJDKVersionException(e, e.getDriverName());
            }
        }
    }

    /**
     * 获取数据库连接
     *
     * @param dataBase 数据库连接信息
     * @return 返回数据库连接
     * @throws AbstractDBConnectException 与指定的数据库连接失败。
     */
    public Connection getConnectionImpl(DBSource dataBase) throws AbstractDBConnectException {
        // Order matters: the parameter checks (blacklist, URL, password) must pass and the driver
        // must load before the pool is asked for a connection.
        JDBCModel jdbcModel = checkerDataBaseParams(dataBase);
        checkDriver(jdbcModel);

        Connection connection;
        try {
            JDBCPooledConnection newConnection =
                    JDBCConnectionPool.getConnectionFromPool(jdbcModel);
            // Called before the connection is handed out, so an error recorded on the pooled
            // connection surfaces here. Like any other failure in this block, it becomes
            // DBConnectionOpenException.
            newConnection.throwSQLExceptionIfExist();
            connection = newConnection;
        } catch (Exception e) {
            throw new DBConnectionOpenException(e);
        }
        try {
            setConnectionAttribute(dataBase, connection);
            return connection;
        } catch (SQLException e) {
            // If applying the attributes fails, the connection is closed before rethrowing, so a
            // half-configured connection is never returned or left open.
            CloseUtil.close(connection);
            throw new DBConnectionOpenException(e);
        }
    }

    /**
     * Default attributes for pooled connections only; connections from an injected factory skip
     * this method. Auto-commit is turned off, which is why executeUpdate commits or rolls back
     * explicitly. Subclasses override this for drivers that need other settings.
     */
    protected void setConnectionAttribute(DBSource dataBase, Connection connection)
            throws SQLException {
        // 设为只读连接
        connection.setReadOnly(true);
        connection.setAutoCommit(false);
    }

    /**
     * 连接支持KSQL时添加方言前缀
     *
     * @param oldSql 原始sql
     * @return 返回sql
     */
    protected final String checkAndAddKSqlDialect(String oldSql) {
        // Depends only on the injected factory's KSQL support, not on the database type; the
        // one-argument isConnSupportKsql is the broader test.
        if (isConnSupportKsql()) {
            return KSQL_DIALECT + oldSql;
        }
        return oldSql;
    }

    /**
     * 添加appID
     *
     * @param oldSql 原始sql
     * @return 返回sql
     */
    protected final String checkAndAddKSqlAppID(String oldSql) {
        // Adds the app marker under the same condition as the dialect prefix. Callers that use
        // both add this one first, so the dialect comment ends up leading.
        if (isConnSupportKsql()) {
            return KSQL_ABI + oldSql;
        }
        return oldSql;
    }

    /**
     * 查询存储过程的参数
     * 
     * @param sql 查询参数sql语句
     * @param dbSource 数据库连接信息
     * @param params sql中参数
     * @return 返回存储过程参数列表
     * @throws AbstractDBSourceException sql异常
     */
    protected final List<StoredProcedureParameter> queryStoredProcedureParams(String sql,
            DBSource dbSource, Object[] params) throws AbstractDBSourceException {
        // Only the dialect prefix is added here, not the app ID. Each parameter row is mapped by
        // StoredProcedureParamsHandler using the given source.
        sql = checkAndAddKSqlDialect(sql);
        DBQueryRunner queryRunner = new DBQueryRunner(
                getConnectionProvider(dbSource));
        try {
            return queryRunner.query(sql, new StoredProcedureParamsHandler(dbSource), params);
        } catch (SQLException e) {
            throw AbstractDBSourceException.parseSQLException(e);
        }
    }

    /**
     * 获取connection提供类
     * 
     * @param dbSource 数据源信息
     * @return 返回数据库connection
     */
    protected final IConnectionProvider getConnectionProvider(DBSource dbSource) {
        // The provider is lazy: no connection exists until the runner calls prepareConn. The
        // connection then comes from getConnection, so the checker strategy and the injected
        // factory apply here as they do everywhere else.
        return new IConnectionProvider() {
            @Override
            public Connection prepareConn() throws AbstractDBConnectException {
                return AbstractDBSourceJDBCAdapter.this.getConnection(dbSource);
            }
        };
    }

    /**
     * 查询数据库
     * 
     * @param dataBase 数据库连接信息
     * @param sql 数据库查询语句
     * @param params 参数列表
     * @param ignoreDbs 需要忽略的db
     * @return 返回查询结果列表
     * @throws AbstractDBSourceException 数据库异常
     */
    protected final List<String> queryDBNames(DBSource dataBase, String sql,
            Object[] params, Set<String> ignoreDbs) throws AbstractDBSourceException {
        // Runs the SQL as given, with no KSQL prefixes, and keeps the first column of each row.
        try {
            DBQueryRunner queryRunner = new DBQueryRunner(
                    getConnectionProvider(dataBase));
            List<String> queryResultList = queryRunner.query(sql, new ColumnListHandler(1), params);
            // removeAll drops every occurrence of each ignored name, so duplicates in the result
            // are removed too; a null set keeps all names.
            if (null != ignoreDbs) {
                queryResultList.removeAll(ignoreDbs);
            }
            return queryResultList;
        } catch (SQLException e) {
            throw AbstractDBSourceException.parseSQLException(e);
        }
    }

    /**
     * 获取数据库连接
     * 
     * @param dataBase 数据源信息
     * @return 返回数据库连接
     * @throws AbstractDBConnectException 数据库连接异常
     */
    public final Connection getConnection(DBSource dataBase)
            throws AbstractDBConnectException {
        // A registered checker strategy runs before every connection attempt and can stop it by
        // throwing.
        IDBConnectionCheckerStrategy connectionCheckerStrategy =
                CustomStrategyRegistrar.getStrategy(IDBConnectionCheckerStrategy.class);
        if (connectionCheckerStrategy != null) {
            connectionCheckerStrategy.check();
        }
        // With a factory set, the pooled path is skipped entirely, and with it the blacklist, URL
        // and driver checks and the read-only setting in getConnectionImpl.
        if (null != this.connectionFactory) {
            return this.connectionFactory.createConnect();
        } else {
            return getConnectionImpl(dataBase);
        }
    }

    /**
     * 检查数据库连接信息是否正确
     * 
     * @param userContext 用户上下文信息
     * @param source 数据源信息
     * @return 检查结果
     * @throws AbstractDBConnectException 数据库连接异常
     */
    
    public boolean checkConnection(UserContext userContext, AbstractSource source)
            throws AbstractDBConnectException {
        // The cast fails for non-DB sources. Success means getConnection returned without
        // throwing; a failed connection surfaces as the thrown exception, never as false. The
        // connection is closed in either case.
        DBSource dataBase = (DBSource) source;
        Connection conn = null;
        try {
            conn = getConnection(dataBase);
            return true;
        } finally {
            CloseUtil.close(conn);
        }
    }

    /**
     * 检查是否有权限访问实体宏的值
     * 
     * @param userContext 用户上下文信息
     * @param macroIds 待检测的宏names
     * @throws SQLException 数据库异常
     * @throws ModelParseException 宏模型解析异常
     * @throws IOException IO异常
     * @throws XmlParsingException xml解析异常
     * @throws AbstractMacroException 宏异常
     * @throws AbstractIntegratedException 数据异常
     * @throws MacroException 宏异常
     */
    
    public void checkEntityMacroValPermission(UserContext userContext, List<String> macroIds)
            throws SQLException, ModelParseException, IOException, XmlParsingException,
            AbstractMacroException, AbstractIntegratedException, MacroException {
        // Delegates to the executor registered with RuntimeMacroRegister; nothing here depends on
        // the adapter's database type.
        IMacroExecutor macroExecutor = RuntimeMacroRegister.getMacroExecutor();
        macroExecutor.checkMacroValsPermission(userContext, macroIds);
    }

    /**
     * 获取数据可用的schema
     * 
     * @param userContext 用户上下文信息
     * @param source 数据源信息
     * @return 返回可用的schema
     * @throws AbstractSourceException 数据源异常
     * @throws AbstractIntegratedException 数据集成异常
     */
    
    public Map<String, String> getUsableSchemas(UserContext userContext, DBSource source)
            throws AbstractSourceException, AbstractIntegratedException {
        // The base default returns null rather than an empty map, so callers must treat null as no
        // schemas listed.
        return null;
    }

    /**
     * 获取数据库可用的数据实体
     * 
     * @param userContext 用户上下文信息
     * @param source 数据源信息
     * @return 返回数据节点
     * @throws AbstractSourceException 数据源异常
     * @throws AbstractIntegratedException 异常
     */
    
    public abstract AbstractNode getUsableEntities(UserContext userContext,
            AbstractSource source) throws AbstractSourceException, AbstractIntegratedException;

    /**
     * 设置数据库查询超时
     * 
     * @param userContext 用户上下文信息
     * @param ps 预编译
     * @throws SQLException 数据库异常
     */
    public void setQueryTimeout(UserContext userContext, PreparedStatement ps)
            throws SQLException {
        // The property holds a comma-separated list of tenant IDs exempt from the timeout, and
        // each entry is compared exactly without trimming. With "t1,t2", tenant t2 gets no
        // timeout. With "t1, t2", the entry " t2" does not match, so the timeout is applied.
        String tenantIdStr = SystemPropertyUtil.getString("abi.db.query.timeout.exclution");
        if (null != tenantIdStr && !tenantIdStr.isEmpty()) {
            boolean exist = false;
            String[] tenantIds = tenantIdStr.split(",");
            for (String tenantId : tenantIds) {
                if (tenantId.equals(userContext.getTenantId())) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                ps.setQueryTimeout(SystemPropertyUtil.getInt(SystemProperties.DB_QUERY_TIMEOUT));
            }
        } else {
            // No exclusion list is configured, so every statement gets the configured timeout.
            ps.setQueryTimeout(SystemPropertyUtil.getInt(SystemProperties.DB_QUERY_TIMEOUT));
        }

    }

    /**
     * 获取数据转换器
     *
     * @return 返回适配器
     */
    protected IResultSetDataConvertor getDataConvertor() {
        // Creates a new converter on each call; subclasses return database-specific converters.
        return new DefaultResultSetDataConvertor();
    }

    /**
     * 获取模式匹配
     * 
     * @param dataBase 数据库连接信息
     * @return 返回模式匹配
     */
    public String getSchemaPattern(DBSource dataBase) {
        // "%" is the SQL LIKE wildcard and matches any schema name; subclasses narrow it per
        // database.
        return "%";
    }

    /**
     * 构造表关联名称
     * 
     * @param dbSource 数据源
     * @param tableAssociateName 表名
     * @return 返回表关联名称
     */
    public String wrapTableAssociateName(DBSource dbSource, String tableAssociateName) {
        // Identity by default; getTable places the result between the left and right delimiters.
        return tableAssociateName;
    }

    /**
     * 获取左分隔符
     * 
     * @return 返回左分隔符
     */
    public String getLeftDelimiter() {
        // With empty delimiters, names are used unquoted in getTable and getSPCmdFormate unless a
        // subclass overrides both.
        return "";
    }

    /**
     * 获取右分隔符
     * 
     * @return 返回右分隔符
     */
    public String getRightDelimiter() {
        return "";
    }

    /**
     * 后置拼接条件信息
     * 
     * @param sql 原始sql
     * @return 返回sql
     */
    public String appendWhereClause(String sql) {
        return sql;
    }

    /**
     * 是否支持hint提示
     * 
     * @return 返回是否支持hint
     */
    protected boolean supportHint() {
        return false;
    }

    /**
     * 代理预编译sql查询
     * 
     * @param sql sql语句
     * @param preparedStatement 预编译
     * @return 返回预编译
     */
    public PreparedStatement wrapPrepareStatement(String sql,
            PreparedStatement preparedStatement) {
        IQProfilerSupporter supporter = QProfilerSupporter.getProfilerSupporter();
        if (null != supporter) {
            return supporter.makeProxy(sql, preparedStatement);
        }
        return preparedStatement;
    }

    /**
     * 获取数据库版本查询sql
     * 
     * @return 返回sql语句
     */
    protected String getSelectVersionSql() {
        // Null by default, which makes getDbVersion return an empty string without querying.
        return null;
    }

    /**
     * 获取数据库版本
     * 
     * @param dbSource 数据库连接信息
     * @return 返回数据库版本
     */
    public String getDbVersion(DBSource dbSource) {
        // A blank SQL skips the query and returns "". On any failure, the exception's message is
        // returned in place of a version, or "" when the message is null, so a returned string
        // does not by itself show that the query succeeded.
        String sql = getSelectVersionSql();
        if (StringUtils.isNotBlank(sql)) {
            try {
                DBQueryRunner queryRunner = new DBQueryRunner(
                        getConnectionProvider(dbSource));
                return queryRunner.query(sql, new VersionResultSetHandler());
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                return null != errorMessage ? errorMessage : "";
            }
        }
        return "";
    }

    /**
     * 获取存储过程调用的控制符格式
     * 
     * @param dbSource 数据库连接信息
     * @return 调用控制符
     */
    public String getSPCmdFormate(DBSource dbSource) {
        // The first %s takes the procedure name between the delimiters and the second takes the
        // placeholder list. With empty delimiters, procedure p and list "?,?" give "{call p( ?,?
        // )}".
        return "{call " + getLeftDelimiter() + "%s" + getRightDelimiter() + "( %s )}";
    }

    /**
     * 获取存储过程执行sql
     * 
     * @param dbSource 数据库连接信息
     * @param storedProce 存储过程信息
     * @return 返回存储过程执行sql
     * @throws DBSPNotSupportException 异常
     */
    public final String getStoredProcedureExecSql(DBSource dbSource,
            StoredProcedure storedProce) throws DBSPNotSupportException {
        // Rejects database types that DBSource says cannot run stored procedures, before any SQL
        // is built.
        if (!DBSource.supportStoredProcedure(dbSource.getDbType())) {
            throw new DBSPNotSupportException();
        }
        List<StoredProcedureParameter> parameters = storedProce.getParameters();
        StringBuilder sb = new StringBuilder();
        // Builds one placeholder per parameter, with commas only between them. Three parameters
        // give "?,?,?"; zero give an empty string and so a call with nothing between the
        // parentheses.
        for (int i = 0; i < parameters.size(); i++) {
            if (i == (parameters.size() - 1)) {
                sb.append('?');
            } else {
                sb.append('?').append(',');
            }
        }
        String cmdFormate = getSPCmdFormate(dbSource);
        // The procedure's associate name, not its display name, goes into the call.
        return String.format(cmdFormate, storedProce.getAssociateName(), sb.toString());
    }

    /**
     * 验证sql可执行
     * 
     * @param userContext 用户上下文
     * @param dataBase 数据库连接信息
     * @param sqlType sql类型信息
     * @param sqlContent jsql语句
     * @throws AbstractDBSourceException 数据异常
     */
    
    public void checkSQLExecutable(UserContext userContext, DBSource dataBase,
            DBSource.UserSQL.SQLType sqlType, String sqlContent)
            throws AbstractDBSourceException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "";
        try {
            // The connection is opened before the SQL is transformed or validated, so a rejected
            // statement still takes a connection, which is released in finally.
            conn = getConnection(dataBase);
            // System variables are substituted first, then the SQL is translated to the dialect
            // for the database type, and only then is it wrapped.
            sql = SQLHelper.systemVarUserSqlTransformToSql(userContext, sqlContent);
            sql = SQLHelper.ksqlToDialect(dataBase.getDbType(), sqlType, sql);
            // Wrapping the SQL in a derived table with where 1=0 makes the database parse and run
            // the statement while returning no rows. For example, "select a from b" becomes
            // "select * from ( select a from b ) t where 1=0".
            String exeSql = String.format("select * from ( %s ) t where 1=0", sql);
            exeSql = checkAndAddKSqlDialect(exeSql);
            SqlValidatorUtil.doValidate(exeSql, dataBase.getDbType());
            // The system-table check runs only when a connection factory is injected, and it
            // inspects the unwrapped SQL rather than the wrapped one.
            if (this.connectionFactory != null) {
                SqlValidatorUtil.checkSystemTable(sql, dataBase.getDbType());
            }
            ps = conn.prepareStatement(exeSql);
            // 设置查询超时时间
            setQueryTimeout(userContext, ps);
            PreparedStatement wrapped = wrapPrepareStatement(sql, ps);
            // The result set is never read; reaching this point without an exception is the
            // success signal.
            rs = wrapped.executeQuery();
        } catch (SQLException e) {
            // SQL errors carry the translated SQL into the exception. Every other exception,
            // including source exceptions thrown by validation, is wrapped without it.
            throw new DBExcuseException(e, sql);
        } catch (Exception e) {
            throw new DBExcuseException(e);
        } finally {
            CloseUtil.close(conn, ps, rs);
        }
    }

    /**
     * 验证存储过程名字不重复
     *
     * @param root 存储过程根节点
     * @throws DBSPNameRepeatException 数据库异常
     */
    protected static void checkStoredProcedureNameNotRepeat(FolderNode root)
            throws DBSPNameRepeatException {
        // Roots that are null or have at most one child pass without any check. Names compare
        // exactly and case-sensitively: children named a, b, a throw on the third.
        if (root != null && root.getChildCount() > 1) {
            List<AbstractNode> nodeList = root.getChildren();
            Set<String> set = new HashSet<String>(nodeList.size());
            for (AbstractNode abstractNode : nodeList) {
                if (set.contains(abstractNode.getName())) {
                    throw new DBSPNameRepeatException();
                }
                set.add(abstractNode.getName());
            }
        }
    }

    public abstract List<String> getDatabaseNameList(AbstractSource source)
            throws AbstractDBSourceException;

    /**
     * 构建数据库TableCreator
     * 
     * @param dbSource 数据源
     * @param associateName 表或脚本名称
     * @param tableFieldHelper 字段helper
     * @return TableCreator，根据实际类型进行返回
     */
    
    public AbstractDBTableCreator createDBTableCreator(DBSource dbSource, String associateName,
            TableFieldHelper tableFieldHelper) {
        // User SQL is checked first, then stored procedures, so a name registered as both is
        // treated as user SQL. Anything else is read as a plain table.
        AbstractDBTableCreator tableCreator = null;
        if (dbSource.isUserSql(associateName)) {
            tableCreator = new UserSqlDBTableCreator(dbSource, associateName);
        } else if (dbSource.isStoredProcedure(associateName)) {
            tableCreator = new StoredProcedureDBTableCreator(dbSource, associateName);
        } else {
            tableCreator = new GeneralDBTableCreator(dbSource, associateName);
        }
        tableCreator.setFieldHelper(tableFieldHelper);
        return tableCreator;
    }

    /**
     * 构建数据库TableCreator
     * 
     * @param dbSource 数据源
     * @param associateName 表或脚本名称
     * @return TableCreator，根据实际类型进行返回
     */    
    public AbstractDBTableCreator createDBTableCreator(DBSource dbSource, String associateName) {
        // Uses the field helper for AppType.ABI when the caller supplies none.
        return createDBTableCreator(dbSource, associateName, TableFieldHelper.getInstance(AppType.ABI));
    }

    /**
     * Non-static inner classes, so each creator uses the adapter instance that built it for
     * connections, SQL prefixes and delimiters.
     */
    private class StoredProcedureDBTableCreator extends AbstractDBTableCreator {

        public StoredProcedureDBTableCreator(DBSource dbSource, String associateName) {
            this.dbSource = dbSource;
            this.associateName = associateName;
        }

        @Override
        public <T extends AbstractField> Table<T> getTablePeer(UserContext userContext)
                throws AbstractDBSourceException {
            // The procedure definition is looked up by associate name, while the resulting table
            // is named after the procedure's display name.
            StoredProcedure storedProcedure = dbSource.getStoredProcedure(associateName);
            Connection conn = null;
            CallableStatement ps = null;
            ResultSet rs = null;
            try {

                conn = AbstractDBSourceJDBCAdapter.this.getConnection(dbSource);
                String sql = AbstractDBSourceJDBCAdapter.this.getStoredProcedureExecSql(dbSource, storedProcedure);
                // SQLHelper prepares the call and executes it to obtain a result set. Only the
                // result set's metadata is read to build the fields, with the database type passed
                // along.
                ps = SQLHelper.prepareCall(conn, sql);
                rs = SQLHelper.getExecResultSet(userContext, conn, dbSource, ps, storedProcedure);
                ResultSetMetaData metaData = rs.getMetaData();
                Table<T> table = new Table<T>();
                table.setName(storedProcedure.getName());
                table.setSource(dbSource.getName());
                this.fieldHelper.initialTableFields(metaData, table, dbSource.getDbType());
                return table;
            } catch (DBSPNotFoundResultSetException e) {
                throw e;
            } catch (SQLException e) {
                throw new DBSPExecuteException(e);
            } catch (DBSPNotSupportException e) {
                throw e;
            } catch (Exception e) {
                throw new DBExcuseException(e);
            } finally {
                CloseUtil.close(conn, ps, rs);
            }
        }
    }

    private class UserSqlDBTableCreator extends AbstractDBTableCreator {

        public UserSqlDBTableCreator(DBSource dbSource, String associateName) {
            this.dbSource = dbSource;
            this.associateName = associateName;
        }

        @Override
        public <T extends AbstractField> Table<T> getTablePeer(UserContext userContext)
                throws AbstractDBSourceException, AbstractMacroException {
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            String sql = "";
            boolean isKSQL = false;
            try {
                conn = AbstractDBSourceJDBCAdapter.this.getConnection(dbSource);
                DBSource.UserSQL userSQL = this.dbSource.getUserSql(this.associateName);
                // The KSQL flag is set before any processing so the SQLException handler can
                // report KSQL failures that happen later. An unknown sqlType string makes valueOf
                // throw IllegalArgumentException, which ends up as DBExcuseException.
                isKSQL = DBSource.UserSQL.SQLType.KSQL == DBSource.UserSQL.SQLType.valueOf(userSQL.getSqlType());
                // processUserSQL yields the runtime SQL text plus a list of bind values that match
                // its placeholders in order.
                SQLHelper.RuntimeUserSQL runtimeUserSQL = SQLHelper.processUserSQL(userSQL,
                        this.dbSource.getDbType(), userContext);
                sql = runtimeUserSQL.getSQL();
                List<Object> userSQLParams = runtimeUserSQL.getParam();
                String exeSql = String.format("select * from ( %s ) t where 1=0", sql);
                // Uses the same prefix order as queryLeafNodes: the app ID first, then the
                // dialect, so the dialect comment leads.
                exeSql = AbstractDBSourceJDBCAdapter.this.checkAndAddKSqlAppID(exeSql);
                exeSql = AbstractDBSourceJDBCAdapter.this.checkAndAddKSqlDialect(exeSql);
                SqlValidatorUtil.doValidate(exeSql, dbSource.getDbType());
                // As in checkSQLExecutable, the system-table check needs an injected connection
                // factory and looks at the unwrapped SQL.
                if (AbstractDBSourceJDBCAdapter.this.connectionFactory != null) {
                    SqlValidatorUtil.checkSystemTable(sql, dbSource.getDbType());
                }
                ps = conn.prepareStatement(exeSql);
                // 设置用户sql的参数
                int size = userSQLParams.size();
                // JDBC parameter indexes are 1-based, so list entry 0 binds to placeholder 1.
                for (int idx = 0; idx < size; idx++) {
                    Object param = userSQLParams.get(idx);
                    SQLHelper.setParams(ps, idx + 1, param);
                }
                // 设置查询超时时间
                AbstractDBSourceJDBCAdapter.this.setQueryTimeout(userContext, ps);
                PreparedStatement wrapped = AbstractDBSourceJDBCAdapter.this.wrapPrepareStatement(sql, ps);
                rs = wrapped.executeQuery();
                ResultSetMetaData metaData = rs.getMetaData();
                Table<T> table = new Table<T>();
                table.setName(userSQL.getName());
                table.setSource(dbSource.getName());
                this.fieldHelper.initialTableFields(metaData, table, dbSource.getDbType());
                return table;
            } catch (RuntimeException e) {
                // A runtime exception that wraps an SQLException is classified by vendor error
                // code: 1089 and 1067 map to the schema permission exception, and 20002 maps to
                // the undeployed exception. Other codes and non-SQL causes become
                // DBExcuseException.
                Throwable throwable = e.getCause();
                if (throwable instanceof SQLException) {
                    int errorCode = ((SQLException) throwable).getErrorCode();
                    // 交换查询无权限错误
                    if (errorCode == 1089 || errorCode == 1067) {
                        throw new SuperQueryNoSchemaPermException(e.getMessage());
                    } else if (errorCode == 20002) {
                        throw new SuperQueryUnDeployException(e.getMessage());
                    }
                }
                throw new DBExcuseException(e);
            } catch (SQLException e) {
                // For KSQL statements, every SQL error is reported as a KSQL execution error with
                // the SQL, ahead of the code check. Otherwise codes 1071 and 1068 become the
                // missing-table exception, and the rest keep the SQL text.
                if (isKSQL) {
                    throw new DBKSQLExcuseException(e, sql);
                }
                if (e.getErrorCode() == 1071 || e.getErrorCode() == 1068) {
                    throw new SuperQueryMissTableException(e.getMessage());
                }
                throw new DBSQLExcuseException(e, sql);
            } catch (AbstractMacroException e) {
                // Macro and KSQL-not-supported exceptions pass through unchanged. They must be
                // caught before the generic Exception handler, which would wrap them.
                throw e;
            } catch (DBKSQLNotSupportException e) {
                throw e;
            } catch (Exception e) {
                throw new DBExcuseException(e);
            } finally {
                CloseUtil.close(conn, ps, rs);
            }
        }
    }

    private class GeneralDBTableCreator extends AbstractDBTableCreator {

        public GeneralDBTableCreator(DBSource dbSource, String associateName) {
            this.dbSource = dbSource;
            this.associateName = associateName;
        }

        @Override
        public <T extends AbstractField> Table<T> getTablePeer(UserContext userContext)
                throws AbstractDBSourceException {
            Connection conn = null;
            try {
                // Only the connection is closed here; getTable closes its own statement and result
                // set but leaves the connection to its caller.
                conn = AbstractDBSourceJDBCAdapter.this.getConnection(dbSource);
                Table<T> table = AbstractDBSourceJDBCAdapter.this.getTable(conn, dbSource, associateName, this.fieldHelper);
                return table;
            } catch (RuntimeException e) {
                // Same error-code mapping as the user-SQL creator, except that direct SQL errors
                // other than 1071 and 1068 become DBExcuseException without the SQL text.
                Throwable throwable = e.getCause();
                if (throwable instanceof SQLException) {
                    int errorCode = ((SQLException) throwable).getErrorCode();
                    // 交换查询无权限错误
                    if (errorCode == 1089 || errorCode == 1067) {
                        throw new SuperQueryNoSchemaPermException(e.getMessage());
                    } else if (errorCode == 20002) {
                        throw new SuperQueryUnDeployException(e.getMessage());
                    }
                }
                throw new DBExcuseException(e);
            } catch (SQLException e) {
                if (e.getErrorCode() == 1071 || e.getErrorCode() == 1068) {
                    throw new SuperQueryMissTableException(e.getMessage());
                }
                throw new DBExcuseException(e);
            } catch (Exception e) {
                throw new DBExcuseException(e);
            } finally {
                CloseUtil.close(conn);
            }
        }
    }

    /**
     * 获取数据库表的meta信息
     *
     * @param conn 数据库连接信息
     * @param dbSource dbSource
     * @param tableAssociateName 表名
     * @return 返回表信息
     * @throws SQLException 数据库异常
     */
    protected Table getTable(Connection conn, DBSource dbSource, String tableAssociateName, TableFieldHelper tableFieldHelper)
            throws SQLException {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            String sql =
                    String.format(
                            "select * from %s where 1=0",
                            getLeftDelimiter() + wrapTableAssociateName(dbSource, tableAssociateName) + getRightDelimiter());
            sql = checkAndAddKSqlAppID(sql);
            sql = checkAndAddKSqlDialect(sql);

            SqlValidatorUtil.doValidate(sql, dbSource.getDbType());

            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            ResultSetMetaData resultSetMetaData = rs.getMetaData();
            Table table = new Table<>();
            table.setName(tableAssociateName);
            table.setSource(dbSource.getName());
            // The two-argument initialTableFields is used here, without the database type that the
            // other creators pass.
            tableFieldHelper.initialTableFields(resultSetMetaData, table);

            return table;

        } finally {
            // The connection stays open for the caller.
            CloseUtil.close(ps, rs);
        }
    }

    /**
     * 是否需要计算总行数
     *
     * @return true 表示计算行数，False 表示不计算行数
     */
    protected boolean needCalculateTotalCount() {
        // The base default asks for the total row count; subclasses may return false to skip it.
        return true;
    }

    /**
     * True only when a factory is injected and reports KSQL support; this is the test behind every
     * prefix added in this class.
     */
    public boolean isConnSupportKsql() {
        return null != connectionFactory && connectionFactory.supportKSql();
    }

    
    /**
     * Broader test that is also true for database types DBSource marks as KSQL-capable, even with
     * no factory; the prefix helpers here do not use it.
     */
    public boolean isConnSupportKsql(DBSource dbSource) {
        return isConnSupportKsql() || DBSource.supportKSQL(dbSource.getDbType());
    }


    /**
     * Callback run while the statement and result set are still open. Everything needed must be
     * read inside handle, because query closes the result set, statement and connection right
     * after it returns.
     */
    public static interface QueryResultHandler<T> {
        T handle(ResultSet rs) throws SQLException;
    }


    public <T> T query(UserContext userContext, DBSource dataBase, String sql,
            DBSource.UserSQL.SQLType sqlType, QueryResultHandler<T> resultHanlder)
            throws SQLException, AbstractDBSourceException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Transformation, the dialect prefix and validation all happen before the connection
            // is opened, so a statement rejected by the validator never takes a connection.
            sql = SQLHelper.systemVarUserSqlTransformToSql(userContext, sql);
            sql = SQLHelper.ksqlToDialect(dataBase.getDbType(), sqlType, sql);

            sql = checkAndAddKSqlDialect(sql);
            SqlValidatorUtil.doValidate(sql, dataBase.getDbType());
            if (this.connectionFactory != null) {
                SqlValidatorUtil.checkSystemTable(sql, dataBase.getDbType());
            }
            conn = getConnection(dataBase);
            ps = conn.prepareStatement(sql);
            setQueryTimeout(userContext, ps);
            // A fetch size of 100 is a hint to the driver to pull rows in batches of that size.
            ps.setFetchSize(100);
            PreparedStatement wrapped = wrapPrepareStatement(sql, ps);
            rs = wrapped.executeQuery();
            return resultHanlder.handle(rs);
        } catch (SQLException e) {
            throw e;
        } catch (AbstractDBSourceException e) {
            throw e;
        } finally {
            CloseUtil.close(conn, ps, rs);
        }
    }


    public ResultSet executeQuery(UserContext userContext, DBSource dataBase, String sql,
            List<Object> params)
            throws SQLException, AbstractDBSourceException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Unlike query, this method opens the connection before the SQL is prefixed and
            // validated.
            conn = getConnection(dataBase);
            sql = checkAndAddKSqlDialect(sql);
            SqlValidatorUtil.doValidate(sql, dataBase.getDbType());
            if (this.connectionFactory != null) {
                SqlValidatorUtil.checkSystemTable(sql, dataBase.getDbType());
            }
            ps = conn.prepareStatement(sql);
            setQueryTimeout(userContext, ps);
            ps.setFetchSize(100);
            // Null or empty params binds nothing; otherwise entry i binds to placeholder i+1.
            if (null != params && !params.isEmpty()) {
                int size = params.size();
                for (int idx = 0; idx < size; idx++) {
                    Object param = params.get(idx);
                    SQLHelper.setParams(ps, idx + 1, param);
                }
            }
            PreparedStatement wrapped = wrapPrepareStatement(sql, ps);
            rs = wrapped.executeQuery();
            // On success nothing is closed here: the connection, statement and result set are all
            // passed to the stub that is returned to the caller.
            return ResultSetStub.createStub(conn, ps, rs);
        } catch (RuntimeException e) {
            // Every failure path closes all three resources before rethrowing. A runtime exception
            // that wraps an SQLException is unwrapped so callers see the SQLException itself, and
            // other checked exceptions become an SQLException with the same message.
            CloseUtil.close(conn, ps, rs);
            if (e.getCause() instanceof SQLException) {
                throw (SQLException) e.getCause();
            } else {
                throw e;
            }
        } catch (SQLException e) {
            CloseUtil.close(conn, ps, rs);
            throw e;
        } catch (AbstractDBSourceException e) {
            CloseUtil.close(conn, ps, rs);
            throw e;
        } catch (Exception e) {
            CloseUtil.close(conn, ps, rs);
            throw new SQLException(e.getMessage(), e);
        }
    }

    public int executeUpdate(UserContext userContext, DBSource dataBase, String sql,
            List<Object> params)
            throws SQLException, AbstractDBSourceException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        int result = -1;
        try {
            conn = getConnection(dataBase);
            // The SQL gets only the dialect prefix before it is prepared, and it is bound with the
            // same 1-based indexing as executeQuery.
            sql = checkAndAddKSqlDialect(sql);
            ps = conn.prepareStatement(sql);
            setQueryTimeout(userContext, ps);
            if (null != params && !params.isEmpty()) {
                int size = params.size();
                for (int idx = 0; idx < size; idx++) {
                    Object param = params.get(idx);
                    SQLHelper.setParams(ps, idx + 1, param);
                }
            }
            PreparedStatement wrapped = wrapPrepareStatement(sql, ps);
            result = wrapped.executeUpdate();
            // The explicit commit is needed because connections from getConnectionImpl have
            // auto-commit turned off by setConnectionAttribute.
            conn.commit();
        } catch (SQLException e) {
            // SQL errors and unexpected exceptions roll back any open connection before
            // rethrowing; unexpected exceptions are also wrapped as SQLException.
            if (null != conn) {
                conn.rollback();
            }
            throw e;
        } catch (AbstractDBSourceException e) {
            throw e;
        } catch (Exception e) {
            if (null != conn) {
                conn.rollback();
            }
            throw new SQLException(e.getMessage(), e);
        } finally {
            CloseUtil.close(conn, ps, rs);
        }
        return result;
    }

    /**
     * 将ksql包装为分页sql并翻译为目标数据库方言
     *
     * @param ksql 原始ksql
     * @param startRow 起始行
     * @param offset 行数
     * @param ksqlDbType ksql数据库类型
     * @return 返回分页sql，不支持或翻译失败时返回null
     */
    public String getPageSql(String ksql, long startRow, int offset, Integer ksqlDbType) {
        // A null KSQL type means the KSQL translator has no dialect for this source, so no page
        // SQL is produced.
        if (null == ksqlDbType) {
            // 说明此数据源类型 ksql sdk并不支持
            return null;
        } else {
            try {
                // Wraps the query as derived table T under a top clause, with the row count first
                // and the start row second. For example, offset 20 and startRow 40 give " select
                // top 20, 40 T.* from (ksql) T", which TransUtil translates to the target dialect.
                // A translation error is logged with the original SQL and yields null.
                return TransUtil
                        .translate(
                                " select top " + offset + ", " + startRow
                                        + " T.* from (" + ksql + ") T",
                                ksqlDbType);
            } catch (SqlTranslateException e) {
                LogUtil.error("transUtil ksql error :" + ksql, e);
                return null;
            }
        }
    }
}
