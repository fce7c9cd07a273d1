/*
 * Persistence form of an SQL macro. It holds an integer dialect code, a linked database connection
 * record and the SQL text as bytes. toSQLMacro turns it into an SQLMacro view in these steps: copy
 * the common MacroPO fields, map the dialect code to DBSource.UserSQL.SQLType, convert the
 * connection record, decode the content bytes to text, and turn the stored dates into milliseconds
 * plus formatted strings. It declares checked IO, model-parse and XML-parse exceptions, which
 * propagate from the calls it makes.
 */
package com.dornemex.abi.macro.model.po;

import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.dbmanage.model.DBConnectionPO;
import com.dornemex.abi.macro.model.vo.SQLMacro;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.util.Date;

public class SQLMacroPO extends MacroPO {

    /**
     * Stored dialect code: 0 means SQL and 1 means KSQL.
     */
    private int sqlType;
    private DBConnectionPO dbInfo;
    /**
     * SQL text in encoded byte form, decoded with StringUtils.decode in toSQLMacro.
     */
    private byte[] content;

    public DBConnectionPO getDBInfo() {
        return dbInfo;
    }

    public void setDBInfo(DBConnectionPO dBInfo) {
        this.dbInfo = dBInfo;
    }

    public int getSQLType() {
        return sqlType;
    }

    public void setSQLType(int SQLType) {
        this.sqlType = SQLType;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public SQLMacro toSQLMacro() throws IOException, ModelParseException, XmlParsingException {
        SQLMacro sqlMacro = new SQLMacro();
        sqlMacro.setFid(this.getFid());
        sqlMacro.setUid(this.getUid());
        sqlMacro.setCreatorId(this.getCreatorId());
        sqlMacro.setModifierId(this.getModifierId());
        sqlMacro.setName(this.getName());
        sqlMacro.setDesc(this.getDesc());
        sqlMacro.setType(this.getType());
        sqlMacro.setMultiValued(this.isMultiValued());
        // 0: SQL, 1: KSQL, others fall back to SQL
        int sqlType = this.getSQLType();
        // For example, a stored 1 gives KSQL, while 0, 2 or -1 all give SQL.
        switch (sqlType) {
            case 0:
                sqlMacro.setSQLType(DBSource.UserSQL.SQLType.SQL);
                break;
            case 1:
                sqlMacro.setSQLType(DBSource.UserSQL.SQLType.KSQL);
                break;
            default:
                sqlMacro.setSQLType(DBSource.UserSQL.SQLType.SQL);
                break;
        }
        // With no linked connection record, the view's DB info is left unset.
        if (this.dbInfo != null) {
            sqlMacro.setDBInfo(dbInfo.toDBConnection());
        }
        // Null content is skipped, so the view's content stays unset instead of being decoded.
        if (this.getContent() != null) {
            sqlMacro.setContent(StringUtils.decode(this.getContent()));
        }
        Date createTime = this.getCreateTime();
        // A missing creation date leaves both creation fields unset.
        if (createTime != null) {
            sqlMacro.setCreateTime(createTime.getTime());
            sqlMacro.setCreateFormatTime(IntegratedHelper.formatDateTime(createTime));
        }
        Date modifyTime = this.getModifyTime();
        // A missing modification date leaves both modify fields unset.
        if (modifyTime != null) {
            sqlMacro.setModifyTime(modifyTime.getTime());
            sqlMacro.setModifyFormatTime(IntegratedHelper.formatDateTime(modifyTime));
        }
        return sqlMacro;
    }

}
