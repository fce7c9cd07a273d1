/*
 * SQL macro in an export package. It adds the SQL text, its SQLType and a data-source reference to
 * the shared macro fields. The XML hooks write and read these extra fields, and convertToMacro
 * turns them into an SQLMacro for import.
 */
package com.dornemex.abi.imexport.model.resource;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.designtime.source.DBSource.UserSQL.SQLType;
import com.dornemex.abi.macro.model.vo.Macro;
import com.dornemex.abi.macro.model.vo.SQLMacro;

public class ExportSQLMacro extends ExportMacro {

    /**
     * Defaults to SQL, and toXml always writes it, so every exported SQL macro carries a sqlType
     * attribute.
     */
    private SQLType sqlType = SQLType.SQL;

    private String content;

    /**
     * Description:SQL宏相关联的数据源标识 <br>
     * 
     */
    private String refDBHashcode;

    /**
     * Description:SQL宏相关联的数据源
     */
    private ExportDBConnInfo dbConnInfo;

    public ExportDBConnInfo getDbConnInfo() {
        return dbConnInfo;
    }

    public void setDbConnInfo(ExportDBConnInfo dbConnInfo) {
        this.dbConnInfo = dbConnInfo;
    }

    public SQLType getSQLType() {
        return this.sqlType;
    }

    public void setSQLType(SQLType sqlType) {
        this.sqlType = sqlType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRefDBHashcode() {
        return refDBHashcode;
    }

    public void setRefDBHashcode(String refDBHashcode) {
        this.refDBHashcode = refDBHashcode;
    }

    @Override
    protected void toXml(IXmlElement xml) {
        if (content != null) {
            IXmlElement contentElement = XmlUtil.createNode("content");
            XmlUtil.addCdata(contentElement, content);
            xml.addChild(contentElement);
        }
        if (refDBHashcode != null) {
            xml.setAttribute("refDBHashcode", refDBHashcode);
        }
        if (dbConnInfo != null) {
            // Only the connection's name is written here, as dbName; the connection details are
            // not stored on this element.
            xml.setAttribute("dbName", dbConnInfo.getName());
        }
        xml.setAttribute("sqlType", sqlType.toString());
    }

    @Override
    protected void fromXml(IXmlElement xml) {
        IXmlElement contentElement = xml.getChild("content");
        if (contentElement != null) {
            content = contentElement.getText();
        }
        // The text written with toString is read back with SQLType.valueOf, so both must use the
        // same text for each type.
        sqlType = DBSource.UserSQL.SQLType.valueOf(xml.getAttribute("sqlType"));
        // Only refDBHashcode is restored here. The dbName attribute is not read, so dbConnInfo
        // stays unset after this hook.
        refDBHashcode = xml.getAttribute("refDBHashcode");
    }

    @Override
    protected Macro convertToMacro() {
        // Only the content and SQL type go into the SQLMacro. The shared fields are filled in
        // afterwards by ExportMacro.toMacro.
        SQLMacro sqlMacro = new SQLMacro();
        sqlMacro.setContent(content);
        sqlMacro.setSQLType(sqlType);
        return sqlMacro;
    }
}
