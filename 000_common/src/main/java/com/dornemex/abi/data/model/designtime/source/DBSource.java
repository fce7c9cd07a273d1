/*
 * Models a database connection as it is stored in a design-time model: connection details,
 * advanced settings, and the custom SQL and stored procedures defined on it. innerToXml and
 * fromXml form a round trip over a DBSource element. The password is encrypted with AESUtil on the
 * way out and decrypted on the way in. toLightweightXml writes only the identifying attributes and
 * the scripts. getSourceHashCode identifies the connection by its endpoint and account,
 * cloneUserRecentUsedSource gives a copy without scripts, and the nested UserSQL and
 * DBSourceAdvanceSetting types serialize themselves as child elements that the outer methods add
 * and read.
 */
package com.dornemex.abi.data.model.designtime.source;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.domain.source.db.util.AESUtil;
import com.dornemex.abi.data.domain.source.db.util.SQLHelper;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.DBConnectionType;
import com.dornemex.abi.data.model.designtime.SourceType;
import com.dornemex.abi.data.model.designtime.StoredProcedure;
import com.dornemex.abi.macro.util.MacroFormatHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import javax.crypto.Cipher;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 数据库数据源：连接信息（类型、地址、端口、库、用户、密码、schema）、高级设置，
 * 以及在该库上定义的自定义 SQL 与存储过程。密码在 XML 中以 AES 加密保存。
 */
public class DBSource extends AbstractSource {

    /**
     * 支持存储过程的数据库类型（其适配器能列出并执行存储过程）
     */
    private static final Set<DBType> STORED_PROCEDURE_DB_TYPES = EnumSet.of(DBType.MYSQL, DBType.TIDB, DBType.DORIS,
            DBType.STARROCKS, DBType.SQLSERVER, DBType.ORACLE, DBType.OCEANBASE_ORACLE, DBType.YASHANDB, DBType.DB2,
            DBType.POSTGRESQL, DBType.GREENPLUM, DBType.VASTBASE, DBType.GBASE, DBType.GAUSSDB, DBType.KINGBASE,
            DBType.SYBASE, DBType.SYBASEIQ, DBType.DM);

    private String name;

    private DBType dbType;

    private String dbAddress;

    private String dbPort;

    private String dbName;

    private String userName;

    private String password;

    private String schema;

    private String dbVersion;

    private String connectType;

    /**
     * 引用的公共数据源的 id
     */
    private String datasourceId;

    private boolean queryEntries;

    /**
     * 建立连接时代表的用户，不参与持久化
     */
    private transient String ownerId;

    /**
     * Starts as an empty setting, so callers can read it without a null check; fromXml always
     * replaces it with a new one, and innerToXml skips it if setAdvanceSetting has set null.
     */
    private DBSourceAdvanceSetting advanceSetting = new DBSourceAdvanceSetting();

    /**
     * Null and empty both mean no custom SQL; addScripts writes nothing for either, so an empty
     * list comes back from fromXml as null.
     */
    private List<UserSQL> userSqls;

    /**
     * Follows the same null-or-empty rule as userSqls.
     */
    private List<StoredProcedure> storedProcedures;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public SourceType getType() {
        return SourceType.DB;
    }

    public DBType getDbType() {
        return dbType;
    }

    public void setDbType(DBType dbType) {
        this.dbType = dbType;
    }

    public String getDbAddress() {
        return dbAddress;
    }

    public void setDbAddress(String dbAddress) {
        this.dbAddress = dbAddress;
    }

    public String getDbPort() {
        return dbPort;
    }

