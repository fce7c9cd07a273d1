/*
 * Holds the operation-log descriptions for data source connection management. Each constant wraps
 * a MultiLangEnumBridge with a message key, a default Chinese format text and the ABI_BIZ_COMMON
 * project, and getOpDesc hands that bridge to callers.
 */
package com.dornemex.abi.dbmanage.oplog;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;

/**
 * 数据源管理操作日志描述
 */
public enum DbMOpLogEnum {
	NewDataSource(new MultiLangEnumBridge("newDataSource", "新增公共数据源连接“%s”",
			Messages.ProjectName.ABI_BIZ_COMMON)),

	DeleteDataSource(new MultiLangEnumBridge("deleteDataSource", "删除公共数据源连接“%s”",
			Messages.ProjectName.ABI_BIZ_COMMON)),

	EditDataSource(new MultiLangEnumBridge("editDataSource", "编辑公共数据源连接“%s”",
			Messages.ProjectName.ABI_BIZ_COMMON)),

	EditDataSourceAuthAll(new MultiLangEnumBridge("editDataSourceAuthAll", "编辑公共数据源连接“%s”的授权，授权类型变更为：授权给所有用户",
			Messages.ProjectName.ABI_BIZ_COMMON)),

	EditDataSourceAuthSpecific(new MultiLangEnumBridge("editDataSourceAuthSpecific", "编辑公共数据源连接“%s”，授权类型变更为：授权给指定角色或用户",
			Messages.ProjectName.ABI_BIZ_COMMON)),

	EditDataSourceAuthChange(new MultiLangEnumBridge("editDataSourceAuthChange", "编辑公共数据源连接“%s”，更新授权的角色或用户",
			Messages.ProjectName.ABI_BIZ_COMMON)),

	/**
	 * This is the only constant with two placeholders: %1$s takes the connection's name and %2$s
	 * the new name, so callers must pass both in that order.
	 */
	EditDataSourceRenameParam(new MultiLangEnumBridge("editDataSourceRenameParam", "编辑公共数据源连接“%1$s”名称为“%2$s”",
			Messages.ProjectName.ABI_BIZ_COMMON));

	private MultiLangEnumBridge opDesc;

	private DbMOpLogEnum(MultiLangEnumBridge opDesc) {
		this.opDesc = opDesc;
	}

	public MultiLangEnumBridge getOpDesc() {
		return this.opDesc;
	}
}
