/*
 * Defines the fixed set of operation-log descriptions for publish-management directories, publish
 * records, the card library and scheduled push configurations on several channels. Each constant
 * wraps one MultiLangEnumBridge built from a camelCase lookup key, a Chinese default template and
 * a Messages.ProjectName. Callers reach it through getOpDesc to produce a log text. Templates use
 * positional placeholders in java.util.Formatter syntax, so whoever fills them must pass arguments
 * in the order the template numbers them.
 */
package com.dornemex.abi.publish.oplog;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;

public enum PublishOplogEnum {
	/**
	 * %1$s is the directory's current name and %2$s its new name, so the arguments ("Reports",
	 * "Reports Q") describe renaming Reports to Reports Q.
	 */
	EditDataAnalysisCenterPublishManageDir(
			new MultiLangEnumBridge("editDataAnalysisCenterPublishManageDir", "编辑（数据工作台阅览夹）发布管理目录“%1$s”的名称为“%2$s”",
					Messages.ProjectName.ABI_BIZ_COMMON)),
	newDataAnalysisCenterPublishManageDir(new MultiLangEnumBridge("newDataAnalysisCenterPublishManageDir", "新增（数据工作台阅览夹）发布管理目录“%s”",
			Messages.ProjectName.ABI_BIZ_COMMON)),
	/**
	 * Three slots: %1$s is the containing directory, %2$s the record and %3$s its new name; the
	 * directory comes first even though it appears inside the parentheses of the text.
	 */
	EditQingAnalysisCenterDirPublishLog(new MultiLangEnumBridge("editQingAnalysisCenterDirPublishLog",
			"编辑（数据工作台阅览夹：%1$s）发布记录“%2$s”的名称为“%3$s”", Messages.ProjectName.ABI_BIZ_COMMON)),
	NewQingAnalysisCenterDirPublishLog(new MultiLangEnumBridge("newQingAnalysisCenterDirPublishLog",
			"新增（数据工作台阅览夹：%1$s）发布记录“%2$s”", Messages.ProjectName.ABI_BIZ_COMMON)),
	DeleteQingAnalysisCenterDirPublishLog(new MultiLangEnumBridge("deleteQingAnalysisCenterDirPublishLog",
			"删除（数据工作台阅览夹：%1$s）发布记录“%2$s”", Messages.ProjectName.ABI_BIZ_COMMON)),
	/**
	 * The slots are the record name, the old publish path and the new publish path, in that order.
	 */
	EditDataAnalysisCenterPublishLogPublishMoveParam(
			new MultiLangEnumBridge("editDataAnalysisCenterPublishLogPublishMoveParam",
					"编辑（数据工作台阅览夹）发布记录“%1$s”的发布路径“%2$s”为“%3$s”", Messages.ProjectName.ABI_BIZ_COMMON)),
	/**
	 * Four slots: the record, its new name, the old path and the new path; a caller passing three
	 * arguments would leave %4$s unfilled.
	 */
	EditDataAnalysisCenterPublishLogPublishMoveRenameParam(
			new MultiLangEnumBridge("editDataAnalysisCenterPublishLogPublishMoveRenameParam",
					"编辑（数据工作台阅览夹）发布记录“%1$s”的名称为“%2$s”，发布路径“%3$s”为“%4$s”", Messages.ProjectName.ABI_BIZ_COMMON)),
	/**
	 * A bare %s takes the first argument, so a single record name is enough here.
	 */
	EditDataAnalysisCenterPublishLogSingleParam(
			new MultiLangEnumBridge("editDataAnalysisCenterPublishLogSingleParam", "编辑（数据工作台阅览夹）发布记录“%s”",
					Messages.ProjectName.ABI_BIZ_COMMON)),
	DeleteDataCenterPublishManageDir(new MultiLangEnumBridge("deleteDataCenterPublishManageDir",
			"删除（数据工作台阅览夹）发布管理目录“%s”", Messages.ProjectName.ABI_BIZ_COMMON)),