    public void setDbPort(String dbPort) {
        this.dbPort = dbPort;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getDbVersion() {
        return dbVersion;
    }

    public void setDbVersion(String dbVersion) {
        this.dbVersion = dbVersion;
    }

    public String getConnectType() {
        return connectType;
    }

    public void setConnectType(String connectType) {
        this.connectType = connectType;
    }

    public String getDatasourceId() {
        return datasourceId;
    }

    public void setDatasourceId(String datasourceId) {
        this.datasourceId = datasourceId;
    }

    public boolean isQueryEntries() {
        return queryEntries;
    }

    public void setQueryEntries(boolean queryEntries) {
        this.queryEntries = queryEntries;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public DBSourceAdvanceSetting getAdvanceSetting() {
        return advanceSetting;
    }

    public void setAdvanceSetting(DBSourceAdvanceSetting advanceSetting) {
        this.advanceSetting = advanceSetting;
    }

    public List<UserSQL> getUserSqls() {
        return userSqls;
    }

    public void setUserSqls(List<UserSQL> userSqls) {
        this.userSqls = userSqls;
    }

    public List<StoredProcedure> getStoredProcedures() {
        return storedProcedures;
    }

    public void setStoredProcedures(List<StoredProcedure> storedProcedures) {
        this.storedProcedures = storedProcedures;
    }

    /**
     * 按名称找自定义 SQL，没有则为 null
     */
    public UserSQL getUserSql(String sqlName) {
        // Returns the first entry whose name equals sqlName exactly, case included; a null name or
        // list gives null, and an entry with a null name never matches.
        if (userSqls != null && sqlName != null) {
            for (UserSQL userSql : userSqls) {
                if (sqlName.equals(userSql.getName())) {
                    return userSql;
                }
            }
        }
        return null;
    }

    public boolean isUserSql(String sqlName) {
        return getUserSql(sqlName) != null;
    }

    /**
     * 按名称找存储过程，没有则为 null
     */
    public StoredProcedure getStoredProcedure(String procedureName) {
        // Same first-match lookup as getUserSql, over the stored procedures.
        if (storedProcedures != null && procedureName != null) {
            for (StoredProcedure storedProcedure : storedProcedures) {
                if (procedureName.equals(storedProcedure.getName())) {
                    return storedProcedure;
                }
            }
        }
        return null;
    }

    public boolean isStoredProcedure(String procedureName) {
        return getStoredProcedure(procedureName) != null;
    }

    /**
     * 建立连接所必需的信息：数据库类型与地址
     */
    public boolean hasRequiredInfos() {
        // Port, database name and credentials are not checked here, so true only means the two
        // minimal fields are present.
        return dbType != null && StringUtils.isNotEmpty(dbAddress);
    }

    public static boolean supportStoredProcedure(DBType dbType) {
        // Membership in STORED_PROCEDURE_DB_TYPES alone decides; a null type gives false.
        return dbType != null && STORED_PROCEDURE_DB_TYPES.contains(dbType);
    }

    /**
     * 能把 KSQL 翻译到该类型的方言时支持 KSQL
     */
    public static boolean supportKSQL(DBType dbType) {
        // getKTargetDbType returns 0 both for a null type and when SQLHelper has no KSQL code for
        // it, so both cases give false.
        return UserSQL.getKTargetDbType(dbType) != 0;
    }

    /**
     * 交给前端之前去掉密码
     */
    public static void sanitizeForFrontend(DBSource dbSource) {
        // Clears the password on the given instance itself, not on a copy, so saving that same
        // object afterwards writes no password attribute.
        if (dbSource != null) {
            dbSource.setPassword(null);
        }
    }

    @Override
    public DBConnectionType getDBConnectionType() {
        return DBConnectionType.DB;
    }

    @Override
    public boolean checkUserRelated() {
        return true;
    }

    /**
     * 由类型、地址、端口、库名、用户与 schema 计算
     */
    @Override
    public String getSourceHashCode() {
        // Concatenates the parts without separators and hashes the result with MD5; StringBuilder
        // writes a null part as the text null, except schema, which is left out when null. For
        // MYSQL, address db1, port 3306, database sales, user u and no schema, the key is
        // MYSQLdb13306salesu. Password, version and settings are not in the key, so changing them
        // keeps the same hash.
        StringBuilder key = new StringBuilder();
        key.append(dbType).append(dbAddress).append(dbPort).append(dbName).append(userName);
        if (schema != null) {
            key.append(schema);
        }
        return DigestUtils.md5Hex(key.toString());
    }

    @Override
    public AbstractSource cloneUserRecentUsedSource() {
        DBSource dbSource = null;
        try {
            // If cloning fails, the error is only logged and null is returned.
            dbSource = (DBSource) super.clone();
            // 最近使用的数据源只记连接，不带自定义 SQL 与存储过程
            dbSource.userSqls = null;
            dbSource.storedProcedures = null;
        } catch (CloneNotSupportedException e) {
            LogUtil.error("dbSource cloneUserRecentUsedSource error", e);
        }
        return dbSource;
    }

    /**
     * 自定义 SQL 中引用的宏的 uid，不重复
     */
    @Override
    public List<String> collectMacroUId() {
        // LinkedHashSet drops repeats while keeping first-seen order, so a macro used in two SQL
        // texts appears once, at its first position.
        Set<String> uids = new LinkedHashSet<String>();
        if (userSqls != null) {
            for (UserSQL userSql : userSqls) {
                // Entries without content are skipped instead of being passed to the matcher.
                if (userSql.getContent() != null) {
                    Matcher matcher = MacroFormatHelper.matcher(userSql.getContent());
                    while (matcher.find()) {
                        // The whole matched text is taken as the uid.
                        uids.add(matcher.group());
                    }
                }
            }
        }
        return new ArrayList<String>(uids);
    }

    @Override
    protected IXmlElement innerToXml() {
        IXmlElement node = XmlUtil.createNode("DBSource");
        node.setAttribute("name", name);
        // dbType is omitted when unset, and fromXml reads a missing attribute back as null.
        if (dbType != null) {
            node.setAttribute("dbType", dbType.toPersistance());
        }
        // Attributes go through writeWhenNotEmpty, so a value it rejects is simply absent and
        // fromXml reads it back as null.
        writeWhenNotEmpty(node, "datasourceId", datasourceId);
        writeWhenNotEmpty(node, "dbAddress", dbAddress);
        writeWhenNotEmpty(node, "dbPort", dbPort);
        writeWhenNotEmpty(node, "dbName", dbName);
        writeWhenNotEmpty(node, "userName", userName);
        // Any non-null password is encrypted and written, an empty one included; a null password
        // writes no attribute and reads back as null.
        if (password != null) {
            node.setAttribute("password", AESUtil.aesByString(password, Cipher.ENCRYPT_MODE));
        }
        writeWhenNotEmpty(node, "schema", schema);
        writeWhenNotEmpty(node, "dbVersion", dbVersion);
        writeWhenNotEmpty(node, "connectType", connectType);
        // Only true is written; Boolean.parseBoolean in fromXml turns a missing attribute into
        // false.
        if (queryEntries) {
            node.setAttribute("queryEntries", "true");
        }
        if (advanceSetting != null) {
            // The child element is named advanceSetting, which is the name fromXml looks up.
            node.addChild(advanceSetting.toXml());
        }
        addScripts(node);
        return node;
    }

    /**
     * 轻量形式：只有名称、类型、所引用的公共数据源以及自定义 SQL 与存储过程，不含连接信息；
     * 连接信息运行时由 datasourceId 从公共数据源取回。
     */
    public IXmlElement toLightweightXml() {
        // Uses the same element name as innerToXml, so fromXml can read it; connection attributes
        // and the password then come back null, and advanceSetting becomes a default one.
        IXmlElement node = XmlUtil.createNode("DBSource");
        node.setAttribute("name", name);
        if (dbType != null) {
            node.setAttribute("dbType", dbType.toPersistance());
        }
        writeWhenNotEmpty(node, "datasourceId", datasourceId);
        if (queryEntries) {
            node.setAttribute("queryEntries", "true");
        }
        addScripts(node);
        // Sets the type attribute on this element itself, from getType.
        node.setAttribute("type", getType().toPersistence());
        return node;
    }

    private void addScripts(IXmlElement node) {
        // Each list is written in order inside its own wrapper element, which fromXml looks up by
        // the same name.
        if (userSqls != null && !userSqls.isEmpty()) {
            IXmlElement nodeUserSqls = XmlUtil.createNode("UserSQLs");
            for (UserSQL userSql : userSqls) {
                nodeUserSqls.addChild(userSql.toXml());
            }
            node.addChild(nodeUserSqls);
        }
        if (storedProcedures != null && !storedProcedures.isEmpty()) {
            IXmlElement nodeProcedures = XmlUtil.createNode("StoredProcedures");
            for (StoredProcedure storedProcedure : storedProcedures) {
                nodeProcedures.addChild(storedProcedure.toXml());
            }
            node.addChild(nodeProcedures);
        }
    }

    private static void writeWhenNotEmpty(IXmlElement node, String attrName, String value) {
        if (StringUtils.isNotEmpty(value)) {
            node.setAttribute(attrName, value);
        }
    }

    @Override
    public void fromXml(IXmlElement node) throws ModelParseException {
        // Every persisted field is reassigned, so reading into a reused instance keeps nothing of
        // its earlier state; ownerId is not read and keeps its value.
        name = node.getAttribute("name");
        String dbTypeValue = node.getAttribute("dbType");
        // An unknown type name aborts the whole read with a ModelParseException.
        dbType = dbTypeValue == null ? null : DBType.fromPersistance(dbTypeValue);
        datasourceId = node.getAttribute("datasourceId");
        dbAddress = node.getAttribute("dbAddress");
        dbPort = node.getAttribute("dbPort");
        dbName = node.getAttribute("dbName");
        userName = node.getAttribute("userName");
        String aesPassword = node.getAttribute("password");
        // Decrypts with AESUtil in the mode opposite to the one innerToXml uses.
        password = aesPassword == null ? null : AESUtil.aesByString(aesPassword, Cipher.DECRYPT_MODE);
        schema = node.getAttribute("schema");
        dbVersion = node.getAttribute("dbVersion");
        connectType = node.getAttribute("connectType");
        queryEntries = Boolean.parseBoolean(node.getAttribute("queryEntries"));

        // A new setting replaces the old one even when the child element is absent.
        advanceSetting = new DBSourceAdvanceSetting();
        IXmlElement nodeAdvanceSetting = node.getChild("advanceSetting");
        if (nodeAdvanceSetting != null) {
            advanceSetting.fromXml(nodeAdvanceSetting);
        }

        userSqls = null;
        IXmlElement nodeUserSqls = node.getChild("UserSQLs");
        if (nodeUserSqls != null) {
            // Children are read in document order. A UserSQL missing its name or content aborts
            // the read with a ModelParseException, and the fields already assigned stay changed.
            userSqls = new ArrayList<UserSQL>(nodeUserSqls.getChildren().size());
            for (IXmlElement nodeUserSql : nodeUserSqls.getChildren()) {
                UserSQL userSql = new UserSQL();
                userSql.fromXml(nodeUserSql);
                userSqls.add(userSql);
            }
        }

        storedProcedures = null;
        IXmlElement nodeProcedures = node.getChild("StoredProcedures");
        if (nodeProcedures != null) {
            storedProcedures = new ArrayList<StoredProcedure>(nodeProcedures.getChildren().size());
            for (IXmlElement nodeProcedure : nodeProcedures.getChildren()) {
                // Each procedure is parsed by StoredProcedure.fromXml.
                StoredProcedure storedProcedure = new StoredProcedure();
                storedProcedure.fromXml(nodeProcedure);
                storedProcedures.add(storedProcedure);
            }
        }
    }

    /**
     * 数据库类型，以常量名持久化
     */
    public enum DBType {
        /**
         * Constants are persisted by name, so renaming one makes models saved with the old name
         * fail in fromPersistance.
         */
        MYSQL, SQLSERVER, ORACLE, DB2, POSTGRESQL, GREENPLUM, SQLITE, ACCESS, HIVE, HANA, ODPS, REDSHIFT, SYBASE,
        SYBASEIQ, DM, GAUSSDB, APACHEDRILL, SPARKSQL, IMPALA, KYLIN, OPENLOOKENG, KINGBASE, TDSQL, VASTBASE, GBASE,
        YASHANDB, FLYDB, OCEANBASE_ORACLE, CLICKHOUSE, TIDB, DORIS, STARROCKS, DUCKDB;

        public String toPersistance() {
            return name();
        }

        public static DBType fromPersistance(String name) throws ModelParseException {
            try {
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for null; both become a ModelParseException.
                return DBType.valueOf(name);
            } catch (Exception ex) {
                throw new ModelParseException("Unknown DBType: " + name);
            }
        }
    }

    /**
     * 自定义 SQL：名称、内容及其语言（普通 SQL 或需翻译的 KSQL）
     */
    public static class UserSQL {

        private String name;

        private String content;

        /**
         * Defaults to SQL, so a new entry, or one read without sqlType, is plain SQL.
         */
        private String sqlType = SQLType.SQL.name();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        /**
         * SQLType 的常量名
         */
        public String getSqlType() {
            return sqlType;
        }

        public void setSqlType(String sqlType) {
            this.sqlType = sqlType;
        }

        /**
         * KSQL 翻译的目标库类型编号，不能翻译时为 0
         */
        public static int getKTargetDbType(DBType dbType) {
            if (dbType == null) {
                return 0;
            }
            // Builds a throwaway DBSource with only the type set, because SQLHelper.getKsqlDbType
            // takes a whole source.
            DBSource dbSource = new DBSource();
            dbSource.setDbType(dbType);
            Integer kTargetDbType = SQLHelper.getKsqlDbType(dbSource);
            // A null result maps to 0, so callers test against 0 to mean no KSQL target.
            return kTargetDbType == null ? 0 : kTargetDbType;
        }

        public IXmlElement toXml() {
            IXmlElement node = XmlUtil.createNode("UserSQL");
            node.setAttribute("name", name);
            node.setAttribute("sqlType", sqlType);
            // The SQL text is stored as an attribute value, not as element text.
            node.setAttribute("content", content);
            return node;
        }

        public void fromXml(IXmlElement node) throws ModelParseException {
            name = node.getAttribute("name");
            content = node.getAttribute("content");
            // Name and content are both required; a missing sqlType alone falls back to SQL.
            if (name == null || content == null) {
                throw new ModelParseException("UserSQL's name and content must be not null.");
            }
            String sqlTypeValue = node.getAttribute("sqlType");
            sqlType = sqlTypeValue == null ? SQLType.SQL.name() : sqlTypeValue;
        }

        public enum SQLType {
            SQL, KSQL
        }
    }

    /**
     * 连接的高级设置：字符集、时区与附加的连接参数
     */
    public static class DBSourceAdvanceSetting {

        private String charset;

        private String timezone;

        private String otherSetting;

        public String getCharset() {
            return charset;
        }

        public void setCharset(String charset) {
            this.charset = charset;
        }

        public String getTimezone() {
            return timezone;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

        public String getOtherSetting() {
            return otherSetting;
        }

        public void setOtherSetting(String otherSetting) {
            this.otherSetting = otherSetting;
        }

        public IXmlElement toXml() {
            IXmlElement node = XmlUtil.createNode("advanceSetting");
            writeWhenNotEmpty(node, "charset", charset);
            writeWhenNotEmpty(node, "timezone", timezone);
            writeWhenNotEmpty(node, "otherSetting", otherSetting);
            return node;
        }

        public void fromXml(IXmlElement node) {
            // Absent attributes read as null, and toXml then omits them again.
            charset = node.getAttribute("charset");
            timezone = node.getAttribute("timezone");
            otherSetting = node.getAttribute("otherSetting");
        }
    }
}
