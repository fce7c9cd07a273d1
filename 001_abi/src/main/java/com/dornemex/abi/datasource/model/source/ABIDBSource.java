/*
 * Describes a database connection used as a data source, and converts it to and from XML and to
 * the runtime DBSource model. The base toXml writes the type and then calls addXmlAttr here.
 * addXmlAttr always writes the core fields, writes optional fields only when non-empty, stores the
 * password AES-encrypted, and adds the advance settings as a child node. getXmlAttr reverses this:
 * it decrypts the password and turns absent optional attributes into empty strings.
 * getSourceHashCode returns an MD5 key built from the fields that identify the connection.
 */
package com.dornemex.abi.datasource.model.source;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.data.domain.source.db.util.AESUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.util.StringUtils;

import org.apache.commons.codec.digest.DigestUtils;

import javax.crypto.Cipher;

/**
 * 应用对数据源的资源描述，数据库
 */
public class ABIDBSource extends AbstractABISource {
    /**
     * addXmlAttr and toDBSource call methods on this field without a null check, so it must be set
     * before either is used.
     */
    private DBSource.DBType dbType;
    private String dbAddress;
    private String dbPort;
    private String dbName;
    private String userName;
    /**
     * Held in plain form in memory. Only the XML form is encrypted.
     */
    private String password;
    private String schema;
    private String dbVersion;
    private String connectType;
    private String description;

    /**
     * Created up front so getXmlAttr can fill it in place and addXmlAttr always has a settings
     * node to write.
     */
    private DBSource.DBSourceAdvanceSetting advanceSetting = new DBSource.DBSourceAdvanceSetting();

    /**
     * Fixes the source type to DBSource. FileSavableDBSource inherits this constructor, so it
     * reports the same type.
     */
    public ABIDBSource() {
        super(ABISourceType.DBSource);
    }

    public DBSource.DBType getDbType() {
        return dbType;
    }

    public void setDbType(DBSource.DBType dbType) {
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

    public String getConnectType() {
        return connectType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DBSource.DBSourceAdvanceSetting getAdvanceSetting() {
        return advanceSetting;
    }

    /**
     * Joins type, address, port, name and user name with no separators, adds the schema when it is
     * non-null, then encodes the result as MD5 hex. The password is left out, so changing it keeps
     * the same key. After getXmlAttr the schema is never null, so the check only skips objects
     * whose schema was never set.
     */
    @Override
    public String getSourceHashCode() {
        StringBuilder key = new StringBuilder();

        key.append(getDbType())
                .append(getDbAddress())
                .append(getDbPort())
                .append(getDbName())
                .append(getUserName());
        if(getSchema() != null) {
            key.append(getSchema());
        }

        return DigestUtils.md5Hex(key.toString());
    }

    @Override
    protected void addXmlAttr(IXmlElement node) {
        // The address, user name and encrypted password are written even when empty. The optional
        // fields below are written only when non-empty.
        node.setAttribute("dbType", dbType.toPersistance());
        node.setAttribute("dbAddress", dbAddress);
        if (StringUtils.isNotEmpty(dbPort)) {
            node.setAttribute("dbPort", dbPort);
        }
        if (StringUtils.isNotEmpty(dbName)) {
            node.setAttribute("dbName", dbName);
        }
        node.setAttribute("userName", userName);
        // Encrypted with AESUtil so the XML does not hold the plain password. getXmlAttr decrypts
        // it with the same helper.
        node.setAttribute("password", AESUtil.aesByString(password, Cipher.ENCRYPT_MODE));
        if (StringUtils.isNotEmpty(schema)) {
            node.setAttribute("schema", schema);
        }
        if (StringUtils.isNotEmpty(dbVersion)) {
            node.setAttribute("dbVersion", dbVersion);
        }
        if (StringUtils.isNotEmpty(connectType)) {
            node.setAttribute("connectType", connectType);
        }
        if (StringUtils.isNotEmpty(description)) {
            node.setAttribute("description", description);
        }

        // Always true in this class, because the field is initialized and never reassigned.
        if (null != advanceSetting) {
            IXmlElement advanceSettingContentNode = advanceSetting.toXml();
            node.addChild(advanceSettingContentNode);
        }
    }

    @Override
    protected void getXmlAttr(IXmlElement node) throws ModelParseException {
        // A dbType value that fromPersistance cannot read fails here, before any other field is
        // set.
        dbType = DBSource.DBType.fromPersistance(node.getAttribute("dbType"));
        dbAddress = node.getAttribute("dbAddress");
        // A missing optional attribute becomes an empty string. For example, a source saved with a
        // null port reads back with port "".
        dbPort = (null != node.getAttribute("dbPort")) ? node.getAttribute("dbPort") : "";
        dbName = (null != node.getAttribute("dbName")) ? node.getAttribute("dbName") : "";
        userName = node.getAttribute("userName");
        // Decrypts with the helper used in addXmlAttr, so the attribute is expected to hold a
        // value written by that method.
        password = AESUtil.aesByString(node.getAttribute("password"), Cipher.DECRYPT_MODE);
        schema = (null != node.getAttribute("schema")) ? node.getAttribute("schema") : "";
        dbVersion = (null != node.getAttribute("dbVersion")) ? node.getAttribute("dbVersion") : "";
        connectType = (null != node.getAttribute("connectType")) ? node.getAttribute("connectType") : "";
        description = (null != node.getAttribute("description")) ? node.getAttribute("description") : "";

        // When the child is absent, the existing settings object is left as it was.
        IXmlElement advanceSettingNode = node.getChild("advanceSetting");
        if (null != advanceSettingNode) {
            advanceSetting.fromXml(advanceSettingNode);
        }
    }

    /**
     * Copies the fields into a new DBSource; description is not copied. The password is passed in
     * plain form.
     */
    public DBSource toDBSource() throws ModelParseException {
        DBSource dbSource = new DBSource();
        try {
            // Converts dbType to its persisted form and back. A failure there becomes a
            // ModelParseException that names the persisted form.
            dbSource.setDbType(DBSource.DBType.fromPersistance(dbType.toPersistance()));
        } catch (Exception e) {
            throw new ModelParseException("Unknown DBType: " + dbType.toPersistance());
        }
        dbSource.setDbAddress(dbAddress);
        dbSource.setDbPort(dbPort);
        dbSource.setDbName(dbName);
        dbSource.setUserName(userName);
        dbSource.setPassword(password);
        dbSource.setSchema(schema);
        dbSource.setDbVersion(dbVersion);
        dbSource.setConnectType(connectType);
        dbSource.setAdvanceSetting(advanceSetting);
        return dbSource;
    }
}