	// card 库
	NewCardPublishManage(
			new MultiLangEnumBridge("newCardPublishManage", "新增（卡片库）发布管理目录“%s”", Messages.ProjectName.ABI_THEME)),
	/**
	 * Card-library constants are bound to ABI_THEME, while every other group in this enum uses
	 * ABI_BIZ_COMMON.
	 */
	EditCardPublishManage(new MultiLangEnumBridge("editCardPublishManage", "编辑（卡片库）发布管理目录“%1$s”的名称为“%2$s“",
			Messages.ProjectName.ABI_THEME)),
	DeleteCardPublishManage(
			new MultiLangEnumBridge("deleteCardPublishManage", "删除（卡片库）发布管理目录”%s“", Messages.ProjectName.ABI_THEME)),
	EditCardPublishLogPublishMoveParam(new MultiLangEnumBridge("editCardPublishLogPublishMoveParam",
			"编辑（卡片库）发布记录”%1$s“的发布路径”%2$s“为”%3$s“", Messages.ProjectName.ABI_THEME)),
	EditCardPublishLogPublishMoveRenameParam(new MultiLangEnumBridge("editCardPublishLogPublishMoveRenameParam",
			"编辑（卡片库）发布记录”%1$s“的名称为”%2$s“，发布路径”%3$s“为”%4$s“", Messages.ProjectName.ABI_THEME)),
	EditCardPublishLogSingleParam(new MultiLangEnumBridge("editCardPublishLogSingleParam", "编辑（卡片库）发布记录”%s“",
			Messages.ProjectName.ABI_THEME)),
	/**
	 * %1$s is the card library, %2$s the record and %3$s the new name, mirroring the numbering of
	 * EditQingAnalysisCenterDirPublishLog.
	 */
	EditCardPublishLogDir(new MultiLangEnumBridge("editCardPublishLogDir", "编辑（卡片库：%1$s）发布记录”%2$s“的名称为”%3$s“",
			Messages.ProjectName.ABI_THEME)),
	NewCardPublishLogDir(
			new MultiLangEnumBridge("newCardPublishLogDir", "新增（卡片库：%1$s）发布记录”%2$s“", Messages.ProjectName.ABI_THEME)),
	DeleteCardPublishLogDir(new MultiLangEnumBridge("deleteCardPublishLogDir", "删除（卡片库：%1$s）发布记录”%2$s“",
			Messages.ProjectName.ABI_THEME)),

	// 邮件定时推送
	NEW_EMAIL_PUSH_CONFIG(new MultiLangEnumBridge("newEmailPushConfig", "新增邮件定时推送配置“%s”",
			Messages.ProjectName.ABI_BIZ_COMMON)),
	DELETE_EMAIL_PUSH_CONFIG(new MultiLangEnumBridge("deleteEmailPushConfig", "删除邮件定时推送配置“%s”",
			Messages.ProjectName.ABI_BIZ_COMMON)),
	EDIT_EMAIL_PUSH_CONFIG(new MultiLangEnumBridge("editEmailPushConfig", "编辑邮件定时推送配置“%s”的信息",
			Messages.ProjectName.ABI_BIZ_COMMON)),
	EDIT_EMAIL_PUSH_CONFIG_SCHEME(new MultiLangEnumBridge("editEmailPushConfigScheme", "编辑邮件定时推送配置“%s”的推送方案",
			Messages.ProjectName.ABI_BIZ_COMMON)),
	RENAME_EMAIL_PUSH_CONFIG(new MultiLangEnumBridge("renameEmailPushConfig", "编辑邮件定时推送配置“%1$s”的名称为“%2$s”",
			Messages.ProjectName.ABI_BIZ_COMMON)),
	/**
	 * The push detail comes first and the owning configuration second, even though the
	 * configuration is the broader of the two.
	 */
	DELETE_EMAIL_PUSH_LOG(new MultiLangEnumBridge("deleteEmailPushLog", "删除邮件推送明细“%1$s”（邮件定时推送配置”%2$s“）",
			Messages.ProjectName.ABI_BIZ_COMMON)),

