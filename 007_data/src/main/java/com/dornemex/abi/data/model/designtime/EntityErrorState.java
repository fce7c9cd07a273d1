/*
 * Lists the error states a design-time entity can be in, each pairing a numeric code with an
 * optional multilingual message. Each message bridge holds a lookup key, a default Chinese text
 * and the owning project. Some default texts contain %s placeholders. Callers read the code with
 * getCode and the localized text with getI18n. The codes are unique but not contiguous: they run
 * 100–108, 114–126 and 131–133. Constants built with a null bridge, such as SQL_EXECUTE_EXCEPTION
 * or DB_CENTER_MACRO_UNAVAILABLE, carry only a code.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;

/**
 * 实体错误状态
 * 
 */
public enum EntityErrorState {
	/*** 找不到数据表 ***/
	TABLENOTEXIST(new MultiLangEnumBridge("entity.error.table.notexist", "表\"%s\"不存在。", Messages.ProjectName.ABI_DATA), 100),

	/*** 自定义中引用的宏变量找不到 ***/
	MACROERROR_NOTFOUND(new MultiLangEnumBridge("macroNotFound", "自定义%s中引用的宏变量“%s”已被删除，请重新设置。", Messages.ProjectName.ABI_DATA), 101),

	/*** 找不到自定义中引用的数据库连接 ***/
	MACROERROR_DBUNSET(new MultiLangEnumBridge("macroDBUnset", "当前实体引用的宏未设置数据库连接，宏名称为：%s。", Messages.ProjectName.ABI_DATA), 102),

	/** 数据库连接信息错误 */
	DB_CONNECT_FAILED(new MultiLangEnumBridge("DBConnectionInfo", "数据库连接失败。", Messages.ProjectName.ABI_DATA), 103),

	/** 文件不存在 */
	FILENOTEXIST(new MultiLangEnumBridge("fileNotFound", "文件未找到。", Messages.ProjectName.ABI_DATA), 104),

	/** OpenAPI不存在 */
	OPENAPINOTEXIST(new MultiLangEnumBridge("OpenAPIInfo", "OpenAPI的URL无效。", Messages.ProjectName.ABI_DATA), 105),

	/** 实体未开启支持轻分析 */
	BIZMETANOTSUPPORT(new MultiLangEnumBridge("SupportLightAnalysisInfo", "该实体未开启“支持轻分析”设置项。", Messages.ProjectName.ABI_DATA), 106),

	/** 没有查看权限 */
	NOTEXISTUSERAUTHORITY(new MultiLangEnumBridge("SelectAuthorityInfo", "没有该业务实体的查看权限。", Messages.ProjectName.ABI_DATA), 107),
	
	/** 没有数据中心权限 */
	NO_DBCENTER_PERMISSION(new MultiLangEnumBridge("noDBCenterPermission", "没有数据中心权限，请联系管理员分配权限。", Messages.ProjectName.ABI_DATA), 108),

	/** 模式不存在 */
	SUPER_QUERY_NO_SCHEMA_PERM(new MultiLangEnumBridge("noSchemaPerm", "模式“%s”不存在，请联系管理员分配权限或创建模式。", Messages.ProjectName.ABI_DATA), 114),

	/** 无法在模式中找到该实体数据表 */
	SUPER_QUERY_TABLE_NOT_FOUND(new MultiLangEnumBridge("notExistTable", "无法在模式“%s”中找到该实体数据表。", Messages.ProjectName.ABI_DATA), 115),

	/**
	 * 当前环境未部署超级查询服务或服务未启动，请联系管理员检查超级查询部署情况
	 */
	SUPER_QUERY_NOT_DEPLOY(new MultiLangEnumBridge("SQNotDeploy", "当前环境未部署超级查询服务或服务未启动，请联系管理员检查超级查询部署情况。", Messages.ProjectName.ABI_DATA), 116),

	/** sql执行异常 */
	SQL_EXECUTE_EXCEPTION(null, 117),

