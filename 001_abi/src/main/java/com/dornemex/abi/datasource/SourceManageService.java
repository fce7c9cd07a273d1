/*
 * Serves data-connection requests: each public method reads string parameters from a map,
 * delegates to SourceManageDomain or to a JDBC adapter, and returns the result serialized by
 * ResponseUtil, reporting failures inside the response instead of throwing them. setDBExecutor,
 * setTx and setUserContext need to run before the first request, because the domain object is
 * built once from those three references on first use. Connection checks and database listing
 * follow one path: decode the source from JSON, fill the stored password when it was not changed,
 * trim fields, convert to DBSource, add charset, timezone and timeout settings, then build an
 * adapter.
 */
package com.dornemex.abi.datasource;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.permission.CheckMethodMenuPermission;
import com.dornemex.abi.common.permission.MenuTypeEnum;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.IConnectionFactory;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.datasource.domain.SourceManageDomain;
import com.dornemex.abi.datasource.model.source.ABIDBSource;
import com.dornemex.abi.datasource.model.source.ABISourceFactory;
import com.dornemex.abi.datasource.model.source.AbstractABISource;
import com.dornemex.abi.datasource.model.vo.SourceManageQueryParam;
import com.dornemex.abi.datasource.model.vo.SourceManageVO;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.IntegratedHelper;

import java.util.List;
import java.util.Map;

/**
 * 数据源管理服务
 */
public class SourceManageService implements IDBAccessable, IUserContextable {

    private IDBExecutor dbExecutor;
    private ITransactionManagement tx;
    protected UserContext userContext;
    /**
     * Cached domain object, created lazily by getSourceManageDomain and reused for every later
     * request.
     */
    private SourceManageDomain sourceManageDomain;

    /**
     * One timeout of 5 seconds; buildTimeoutParams writes it as 5 or as 5000 depending on the unit
     * each driver expects.
     */
    private static final int JDBC_CONNECT_TIMEOUT_SECONDS = 5;

    @Override
    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    @Override
    public void setTx(ITransactionManagement txn) {
        this.tx = txn;
    }

    @Override
    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * The domain keeps the executor, context and transaction as they were at first use, so setters
     * called after that do not reach it.
     */
    private SourceManageDomain getSourceManageDomain() {
        if (this.sourceManageDomain == null) {
            this.sourceManageDomain = new SourceManageDomain(this.dbExecutor, this.userContext, this.tx);
        }
        return this.sourceManageDomain;
    }

    /**
     * Any exception, including one from the permission check, is reported as a successful response
     * carrying false. Unlike most methods here, this one has no CheckMethodMenuPermission
     * annotation.
     */
    public byte[] checkPermission(Map<String, String> params) {
        try {
            boolean result = IntegratedHelper.checkDataConnectionPermission(this.userContext);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            return ResponseUtil.output(new ResponseSuccessWrap(false));
        }
    }