	// 云之家
    NEW_CLOUDHUB_PUSH_CONFIG_SCHEME(new MultiLangEnumBridge("newCloudhubPushConfigScheme", "新增云之家定时推送配置“%s”",
            Messages.ProjectName.ABI_BIZ_COMMON)),
    EDIT_CLOUDHUB_PUSH_CONFIG_SCHEME(new MultiLangEnumBridge("editCloudhubPushConfigScheme", "编辑云之家定时推送配置“%s”的推送方案",
            Messages.ProjectName.ABI_BIZ_COMMON)),
    EDIT_CLOUDHUB_PUSH_CONFIG_INFO(new MultiLangEnumBridge("editCloudhubPushConfigInfo", "编辑云之家定时推送配置“%s”的信息",
            Messages.ProjectName.ABI_BIZ_COMMON)),
    /**
     * %1$s is the configuration's current name and %2$s the new one; the other push-channel rename
     * constants use the same order.
     */
    RENAME_CLOUDHUB_PUSH_CONFIG(new MultiLangEnumBridge("renameCloudhubPushConfig", "编辑云之家定时推送配置“%1$s”的名称为“%2$s”",
            Messages.ProjectName.ABI_BIZ_COMMON)),
    DELETE_CLOUDHUB_PUSH_CONFIG(new MultiLangEnumBridge("deleteCloudhubPushConfig", "删除云之家定时推送配置“%s”",
            Messages.ProjectName.ABI_BIZ_COMMON)),
    
    // 钉钉
    NEW_DINGTALK_PUSH_CONFIG_SCHEME(new MultiLangEnumBridge("newDingTalkPushConfigScheme", "新增钉钉定时推送配置“%s”",
            Messages.ProjectName.ABI_BIZ_COMMON)),
    EDIT_DINGTALK_PUSH_CONFIG_SCHEME(new MultiLangEnumBridge("editDingTalkPushConfigScheme", "编辑钉钉定时推送配置“%s”的推送方案",
            Messages.ProjectName.ABI_BIZ_COMMON)),
    EDIT_DINGTALK_PUSH_CONFIG_INFO(new MultiLangEnumBridge("editDingTalkPushConfigInfo", "编辑钉钉定时推送配置“%s”的信息",
            Messages.ProjectName.ABI_BIZ_COMMON)),
    RENAME_DINGTALK_PUSH_CONFIG(new MultiLangEnumBridge("renameDingTalkPushConfig", "编辑钉钉定时推送配置“%1$s”的名称为“%2$s”",
            Messages.ProjectName.ABI_BIZ_COMMON)),
    DELETE_DINGTALK_PUSH_CONFIG(new MultiLangEnumBridge("deleteDingTalkPushConfig", "删除钉钉定时推送配置“%s”",
            Messages.ProjectName.ABI_BIZ_COMMON)),
    
    // 企业微信
    NEW_WECOM_PUSH_CONFIG_SCHEME(new MultiLangEnumBridge("newWeComPushConfigScheme", "新增企业微信定时推送配置“%s”",
            Messages.ProjectName.ABI_BIZ_COMMON)),
    EDIT_WECOM_PUSH_CONFIG_SCHEME(new MultiLangEnumBridge("editWeComPushConfigScheme", "编辑企业微信定时推送配置“%s”的推送方案",
            Messages.ProjectName.ABI_BIZ_COMMON)),
    EDIT_WECOM_PUSH_CONFIG_INFO(new MultiLangEnumBridge("editWeComPushConfigInfo", "编辑企业微信定时推送配置“%s”的信息",
            Messages.ProjectName.ABI_BIZ_COMMON)),
    RENAME_WECOM_PUSH_CONFIG(new MultiLangEnumBridge("renameWeComPushConfig", "编辑企业微信定时推送配置“%1$s”的名称为“%2$s”",
            Messages.ProjectName.ABI_BIZ_COMMON)),
    DELETE_WECOM_PUSH_CONFIG(new MultiLangEnumBridge("deleteWeComPushConfig", "删除企业微信定时推送配置“%s”",
            Messages.ProjectName.ABI_BIZ_COMMON));

	/**
	 * Assigned once per constant in the constructor and never reassigned in this enum, so every
	 * caller of a given constant shares one bridge instance.
	 */
	private MultiLangEnumBridge opDesc;

	/**
	 * Enum constructors are implicitly private and run once per constant when the enum class is
	 * initialised.
	 */
	PublishOplogEnum(MultiLangEnumBridge opDesc) {
		this.opDesc = opDesc;
	}

	/**
	 * Returns the stored reference itself; the key passed to the bridge is a separate string from
	 * name(), so renaming a constant does not change its key.
	 */
	public MultiLangEnumBridge getOpDesc() {
		return opDesc;
	}
}
