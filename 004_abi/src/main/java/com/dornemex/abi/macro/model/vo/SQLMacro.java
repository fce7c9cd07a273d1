/*
 * Models a SQL macro: its query text, SQL type, database connection, authorization flags and a
 * checked status. toSQLMacroPO stores the type as integer 0 or 1, the connection as its own
 * persistence object, and the text as bytes. convertToExportMacro keeps the text and type enum as
 * they are and adds the connection's hash and export info. The refDBHashCode field and the
 * authorization and status fields are read by neither conversion.
 */
package com.dornemex.abi.macro.model.vo;

import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.dbmanage.model.DBConnection;
import com.dornemex.abi.imexport.model.resource.ExportDBConnInfo;
import com.dornemex.abi.imexport.model.resource.ExportMacro;
import com.dornemex.abi.imexport.model.resource.ExportSQLMacro;
import com.dornemex.abi.macro.model.MacroStatus;
import com.dornemex.abi.macro.model.po.SQLMacroPO;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;

/**
 * SQL宏
 */
public class SQLMacro extends Macro {

	/**
	 * Defaults to plain SQL, so a macro whose type is never set persists as 0.
	 */
	private DBSource.UserSQL.SQLType sqlType = DBSource.UserSQL.SQLType.SQL;

	private DBConnection dbInfo;

	private String content;

	/**
	 * 宏定义时所使用的数据库hashCode
	 */
	private String refDBHashCode;

	/**
	 * 冗余字段
	 */
	private boolean bConnAuthorized = true; // 数据库链接配置授权标识位

	private boolean schemaAuthorized = true; // Schema授权标识位

	private boolean dbCenterAuthorized = true; // 授权DB标识位

	/**
	 * Set after validation; neither conversion below persists or exports it.
	 */
	private MacroStatus macroStatus; // 校验得出的宏状态

	public MacroStatus getMacroStatus() {
		return macroStatus;
	}

	public void setMacroStatus(MacroStatus macroStatus) {
		this.macroStatus = macroStatus;
	}

	public boolean isConnAuthorized() {
		return bConnAuthorized;
	}

	public void setConnAuthorized(boolean authorized) {
		this.bConnAuthorized = authorized;
	}

	public boolean isSchemaAuthorized() {
		return schemaAuthorized;
	}

	public void setSchemaAuthorized(boolean schemaAuthorized) {
		this.schemaAuthorized = schemaAuthorized;
	}

	public void setDbCenterAuthorized(boolean isAuthorized) {
		this.dbCenterAuthorized = isAuthorized;
	}

	public boolean isDbCenterAuthorized() {
		return dbCenterAuthorized;
	}

	public DBConnection getDBInfo() {
		return dbInfo;
	}

	public void setDBInfo(DBConnection dBInfo) {
		this.dbInfo = dBInfo;
	}

	public DBSource.UserSQL.SQLType getSQLType() {
		return sqlType;
	}

	public void setSQLType(DBSource.UserSQL.SQLType sqlType) {
		this.sqlType = sqlType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRefDBHashCode() {
		return refDBHashCode;
	}

	public void setRefDBHashCode(String dbHashCode) {
		this.refDBHashCode = dbHashCode;
	}

	/**
	 * The type must not be null, because a Java switch on a null enum throws NullPointerException.
	 */
	public SQLMacroPO toSQLMacroPO() throws IOException {
		SQLMacroPO sqlMacroPO = new SQLMacroPO();
		sqlMacroPO.setFid(getFid());
		sqlMacroPO.setCreatorId(getCreatorId());
		sqlMacroPO.setName(getName());
		sqlMacroPO.setDesc(getDesc());
		sqlMacroPO.setType(getType());
		sqlMacroPO.setMultiValued(isMultiValued());
		// 0: SQL, 1: KSQL
		switch (getSQLType()) {
			case SQL:
				sqlMacroPO.setSQLType(0);
				break;
			case KSQL:
				sqlMacroPO.setSQLType(1);
				break;
			// Any other enum constant is also stored as 0, the same as plain SQL.
			default:
				sqlMacroPO.setSQLType(0);
				break;
		}
		// With no connection the persistence object is left without one rather than getting an
		// empty placeholder.
		if (getDBInfo() != null) {
			sqlMacroPO.setDBInfo(getDBInfo().toPO());
		}
		sqlMacroPO.setContent(StringUtils.getBytes(getContent()));
		return sqlMacroPO;
	}

	@Override
	protected ExportMacro convertToExportMacro() {
		// Unlike persistence, the export keeps the text as a string and the type as the enum
		// itself.
		ExportSQLMacro exportMacro = new ExportSQLMacro();
		exportMacro.setContent(getContent());
		exportMacro.setSQLType(getSQLType());
		DBConnection dbConn = getDBInfo();
		if (dbConn != null) {
			// The hash comes from the connection's own getDBHashCode, not from the stored
			// refDBHashCode, and a macro without a connection exports neither the hash nor the
			// connection info.
			exportMacro.setRefDBHashcode(dbConn.getDBHashCode());
			ExportDBConnInfo exportDBConnInfo = new ExportDBConnInfo();
			exportDBConnInfo.fromDBConnInfo(dbConn);
			exportMacro.setDbConnInfo(exportDBConnInfo);
		}
		return exportMacro;
	}

}
