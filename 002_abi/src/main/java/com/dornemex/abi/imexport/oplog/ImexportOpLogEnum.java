/*
 * Defines the operation-log entries for importing and exporting business themes and dashboards
 * into light-analysis category directories, including multi-item export. Each constant wraps a
 * MultiLangEnumBridge built from a message key, a default Chinese text and the ABI_THEME project
 * name. The default texts are format templates with positional placeholders: %1$s is the item
 * name, %2$s the category, and, in the two multi-item entries, %3$s the item count.
 */
package com.dornemex.abi.imexport.oplog;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;

/**
 * 导入导出操作日志
 */
public enum ImexportOpLogEnum {

    /** 导入业务主题到分组目录 **/
    ImportQingAnalysisGroupDirBizTheme(new MultiLangEnumBridge(
            "importQingAnalysisGroupDirBizTheme",
            "导入业务主题“%1$s”（轻分析分类“%2$s”）",
            Messages.ProjectName.ABI_THEME)),
    /** 导入仪表板到分组目录 **/
    ImportQingAnalysisGroupDirDashboard(new MultiLangEnumBridge(
            "importQingAnalysisGroupDirDashboard",
            "导入仪表板“%1$s”（轻分析分类“%2$s”）",
            Messages.ProjectName.ABI_THEME)),
    /** 导出业务主题到分组目录 **/
    ExportQingAnalysisGroupDirBizTheme(new MultiLangEnumBridge(
            "exportQingAnalysisGroupDirBizTheme",
            "导出业务主题“%1$s”（轻分析分类“%2$s”）",
            Messages.ProjectName.ABI_THEME)),
    /** 导出仪表板到分组目录 **/
    ExportQingAnalysisGroupDirDashboard(new MultiLangEnumBridge(
            "exportQingAnalysisGroupDirDashboard",
            "导出仪表盘“%1$s”（轻分析分类“%2$s”）",
            Messages.ProjectName.ABI_THEME)),

    /** 导出业务主题到分组目录(多个) **/
    ExportQingAnalysisGroupsDirBizTheme(new MultiLangEnumBridge(
            "exportQingAnalysisGroupsDirBizTheme",
            "导出业务主题“%1$s”（轻分析分类“%2$s”）等%3$s个业务主题或仪表板",
            Messages.ProjectName.ABI_THEME)),
    /** 导出仪表板到分组目录(多个)  **/
    ExportQingAnalysisGroupsDirDashboard(new MultiLangEnumBridge(
            "exportQingAnalysisGroupsDirDashboard",
            "导出仪表板“%1$s”（轻分析分类“%2$s”）等%3$s个业务主题或仪表板",
            Messages.ProjectName.ABI_THEME));


    /**
     * The localized description for this log entry, assigned once by the constructor.
     */
    private MultiLangEnumBridge opDesc;

    /**
     * Each constant passes its own bridge here, so each entry keeps its own key and template.
     */
    private ImexportOpLogEnum(MultiLangEnumBridge opDesc) {
        this.opDesc = opDesc;
    }

    /**
     * Callers get the bridge itself and fill the template's placeholders.
     */
    public MultiLangEnumBridge getOpDesc() {
        return opDesc;
    }

}
