/*
 * Persistence form of a database connection: the source is kept as XML bytes in content, its type
 * as an int code, and its times as Date. toDBConnection rebuilds a DBConnection, mapping the int
 * code back to SourceType. It parses content either into a DBSource or into whatever source
 * SourceFactory picks from the XML. It is the inverse of DBConnection.toPO, except that times and
 * the hash code are only carried in one direction.
 */
package com.dornemex.abi.dbmanage.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.SourceType;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.util.SourceFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;

public class DBConnectionPO {

    private String id;
    private String name;
    /**
     * XML of the source as written by DBConnection.toPO; null means there is no source.
     */
    private byte[] content;
    private int dbSourceType;
    private String creatorId;
    private String modifierId;
    private Date createTime;
    private Date modifyTime;
    /**
     * Source hash code as reported by getSourceHashCode when saved; toDBConnection does not read
     * it back.
     */
    private String dbHashCode;
    private boolean shared;

    /**
     * Integer codes stored in dbSourceType; they match the numbers DBConnection.toPO writes.
     */
    public final static int DB = 0;
    public final static int BizMeta = 1;
    public final static int OPENAPI = 2;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public int getDbSourceType() {
        return dbSourceType;
    }

    public void setDbSourceType(int dbSourceType) {
        this.dbSourceType = dbSourceType;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getDBHashCode() {
        return dbHashCode;
    }

    public void setDBHashCode(String dbHashCode) {
        this.dbHashCode = dbHashCode;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public DBConnection toDBConnection()
            throws IOException, ModelParseException, XmlParsingException {

        DBConnection dbConnection = new DBConnection();
        dbConnection.setId(this.id);
        dbConnection.setName(this.name);
        dbConnection.setShared(this.shared);

        // 保存创建者,修改者
        dbConnection.setCreatorId(this.creatorId);
        dbConnection.setModifierId(this.modifierId);
        // Null dates leave the DBConnection default of 0.
        if (createTime != null) {
            dbConnection.setCreateTime(createTime.getTime());
        }
        if (modifyTime != null) {
            dbConnection.setModifyTime(modifyTime.getTime());
        }

        // Codes other than 1 and 2 fall back to DB. A stored 7, for example, is read as a plain
        // database source and its content parsed as DBSource.
        SourceType type = SourceType.DB;
        switch (dbSourceType) {
        case BizMeta:
            type = SourceType.BizMeta;
            break;
        case OPENAPI:
            type = SourceType.OPENAPI;
            break;
        default:
            break;
        }

        dbConnection.setDbSourceType(type);

        // 配置database
        if (this.content != null) {
            // The type must already be set above, because isDBSource reads it. A
            // ByteArrayInputStream holds no system resource, so it is not closed.
            ByteArrayInputStream bais = new ByteArrayInputStream(this.content);

            if (dbConnection.isDBSource()) {
                // The plain database type is parsed into DBSource directly, without consulting
                // SourceFactory.
                DBSource dbSource = new DBSource();
                IXmlElement xmlNode = XmlUtil.loadRootElement(bais);

                dbSource.fromXml(xmlNode);
                // 加载DBSource
                dbConnection.setDbSource(dbSource);
            } else {
                // 按xml内容创建对应的数据源
                IXmlElement xmlNode = XmlUtil.loadRootElement(bais);

                // If the factory returns null, the connection is returned without a source rather
                // than failing.
                AbstractSource source = SourceFactory.instanceFromXml(xmlNode);
                if (source != null) {

                    // The factory's instance is then filled from the same root element, as the
                    // DBSource branch does.
                    source.fromXml(xmlNode);
                    // 加载数据源

                    dbConnection.setDbSource(source);
                }

            }
        }

        return dbConnection;
    }
}