    @CheckMethodMenuPermission(type = MenuTypeEnum.DATA_CONNECTION)
    public byte[] queryByPage(Map<String, String> params) {
        try {
            // A missing or empty sourceType, targetPage or pageSize leaves that field at the
            // parameter object's default. A non-numeric value throws NumberFormatException, which
            // is returned as an error response.
            SourceManageQueryParam param = new SourceManageQueryParam();
            param.setKeyword(params.get("keyword"));
            String sourceType = params.get("sourceType");
            if (sourceType != null && !sourceType.isEmpty()) {
                param.setSourceType(Integer.parseInt(sourceType));
            }
            String targetPage = params.get("targetPage");
            if (targetPage != null && !targetPage.isEmpty()) {
                param.setTargetPage(Integer.parseInt(targetPage));
            }
            String pageSize = params.get("pageSize");
            if (pageSize != null && !pageSize.isEmpty()) {
                param.setPageSize(Integer.parseInt(pageSize));
            }
            Map<String, Object> result = this.getSourceManageDomain().queryByPage(param);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CheckMethodMenuPermission(type = MenuTypeEnum.DATA_CONNECTION)
    public byte[] save(Map<String, String> params) {
        try {
            String jsonModelSetSourceVO = params.get("model");
            SourceManageVO vo = ABISourceFactory.decodeFromJson(jsonModelSetSourceVO, SourceManageVO.class);
            String savedVO = this.getSourceManageDomain().save(vo);
            return ResponseUtil.output(new ResponseSuccessWrap(savedVO));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CheckMethodMenuPermission(type = MenuTypeEnum.DATA_CONNECTION)
    public byte[] update(Map<String, String> params) {
        try {
            String jsonModelSetSourceVO = params.get("model");
            SourceManageVO vo = ABISourceFactory.decodeFromJson(jsonModelSetSourceVO, SourceManageVO.class);
            // parseBoolean yields true only for "true" in any letter case, so a missing flag
            // counts as an unchanged password.
            boolean isPwdUpdated = Boolean.parseBoolean(params.get("passwordUpdated"));
            String updatedVO = this.getSourceManageDomain().update(vo, isPwdUpdated);
            return ResponseUtil.output(new ResponseSuccessWrap(updatedVO));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CheckMethodMenuPermission(type = MenuTypeEnum.DATA_CONNECTION)
    public byte[] deleteById(Map<String, String> params) {
        try {
            this.getSourceManageDomain().deleteById(params.get("id"));
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * The request map is ignored, and this method carries no menu-permission annotation.
     */
    public byte[] queryAccessible(Map<String, String> params) {
        try {
            List<SourceManageVO> result = this.getSourceManageDomain().queryAccessible();
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CheckMethodMenuPermission(type = MenuTypeEnum.DATA_CONNECTION)
    public byte[] findById(Map<String, String> params) {
        try {
            SourceManageVO vo = this.getSourceManageDomain().findById(params.get("id"));
            return ResponseUtil.output(new ResponseSuccessWrap(vo));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CheckMethodMenuPermission(type = MenuTypeEnum.DATA_CONNECTION)
    public byte[] checkNameExists(Map<String, String> params) {
        try {
            String sourceName = params.get("sourceName");
            String excludeId = params.get("excludeId");
            // sourceName and excludeId are passed to the domain exactly as received, so either may
            // be null.
            Map<String, Object> result = this.getSourceManageDomain().checkNameExists(sourceName, excludeId);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 在 DBSource 上注入连接超时默认值（仅当用户未自行配置时）
     */
    private void injectConnectionTimeout(DBSource dbSource) {
        // Without a source or a database type there is nothing to tune, so the source is left
        // untouched.
        if (dbSource == null || dbSource.getDbType() == null) {
            return;
        }
        DBSource.DBSourceAdvanceSetting advanceSetting = dbSource.getAdvanceSetting();
        // Creates an advanced-settings object when none exists, so that defaults and timeout
        // parameters have somewhere to be written.
        if (advanceSetting == null) {
            advanceSetting = new DBSource.DBSourceAdvanceSetting();
            dbSource.setAdvanceSetting(advanceSetting);
        }
        DBSource.DBType dbType = dbSource.getDbType();
        // Charset and timezone defaults are applied before the early return below, so types that
        // get no timeout parameters still receive them.
        ensureAdvanceSettingDefaults(advanceSetting, dbType);
        String timeoutParams = buildTimeoutParams(dbType);
        if (timeoutParams == null || timeoutParams.isEmpty()) {
            return;
        }
        // Merges with any user-supplied settings. For example, "useSSL=false" on MySQL becomes
        // "useSSL=false&connectTimeout=5000&socketTimeout=5000". A parameter whose name followed
        // by "=" already appears is skipped, so the user's own value wins.
        String existing = advanceSetting.getOtherSetting();
        if (existing != null && !existing.trim().isEmpty()) {
            String separator = getParamSeparator(dbType);
            StringBuilder merged = new StringBuilder(existing);
            // The regex splits on either & or ;, so SQL Server's semicolon-joined pair is
            // separated correctly as well.
            for (String param : timeoutParams.split("&|;")) {
                String paramName = param.split("=")[0];
                if (!existing.contains(paramName + "=")) {
                    merged.append(separator).append(param);
                }
            }
            advanceSetting.setOtherSetting(merged.toString());
        } else {
            // A null, empty or whitespace-only setting is replaced outright by the generated
            // parameters.
            advanceSetting.setOtherSetting(timeoutParams);
        }
    }

    private void ensureAdvanceSettingDefaults(DBSource.DBSourceAdvanceSetting setting, DBSource.DBType dbType) {
        // The listed types keep whatever charset and timezone they already have. Every other type
        // gets "utf-8" and "Asia/Shanghai", but only where those values are null.
        switch (dbType) {
            case ORACLE:
            case DM:
            case HIVE:
            case DUCKDB:
            case SQLITE:
            case ACCESS:
                break;
            default:
                if (setting.getCharset() == null) {
                    setting.setCharset("utf-8");
                }
                if (setting.getTimezone() == null) {
                    setting.setTimezone("Asia/Shanghai");
                }
                break;
        }
    }

    /**
     * Builds the timeout parameters for each driver family. PostgreSQL-style drivers and DB2 get
     * seconds, giving connectTimeout=5. MySQL-style drivers, HANA, Oracle and DM get milliseconds,
     * giving connectTimeout=5000. SQL Server mixes the two as "loginTimeout=5;socketTimeout=5000".
     * A null return means no parameters are injected for that type, and unlisted types fall back
     * to the millisecond form.
     */
    private String buildTimeoutParams(DBSource.DBType dbType) {
        int timeoutMs = JDBC_CONNECT_TIMEOUT_SECONDS * 1000;
        int timeoutSec = JDBC_CONNECT_TIMEOUT_SECONDS;
        switch (dbType) {
            case POSTGRESQL:
            case GREENPLUM:
            case VASTBASE:
            case KINGBASE:
            case GBASE:
            case GAUSSDB:
            case FLYDB:
                return "connectTimeout=" + timeoutSec + "&socketTimeout=" + timeoutSec;
            case MYSQL:
            case TIDB:
            case DORIS:
            case STARROCKS:
            case TDSQL:
                return "connectTimeout=" + timeoutMs + "&socketTimeout=" + timeoutMs;
            case DB2:
                return "blockingReadConnectionTimeout=" + timeoutSec + "&loginTimeout=" + timeoutSec;
            case HANA:
                return "communicationTimeout=" + timeoutMs;
            case ORACLE:
            case OCEANBASE_ORACLE:
                return "oracle.net.CONNECT_TIMEOUT=" + timeoutMs + "&oracle.jdbc.ReadTimeout=" + timeoutMs;
            case DM:
                return "connectTimeout=" + timeoutMs + "&socketTimeout=" + timeoutMs;
            case SQLSERVER:
                return "loginTimeout=" + timeoutSec + ";socketTimeout=" + timeoutMs;
            case HIVE:
            case IMPALA:
            case SPARKSQL:
            case KYLIN:
            case APACHEDRILL:
            case OPENLOOKENG:
            case ODPS:
            case CLICKHOUSE:
                return null;
            case DUCKDB:
            case SQLITE:
            case ACCESS:
                return null;
            default:
                return "connectTimeout=" + timeoutMs + "&socketTimeout=" + timeoutMs;
        }
    }

    /**
     * Only SQL Server joins parameters with ";"; every other type uses "&".
     */
    private String getParamSeparator(DBSource.DBType dbType) {
        if (dbType == DBSource.DBType.SQLSERVER) {
            return ";";
        }
        return "&";
    }

    /**
     * 从请求参数中解析出含真实密码的 ABIDBSource，供连通性验证和数据库列表获取使用。
     * 仅当 passwordUpdated=false（编辑模式但未改密码）时，才从库中补填已有密码。
     */
    private ABIDBSource resolveABIDBSource(Map<String, String> params) throws Exception {
        String jsonSource = params.get("source");
        String dbConnectId = params.get("sourceId");
        boolean passwordUpdated = Boolean.parseBoolean(params.get("passwordUpdated"));

        // The cast assumes the JSON decodes to a database source; any other subtype throws
        // ClassCastException, which the calling endpoints return as an error response.
        ABIDBSource source = (ABIDBSource) ABISourceFactory.decodeFromJson(jsonSource, AbstractABISource.class);

        // 仅当密码未更改时（编辑模式未改动密码），从库中查询实际密码填充
        if (!passwordUpdated) {
            this.getSourceManageDomain().fillActualPasswordIfNeeded(source, dbConnectId);
        }

        // 去除字符串参数前后空格，避免用户输入的空格导致连接失败
        if (source.getDbAddress() != null) {
            source.setDbAddress(source.getDbAddress().trim());
        }
        if (source.getDbPort() != null) {
            source.setDbPort(source.getDbPort().trim());
        }
        if (source.getUserName() != null) {
            source.setUserName(source.getUserName().trim());
        }
        // This trimming runs after the fill above, so a password loaded from storage is trimmed as
        // well.
        if (source.getPassword() != null) {
            source.setPassword(source.getPassword().trim());
        }

        return source;
    }

    @CheckMethodMenuPermission(type = MenuTypeEnum.DATA_CONNECTION)
    public byte[] checkConnection(Map<String, String> params) {
        try {
            ABIDBSource abiDBSource = this.resolveABIDBSource(params);
            // Timeouts and defaults are injected into this converted DBSource only; the ABI source
            // object itself is not modified.
            DBSource dbSource = AbstractDBSourceJDBCAdapter.createDBSourceBySource(abiDBSource.toDBSource());
            this.injectConnectionTimeout(dbSource);
            AbstractDBSourceJDBCAdapter jdbcAdapter = this.buildJdbcAdapter(abiDBSource, dbSource);
            // A false result is still returned inside a success wrapper, while driver or network
            // errors come back as an error response.
            boolean result = jdbcAdapter.checkConnection(this.userContext, dbSource);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CheckMethodMenuPermission(type = MenuTypeEnum.DATA_CONNECTION)
    public byte[] getDatabaseNameList(Map<String, String> params) {
        try {
            ABIDBSource abiDBSource = this.resolveABIDBSource(params);
            DBSource dbSource = AbstractDBSourceJDBCAdapter.createDBSourceBySource(abiDBSource.toDBSource());
            this.injectConnectionTimeout(dbSource);
            AbstractDBSourceJDBCAdapter jdbcAdapter = this.buildJdbcAdapter(abiDBSource, dbSource);
            // Uses the same resolve, convert, inject and build steps as checkConnection, then asks
            // the adapter for the server's database names.
            List<String> result = jdbcAdapter.getDatabaseNameList(dbSource);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * The connection factory is created from a fresh toDBSource() of the ABI source. The adapter,
     * by contrast, is created from the passed dbSource, which carries the injected timeouts and
     * defaults.
     */
    private AbstractDBSourceJDBCAdapter buildJdbcAdapter(ABIDBSource abiDBSource, DBSource dbSource) throws Exception {
        IConnectionFactory connFactory = AbstractDBSourceJDBCAdapter.createConnFactoryBySource(abiDBSource.toDBSource());
        AbstractDBSourceJDBCAdapter jdbcAdapter = AbstractDBSourceJDBCAdapter.newInstance(dbSource);
        jdbcAdapter.setConnectionFactory(connFactory);
        return jdbcAdapter;
    }

}