	/**
	 * 自定义KSQL执行异常
	 */
	KSQL_EXECUTE_EXCEPTION(null, 118),
	/**
	 * 存储过程异常
	 */
	SP_EXECUTE_EXCEPTION(null, 119), 
	
	/**
	 * 当前数据源不支持“自定义KSQL”，请重新选择数据源。
	 */
	KSQL_NOT_SUPPORT(new MultiLangEnumBridge("ksqlNotSupport", "当前数据源不支持“自定义KSQL”，请重新选择数据源。", Messages.ProjectName.ABI_DATA), 120),

	/**
	 * 当前数据源不支持“存储过程”，请重新选择数据源。
	 */
	STORED_PROCEDURE_NOT_SUPPORT(new MultiLangEnumBridge("storedProcedureNotSupport", "当前数据源不支持“存储过程”，请重新选择数据源。", Messages.ProjectName.ABI_DATA), 121),

	/***联合实体子表构成之个别子表存在问题**/
	UNIONENTITY_CHILDTABLE_HAVE_PROBLEM(new MultiLangEnumBridge("childEntityHaveProblem", "构成该数据表的子表存在异常。", Messages.ProjectName.ABI_DATA), 122),
	
	/**
	 * 自定义SQL中引用到的宏变量使用的数据库连接已被取消授权
	 */
	MACRO_VAL_NO_PERMISSION(new MultiLangEnumBridge("macroValNoPermission", "自定义%s中引用的宏变量“%s”使用的数据库连接已被取消授权 ，请重新设置。", Messages.ProjectName.ABI_DATA), 123),
	
	/**
	 * 自定义SQL中引用到的宏变量，不存在该基础资料 宏名称为：%s
	 */
	MACRO_NO_FOUND_ENTITY(new MultiLangEnumBridge("macroNoFoundEntity", "自定义SQL中引用的宏变量“%s”，其使用的基础资料不存在，请重新设置。", Messages.ProjectName.ABI_DATA), 124),
	
	/**
	 * 自定义SQL中引用的宏变量，其使用的数据库连接不存在
	 */
	MACRO_VAL_CONN_NO_EXIST(new MultiLangEnumBridge("macroValConnNoExist", "自定义%s中引用的宏变量“%s”，其使用的数据库连接不存在或已被删除 ，请重新设置。", Messages.ProjectName.ABI_DATA), 125),
	
	/** 数据源不支持 */
	DATA_SOURCE_NO_SUPPORT(new MultiLangEnumBridge("dataSourceNoSupport", "数据表不存在。", Messages.ProjectName.ABI_DATA), 126),
	
	/**数据中心引用异常*/
	DATA_CENTER_APP_ERROR(null, 131),
	
	/**实体解析异常**/
	ENTITY_PARSE_EXCEPTION(null, 132),
	
	/**数据中心功能不可用*/
	DB_CENTER_MACRO_UNAVAILABLE(null, 133);
	
	
	/*** 多语言提示信息 **/
	private MultiLangEnumBridge value;

	/**
	 * Stable numeric identifier of the state; distinct for every constant, so it can stand for the
	 * state outside Java.
	 */
	private final int code;

	/**
	 * Takes the message bridge, which may be null, and the numeric code; both are fixed per
	 * constant when the enum is loaded.
	 */
	private EntityErrorState(MultiLangEnumBridge value, int code) {
		this.value = value;
		this.code = code;
	}

	/**
	 * Returns the fixed integer for this state; for example, FILENOTEXIST gives 104.
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Resolves the message for the given user context through the bridge; no format arguments are
	 * passed, so any %s placeholders are left for the caller to fill.
	 */
	public String getI18n(UserContext userContext) {
		// Constants declared with a null bridge have no message; for them this returns null
		// instead of throwing, so callers must handle a missing text.
		if (value != null) {
			return value.getMLS(userContext);
		}
		return null;
	}
}
