/*
 * A business-metadata source of type SuperQuery that stores user SQL statements, a schema and
 * optional database connection details, written as UserSQLs and ConnectionInfo child elements.
 * detailToXml encrypts the password with AESUtil and detailFromXml decrypts it, so the field holds
 * the decrypted form. Connection attributes are written only when dbAddress is non-null. The
 * source hash digests the type, schema, address, database name and user name, and leaves out the
 * password and owner.
 */
package com.dornemex.abi.data.model.designtime.source;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.impl.XmlElement;
import com.dornemex.abi.data.domain.source.db.util.AESUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.DBConnectionType;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 超级查询表单数据源
 **/
public class SuperQuerySource extends AbstractBizMetaSource {

    /**
     * Set as the meta type by the constructor and the first part of the source hash.
     */
    public static final String BIZ_SUPER_QUERY_TYPE = "SuperQuery";

    //数据库Schema
    private String schemaName;

    //自定义SQL列表
    private List<DBSource.UserSQL> userSqls;

    //存储当前源的创建者/用户
    private String ownerId;

    //是否查询子表
    private boolean isQueryEntries = false;

    /**
     * dbName, dbAddress, userName and password are written together, and only when dbAddress is
     * non-null.
     */
    private String dbName;

    private String dbAddress;

    private String userName;

    private String password;

    
    public SuperQuerySource() {
        super();
        // Sets the meta type right after the parent constructor, so a new instance starts as
        // SuperQuery.
        setBizMetaType(BIZ_SUPER_QUERY_TYPE);
    }

    @Override
    protected void detailFromXml(IXmlElement node) throws ModelParseException {
        IXmlElement userSQLNode = node.getChild("UserSQLs");
        // Without a UserSQLs element, userSqls keeps its prior value (null on a new instance)
        // instead of becoming an empty list.
        if (userSQLNode != null) {
            List<IXmlElement> userSQLList = userSQLNode.getChildren();
            // Each child element becomes one DBSource.UserSQL, kept in document order.
            this.userSqls = new ArrayList<DBSource.UserSQL>(userSQLList.size());
            for (IXmlElement sqlNode : userSQLList) {
                DBSource.UserSQL userSql = new DBSource.UserSQL();
                userSql.fromXml(sqlNode);
                this.userSqls.add(userSql);
            }
        }
        // A node lacking ConnectionInfo fails with NullPointerException; detailToXml always writes
        // this element, even when it holds only the schema.
        IXmlElement jdbcNode = node.getChild("ConnectionInfo");
        this.dbName = jdbcNode.getAttribute("dbName");
        this.dbAddress = jdbcNode.getAttribute("dbAddress");
        this.userName = jdbcNode.getAttribute("userName");
        String aesPwd = jdbcNode.getAttribute("password");
        // An absent attribute leaves the password field unchanged instead of setting it to null.
        if (null != aesPwd) {
            this.password = AESUtil.aesByString(aesPwd, Cipher.DECRYPT_MODE);
        }
        this.schemaName = jdbcNode.getAttribute("schema");
    }

    @Override
    protected void detailToXml(IXmlElement node) {
        // A null or empty list writes no UserSQLs element.
        if (CollectionUtils.isNotEmpty(this.userSqls)) {
            IXmlElement userSQLNode = new XmlElement("UserSQLs");
            for (DBSource.UserSQL userSql : this.userSqls) {
                IXmlElement sqlNode = userSql.toXml();
                userSQLNode.addChild(sqlNode);
            }
            node.addChild(userSQLNode);
        }
        IXmlElement jdbcNode = new XmlElement("ConnectionInfo");
        // A null address drops all four connection attributes, so such a source round-trips with
        // only its schema.
        if (null != dbAddress) {
            jdbcNode.setAttribute("dbName", this.dbName);
            jdbcNode.setAttribute("dbAddress", this.dbAddress);
            jdbcNode.setAttribute("userName", this.userName);
            // Encrypted with ENCRYPT_MODE here, and reversed in detailFromXml with DECRYPT_MODE.
            jdbcNode.setAttribute("password", AESUtil.aesByString(this.password, Cipher.ENCRYPT_MODE));
        }
        jdbcNode.setAttribute("schema", this.schemaName);
        node.addChild(jdbcNode);

    }

    public List<DBSource.UserSQL> getUserSqls() {
        return userSqls;
    }

    public void setUserSqls(List<DBSource.UserSQL> userSqls) {
        this.userSqls = userSqls;
    }

    public String getSchema() {
        return schemaName;
    }

    public void setSchema(String schema) {
        this.schemaName = schema;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public boolean isQueryEntries() {
        return isQueryEntries;
    }

    public void setQueryEntries(boolean queryEntries) {
        isQueryEntries = queryEntries;
    }

    public String getDbAddress() {
        return dbAddress;
    }

    public void setDbAddress(String dbAddress) {
        this.dbAddress = dbAddress;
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

    @Override
    public String getSourceHashCode() {
        StringBuilder key = new StringBuilder();
        // The parts are joined with no separator, and nulls appear as the text null. For example,
        // type SuperQuery, schema s1, address h, db d and user u digest SuperQuerys1hdu.
        key.append(this.getBizMetaType()).append(this.getSchema())
            .append(this.getDbAddress()).append(this.getDbName()).append(this.getUserName());
        return DigestUtils.md5Hex(key.toString());
    }

    @Override
    public boolean isPublic() {
        // An empty address still gets connection attributes written by detailToXml but is not
        // public; only a non-empty one makes the source public.
        return StringUtils.isNotEmpty(this.dbAddress);
    }

    @Override
    public DBConnectionType getDBConnectionType() {
        return DBConnectionType.SuperQuery;
    }

    @Override
    public boolean checkUserRelated() {
        // This source reports being tied to a user, unlike the file, MDD and OpenAPI sources.
        return true;
    }
}
