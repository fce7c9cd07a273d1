/*
 * Carries one data-source connection between the live DBConnection model and the export package's
 * XML. On export, fromDBConnInfo copies a connection in and toXml writes it as a DBConnInfo
 * element. On import, fromXml reads that element back and toDBConnInfo builds a new DBConnection
 * from it. The source itself is nested as the first child of a DBSource element.
 */
package com.dornemex.abi.imexport.model.resource;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.SourceType;
import com.dornemex.abi.data.util.SourceFactory;
import com.dornemex.abi.dbmanage.model.DBConnection;
import com.dornemex.abi.util.LogUtil;

import java.util.List;

/**
 * 数据源连接信息类
 */
public class ExportDBConnInfo {

    private String id;

    private String name;

    private AbstractSource dbSource;

    private SourceType dbSourceType;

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

    public AbstractSource getDbSource() {
        return dbSource;
    }

    public void setDbSource(AbstractSource dbSource) {
        this.dbSource = dbSource;
    }

    public SourceType getDbSourceType() {
        return dbSourceType;
    }

    public void setDbSourceType(SourceType dbSourceType) {
        this.dbSourceType = dbSourceType;
    }

    public IXmlElement toXml() {
        IXmlElement xml = XmlUtil.createNode("DBConnInfo");
        xml.setAttribute("id", id);
        if (name != null)
            xml.setAttribute("name", name);
        // dbSourceType must be set before this call, because toPersistence is called on it
        // directly. name and dbSource are optional and are skipped when null.
        xml.setAttribute("dbSourceType", dbSourceType.toPersistence());

        if (dbSource != null) {
            IXmlElement contentElement = XmlUtil.createNode("DBSource");
            contentElement.addChild(dbSource.toXml());
            xml.addChild(contentElement);
        }

        return xml;
    }

    public void fromXml(IXmlElement xml, String version) {
        id = xml.getAttribute("id");
        name = xml.getAttribute("name");
        dbSourceType = SourceType.fromPersistenceSilence(xml.getAttribute("dbSourceType"));

        // dbsource 显式解析
        IXmlElement dbSourceElement = xml.getChild("DBSource");

        // When the DBSource element is absent or has no children, dbSource keeps the value it had
        // before, which is null on a fresh object.
        if (dbSourceElement != null) {
            try {
                List<IXmlElement> childrenElement = dbSourceElement.getChildren();
                // 显式解析dbsource, 只取DBSource标签下的第一个元素
                if (childrenElement != null && childrenElement.size() > 0) {
                    IXmlElement sourceElement = childrenElement.get(0);
                    // A ModelParseException from either call is logged and not rethrown. If the
                    // second call throws, dbSource already holds the new, partly read instance.
                    dbSource = SourceFactory.instanceFromXml(sourceElement);
                    dbSource.fromXml(sourceElement);
                }

            } catch (ModelParseException e) {
                // 忽略未知类型的异常
                LogUtil.error("Import macro dbSource failed, unknown source type.");
            }
        }

    }

    public void fromDBConnInfo(DBConnection dbConn) {
        id = dbConn.getId();
        name = dbConn.getName();
        dbSource = dbConn.getDbSource();
        dbSourceType = dbConn.getDbSourceType();
    }

    public DBConnection toDBConnInfo() {
        // Only name, source and type are carried over. The id read from XML is not set on the new
        // connection.
        DBConnection dbConnection = new DBConnection();
        dbConnection.setName(name);
        dbConnection.setDbSource(dbSource);
        dbConnection.setDbSourceType(dbSourceType);
        return dbConnection;
    }

}
