/*
 * Defines the operation-log entries for the light-analysis admin module, one per action on
 * business themes, dashboards and categories. Each constant holds a MultiLangEnumBridge built from
 * a key, a default Chinese message and the ABI_THEME project name. The messages use
 * java.util.Formatter placeholders, so callers must pass their arguments in placeholder order:
 * three for the move and rename entries, two for delete, new and edit-data entries, one for
 * directory delete and new.
 */
package com.dornemex.abi.manage.oplog;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;

/**
 *  后台管理模块-轻分析-操作日志记录 枚举
 */
public enum ManageOpLogEnum {
	// 移动业务主题：移动业务主题‘项目1’由‘我的业务主题’目录到‘自媒体’目录
	MOVE_BIZ(new MultiLangEnumBridge("moveBiz", "移动业务主题“%1$s”由“%2$s”到“%3$s”",Messages.ProjectName.ABI_THEME)),
	// 删除业务主题：删除业务主题‘xxx’（轻分析分类‘xxx’）
	DELETE_BIZ(new MultiLangEnumBridge("deleteBiz", "删除业务主题“%1$s”（轻分析分类“%2$s”）",Messages.ProjectName.ABI_THEME)),
	// 新增业务主题：新增业务主题‘xxx’（轻分析分类‘xxx’）
	NEW_BIZ(new MultiLangEnumBridge("newBiz", "新增业务主题“%1$s”（轻分析分类“%2$s”）",Messages.ProjectName.ABI_THEME)),
	// 编辑业务主题名称：编辑业务主题‘xxx’名称为‘xxx’（轻分析分类‘xxx’）
	RENAME_BIZ(new MultiLangEnumBridge("renameBiz", "编辑业务主题“%1$s”名称为“%2$s”（轻分析分类“%3$s”）",Messages.ProjectName.ABI_THEME)),
	// 编辑业务主题数据准备：编辑业务主题‘xxx’数据准备（轻分析分类‘xxx’）
	EDIT_DATA_MODELING(new MultiLangEnumBridge("editDataModeling", "编辑业务主题“%1$s”数据准备（轻分析分类“%2$s”）",Messages.ProjectName.ABI_THEME)),
	
	// 移动仪表板：移动仪表板‘项目1’由‘我的业务主题’目录到‘自媒体’目录
	MOVE_DASHBOARD(new MultiLangEnumBridge("moveDashboard", "移动仪表板“%1$s”由“%2$s”到“%3$s”",Messages.ProjectName.ABI_THEME)),
	// 删除仪表板：删除仪表板‘xxx’（轻分析分类‘xxx’）
	DELETE_DASHBOARD(new MultiLangEnumBridge("deleteDashboard", "删除仪表板“%1$s”（轻分析分类“%2$s”）",Messages.ProjectName.ABI_THEME)),
	// 新增仪表板：新增仪表板‘xxx’（轻分析分类‘xxx’）
	NEW_DASHBOARD(new MultiLangEnumBridge("newDashboard", "新增仪表板“%1$s”（轻分析分类“%2$s”）",Messages.ProjectName.ABI_THEME)),
	// 编辑仪表板名称：编辑仪表板‘xxx’名称为‘xxx’（轻分析分类‘xxx’）
	RENAME_DASHBOARD(new MultiLangEnumBridge("renameDashboard", "编辑仪表板“%1$s”名称为“%2$s”（轻分析分类“%3$s”）",Messages.ProjectName.ABI_THEME)),

    // 删除分类，如“删除轻分析分类‘xxx’”
    DELETE_DIRECTORY(new MultiLangEnumBridge("deleteDirectory", "删除轻分析分类“%s”",Messages.ProjectName.ABI_THEME)),
    // 新增分类，如“新增轻分析分类‘xxx’”
    NEW_DIRECTORY(new MultiLangEnumBridge("newDirectory", "新增轻分析分类“%s”",Messages.ProjectName.ABI_THEME)),
    // 编辑分类名称，如“编辑轻分析分类‘xxx’名称为‘xxx’”
    RENAME_DIRECTORY(new MultiLangEnumBridge("renameDirectory", "编辑轻分析分类“%1$s”名称为“%2$s”",Messages.ProjectName.ABI_THEME));
	
    /**
     * Set once by the constructor and never reassigned, so each constant keeps the same message
     * bridge for its whole life.
     */
    private final MultiLangEnumBridge opDesc;
    
    private ManageOpLogEnum(MultiLangEnumBridge opDesc) {
    	this.opDesc = opDesc;
    }
    
    /**
     * Callers take the bridge from here to get the localized message before filling in the
     * placeholder arguments.
     */
    public MultiLangEnumBridge getOpDesc(){
    	return this.opDesc;
    }
}
