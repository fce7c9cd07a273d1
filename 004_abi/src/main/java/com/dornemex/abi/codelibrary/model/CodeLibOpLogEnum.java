/*
 * Enumerates the code library's operation-log entries. Each one wraps a message key, a default
 * Chinese format template and the project whose message resources hold it.
 */
package com.dornemex.abi.codelibrary.model;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;

/**
 * 代码领域操作日志记录
 *
 */
public enum CodeLibOpLogEnum {

    /**
     * 新增扩展目录
     */
    NEW_CATEGORY(new MultiLangEnumBridge("codeLibNewCategory", "新增扩展代码库目录“%s”",
        Messages.ProjectName.ABI_BIZ_COMMON)),

    /**
     * 重命名扩展目录
     */
    RENAME_CATEGORY(new MultiLangEnumBridge("codeLibRenameCategory", "重命名扩展代码库目录“%1$s”为“%2$s”",
        Messages.ProjectName.ABI_BIZ_COMMON)),

    /**
     * 删除扩展目录
     */
    DELETE_CATEGORY(new MultiLangEnumBridge("codeLibDeleteCategory", "删除扩展代码库目录“%s”",
        Messages.ProjectName.ABI_BIZ_COMMON)),

    /**
     * 新增代码
     */
    NEW_CODE(new MultiLangEnumBridge("codeLibNewCode", "上传(扩展代码库目录“%1$s”)文件“%2$s”",
        Messages.ProjectName.ABI_BIZ_COMMON)),

    /**
     * 删除代码
     */
    DELETE_CODE(new MultiLangEnumBridge("codeLibDeleteCode", "删除(扩展代码库目录“%1$s”)文件“%2$s”",
        Messages.ProjectName.ABI_BIZ_COMMON));

    /**
     * Numbered placeholders take arguments in order: rename takes the old name and then the new
     * one, and upload and delete take the category first and then the file.
     */
    private final MultiLangEnumBridge opDesc;

    CodeLibOpLogEnum(MultiLangEnumBridge opDesc) {
        this.opDesc = opDesc;
    }

    public MultiLangEnumBridge getOpDesc() {
        return opDesc;
    }
}
