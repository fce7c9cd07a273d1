/*
 * Operation-log descriptions for dashboard edits, publish-record edits and push-scheme edits or
 * deletions. Each constant wraps a MultiLangEnumBridge that pairs a message key with a Chinese
 * default template and the ABI_THEME project, so the text can be localized before its placeholders
 * are filled.
 */
package com.dornemex.abi.dashboard.oplog;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;

/**
 * The templates use Formatter-style placeholders. The bare %s constants take one argument. In the
 * numbered templates the arguments go by index, and the order differs:
 * EditQingAnalysisGroupDirDashboard takes the analysis category first and the dashboard second,
 * while the push-scheme edit templates take the dashboard first, then the category, then the
 * scheme. Callers must match the order of the constant they use.
 */
public enum DashboardOpLogEnum {
    /**
     * 编辑（轻分析分类“%1$s”）仪表板“%2$s”
     */
    EditQingAnalysisGroupDirDashboard(new MultiLangEnumBridge("editQingAnalysisGroupDirDashboard", "编辑（轻分析分类“%1$s”）仪表板“%2$s”", Messages.ProjectName.ABI_THEME)),

    /**
     * 编辑（轻分析分类“%1$s”）的邮件推送方案“%2$s”仪表板
     */
    EditQingAnalysisEmailGroupDirDashboard(new MultiLangEnumBridge("editQingAnalysisEmailGroupDirDashboard", "编辑（轻分析分类“%1$s”）的邮件推送方案“%2$s”仪表板", Messages.ProjectName.ABI_THEME)),
    /**
     * 编辑（应用菜单：%s）发布记录
     */
    EditAppMenuPublishRecordDir(new MultiLangEnumBridge("editAppMenuPublishRecordDir", "编辑（应用菜单：%s）发布记录", Messages.ProjectName.ABI_THEME)),

    /**
     * 编辑（数据工作台阅览夹：%s）发布记录
     */
    EditAnalysisCenterPublishRecordDir(new MultiLangEnumBridge("editAnalysisCenterPublishRecordDir", "编辑（数据工作台阅览夹：%s）发布记录", Messages.ProjectName.ABI_THEME)),

    /**
     * 编辑（移动轻应用：%s）发布记录
     */
    EditLappPublishRecordDir(new MultiLangEnumBridge("editLappPublishRecordDir", "编辑（移动轻应用：%s）发布记录", Messages.ProjectName.ABI_THEME)),

    /**
     * 编辑（卡片库：%s）发布记录
     */
    EditCardPublishRecordDir(new MultiLangEnumBridge("editCardPublishRecordDir", "编辑（卡片库：%s）发布记录", Messages.ProjectName.ABI_THEME)),

    /** “编辑仪表板“%1$s”（轻分析分类“%2$s”)的企业微信推送方案”%3$s“ */
    EDIT_DASHBOARD_WECOM_PUSH_SCHEME(new MultiLangEnumBridge("editDashboardWeComPushScheme", "编辑仪表板“%1$s”（轻分析分类“%2$s”）的企业微信推送方案”%3$s“", Messages.ProjectName.ABI_THEME)),

    /** “删除企业微信推送明细“%1$s”(企业微信定时推送配置”%2$s“） */
    DELETE_DASHBOARD_WECOM_PUSH_LOG(new MultiLangEnumBridge("deleteDashboardWeComPushLog", "删除企业微信推送明细“%1$s”（企业微信定时推送配置”%2$s“）", Messages.ProjectName.ABI_THEME)),

    /** “编辑仪表板“%1$s”（轻分析分类“%2$s”)的云之家推送方案”%3$s“ */
    EDIT_DASHBOARD_CloudHub_PUSH_SCHEME(new MultiLangEnumBridge("editDashboardCloudHubPushScheme", "编辑仪表板“%1$s”（轻分析分类“%2$s”）的云之家推送方案”%3$s“", Messages.ProjectName.ABI_THEME)),

    /** "删除云之家推送明细“%1$s”(云之家定时推送配置”%2$s“）" */
    DELETE_DASHBOARD_CloudHub_PUSH_LOG(new MultiLangEnumBridge("deleteDashboardCloudHubPushLog", "删除云之家推送明细“%1$s”（云之家定时推送配置”%2$s“）", Messages.ProjectName.ABI_THEME)),

    /** “编辑仪表板“%1$s”（轻分析分类“%2$s”)的钉钉推送方案”%3$s“ */
    EDIT_DASHBOARD_DingTalk_PUSH_SCHEME(new MultiLangEnumBridge("editDashboardDingTalkPushScheme", "编辑仪表板“%1$s”（轻分析分类“%2$s”）的钉钉推送方案”%3$s“", Messages.ProjectName.ABI_THEME)),

    /** "删除钉钉推送明细“%1$s”(钉钉定时推送配置”%2$s“）" */
    DELETE_DASHBOARD_DingTalk_PUSH_LOG(new MultiLangEnumBridge("deleteDashboardDingTalkPushLog", "删除钉钉推送明细“%1$s”（钉钉定时推送配置”%2$s“）", Messages.ProjectName.ABI_THEME)),;

    /**
     * Assigned only in the constructor, and each constant holds its own bridge built in its
     * declaration.
     */
    private MultiLangEnumBridge opDesc;

    DashboardOpLogEnum(MultiLangEnumBridge opDesc) {
        this.opDesc = opDesc;
    }

    /**
     * Returns the shared bridge instance itself, so every caller sees the same object for a given
     * constant.
     */
    public MultiLangEnumBridge getOpDesc() {
        return opDesc;
    }
}
