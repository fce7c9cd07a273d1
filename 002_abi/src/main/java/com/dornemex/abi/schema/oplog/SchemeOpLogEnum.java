/*
 * Defines the fixed set of operation-log messages for creating, editing, renaming, deleting and
 * publishing analysis schemes. Each constant wraps one MultiLangEnumBridge built from three
 * things: a lookup key, a Chinese default template and the ABI_THEME project. Callers read that
 * bridge through getOpDesc and supply the values for the template. The templates use positional
 * specifiers such as %1$s, so the caller's values must follow the numbered order shown in each
 * template.
 */
package com.dornemex.abi.schema.oplog;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;

/**
 * 方案相关的操作日志枚举
 */
public enum SchemeOpLogEnum {

    /**
     * Publish-log templates take three values: %1$s is the publish record name, %2$s is the
     * publish scheme name and %3$s is the target container. Each NEW/EDIT pair differs only in its
     * leading verb. The pairs differ from one another only in the container label. The keys do not
     * share one casing rule (compare newAPPMenuPublishLog with newAppMenuScheme), so a key cannot
     * be derived from its constant name and must be matched exactly as written.
     */
    NEW_CARD_PUBLISH_LOG(new MultiLangEnumBridge(
            "newCardPublishLog",
            "新增发布记录“%1$s”的发布方案“%2$s”（卡片库：“%3$s”）",
            Messages.ProjectName.ABI_THEME)),
    EDIT_CARD_PUBLISH_LOG(new MultiLangEnumBridge(
            "editCardPublishLog",
            "编辑发布记录“%1$s”的发布方案“%2$s”（卡片库：“%3$s”）",
            Messages.ProjectName.ABI_THEME)),
    NEW_WORKBENCH_PUBLISH_LOG(new MultiLangEnumBridge(
            "newWorkbenchPublishLog",
            "新增发布记录“%1$s”的发布方案“%2$s”（数据工作台阅览夹：“%3$s”）",
            Messages.ProjectName.ABI_THEME)),
    EDIT_WORKBENCH_PUBLISH_LOG(new MultiLangEnumBridge(
            "editWorkbenchPublishLog",
            "编辑发布记录“%1$s”的发布方案“%2$s”（数据工作台阅览夹：“%3$s”）",
            Messages.ProjectName.ABI_THEME)),
    NEW_MOBILE_PUBLISH_LOG(new MultiLangEnumBridge(
            "newMobilePublishLog",
            "新增发布记录“%1$s”的发布方案“%2$s”（移动轻应用：“%3$s”）",
            Messages.ProjectName.ABI_THEME)),
    EDIT_MOBILE_PUBLISH_LOG(new MultiLangEnumBridge(
            "editMobilePublishLog",
            "编辑发布记录“%1$s”的发布方案“%2$s”（移动轻应用：“%3$s”）",
            Messages.ProjectName.ABI_THEME)),
    NEW_APPMENU_PUBLISH_LOG(new MultiLangEnumBridge(
            "newAPPMenuPublishLog",
            "新增发布记录“%1$s”的发布方案“%2$s”（应用菜单：“%3$s”）",
            Messages.ProjectName.ABI_THEME)),
    EDIT_APPMENU_PUBLISH_LOG(new MultiLangEnumBridge(
            "editAPPMenuPublishLog",
            "编辑发布记录“%1$s”的发布方案“%2$s”（应用菜单：“%3$s”）",
            Messages.ProjectName.ABI_THEME)),
    /**
     * Workbench scheme templates take the scheme name and the workbench folder name. The rename
     * template inserts the new name as %2$s, which moves the folder name to %3$s, so callers need
     * a different argument list for rename.
     */
    NEW_WORKBENCH_SCHEME(new MultiLangEnumBridge(
            "newWorkbenchScheme",
            "新增分析方案“%1$s”（数据工作台阅览夹：“%2$s”）",
            Messages.ProjectName.ABI_THEME)),
    EDIT_WORKBENCH_SCHEME(new MultiLangEnumBridge(
            "editWorkbenchScheme",
            "编辑分析方案“%1$s”（数据工作台阅览夹：“%2$s”）",
            Messages.ProjectName.ABI_THEME)),
    RENAME_WORKBENCH_SCHEME(new MultiLangEnumBridge(
            "renameWorkbenchScheme",
            "编辑分析方案“%1$s”名称为“%2$s”（数据工作台阅览夹：“%3$s”）",
            Messages.ProjectName.ABI_THEME)),
    DELETE_WORKBENCH_SCHEME(new MultiLangEnumBridge(
            "deleteWorkbenchScheme",
            "删除分析方案“%1$s”（数据工作台阅览夹：“%2$s”）",
            Messages.ProjectName.ABI_THEME)),
    /**
     * Theme analysis templates take the scheme name, the category and the business subject, for
     * example ("S", "C", "T"). The rename variant takes four values: old name, new name, category
     * and subject.
     */
    NEW_THEME_ANALYSIS_SCHEME(new MultiLangEnumBridge(
            "newThemeAnalysisScheme",
            "新增分析方案“%1$s”（轻分析分类“%2$s”/业务主题“%3$s”/数据分析）",
            Messages.ProjectName.ABI_THEME)),
    EDIT_THEME_ANALYSIS_SCHEME(new MultiLangEnumBridge(
            "editThemeAnalysisScheme",
            "编辑分析方案“%1$s”（轻分析分类“%2$s”/业务主题“%3$s”/数据分析）",
            Messages.ProjectName.ABI_THEME)),
    RENAME_THEME_ANALYSIS_SCHEME(new MultiLangEnumBridge(
            "renameThemeAnalysisScheme",
            "编辑分析方案“%1$s”名称为“%2$s”（轻分析分类“%3$s”/业务主题“%4$s”/数据分析）",
            Messages.ProjectName.ABI_THEME)),
    DELETE_THEME_ANALYSIS_SCHEME(new MultiLangEnumBridge(
            "deleteThemeAnalysisScheme",
            "删除分析方案“%1$s”（轻分析分类“%2$s”/业务主题“%3$s”/数据分析）",
            Messages.ProjectName.ABI_THEME)),
    /**
     * This group has the same argument layout as the theme analysis group. Only the trailing label
     * after the last slash differs.
     */
    NEW_THEME_SQUARE_SCHEME(new MultiLangEnumBridge(
            "newThemeSquareScheme",
            "新增分析方案“%1$s”（轻分析分类“%2$s”/业务主题“%3$s”/数据斗方）",
            Messages.ProjectName.ABI_THEME)),
    EDIT_THEME_SQUARE_SCHEME(new MultiLangEnumBridge(
            "editThemeSquareScheme",
            "编辑分析方案“%1$s”（轻分析分类“%2$s”/业务主题“%3$s”/数据斗方）",
            Messages.ProjectName.ABI_THEME)),
    RENAME_THEME_SQUARE_SCHEME(new MultiLangEnumBridge(
            "renameThemeSquareScheme",
            "编辑分析方案“%1$s”名称为“%2$s”（轻分析分类“%3$s”/业务主题“%4$s”/数据斗方）",
            Messages.ProjectName.ABI_THEME)),
    DELETE_THEME_SQUARE_SCHEME(new MultiLangEnumBridge(
            "deleteThemeSquareScheme",
            "删除分析方案“%1$s”（轻分析分类“%2$s”/业务主题“%3$s”/数据斗方）",
            Messages.ProjectName.ABI_THEME)),
    /**
     * App-menu templates take the scheme name and the menu name. The rename variant puts the new
     * name second and the menu name third.
     */
    NEW_APPMENU_SCHEME(new MultiLangEnumBridge(
            "newAppMenuScheme",
            "新增分析方案“%1$s”（应用菜单：“%2$s”）",
            Messages.ProjectName.ABI_THEME)),
    EDIT_APPMENU_SCHEME(new MultiLangEnumBridge(
            "editAppMenuScheme",
            "编辑分析方案“%1$s”（应用菜单：“%2$s”）",
            Messages.ProjectName.ABI_THEME)),
    RENAME_APPMENU_SCHEME(new MultiLangEnumBridge(
            "renameAppMenuScheme",
            "编辑分析方案“%1$s”名称为“%2$s”（应用菜单：“%3$s”）",
            Messages.ProjectName.ABI_THEME)),
    DELETE_APPMENU_SCHEME(new MultiLangEnumBridge(
            "deleteAppMenuScheme",
            "删除分析方案“%1$s”（应用菜单：“%2$s”）",
            Messages.ProjectName.ABI_THEME)),
    /**
     * In the embedded templates, %2$s (or %3$s for rename) is not wrapped in quotation marks. The
     * caller therefore supplies the whole location text, not a single quoted name.
     */
    NEW_EMBED_DATA_SQUARE_SCHEME(new MultiLangEnumBridge(
            "newEmbedDataSquareScheme",
            "新增分析方案“%1$s”（%2$s/数据斗方）",
            Messages.ProjectName.ABI_THEME)),
    EDIT_EMBED_DATA_SQUARE_SCHEME(new MultiLangEnumBridge(
            "editEmbedDataSquareScheme",
            "编辑分析方案“%1$s”（%2$s/数据斗方）",
            Messages.ProjectName.ABI_THEME)),
    RENAME_EMBED_DATA_SQUARE_SCHEME(new MultiLangEnumBridge(
            "renameEmbedDataSquareScheme",
            "编辑分析方案“%1$s”名称为“%2$s”（%3$s/数据斗方）",
            Messages.ProjectName.ABI_THEME)),
    DELETE_EMBED_DATA_SQUARE_SCHEME(new MultiLangEnumBridge(
            "deleteEmbedDataSquareScheme",
            "删除分析方案“%1$s”（%2$s/数据斗方）",
            Messages.ProjectName.ABI_THEME)),
    NEW_EMBED_DATA_ANALYSIS_SCHEME(new MultiLangEnumBridge(
            "newEmbedDataAnalysisScheme",
            "新增分析方案“%1$s”（%2$s/数据分析）",
            Messages.ProjectName.ABI_THEME)),
    EDIT_EMBED_DATA_ANALYSIS_SCHEME(new MultiLangEnumBridge(
            "editEmbedDataAnalysisScheme",
            "编辑分析方案“%1$s”（%2$s/数据分析）",
            Messages.ProjectName.ABI_THEME)),
    RENAME_EMBED_DATA_ANALYSIS_SCHEME(new MultiLangEnumBridge(
            "renameEmbedDataAnalysisScheme",
            "编辑分析方案“%1$s”名称为“%2$s”（%3$s/数据分析）",
            Messages.ProjectName.ABI_THEME)),
    DELETE_EMBED_DATA_ANALYSIS_SCHEME(new MultiLangEnumBridge(
            "deleteEmbedDataAnalysisScheme",
            "删除分析方案“%1$s”（%2$s/数据分析）",
            Messages.ProjectName.ABI_THEME));

    /**
     * Set once per constant when the enum class is initialised and never reassigned.
     */
    private final MultiLangEnumBridge opDesc;

    SchemeOpLogEnum(MultiLangEnumBridge opDesc) {
        this.opDesc = opDesc;
    }

    /**
     * Returns the bridge stored for this constant, so each call on the same constant yields the
     * same instance.
     */
    public MultiLangEnumBridge getOpDesc() {
        return opDesc;
    }
}
