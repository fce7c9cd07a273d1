/*
 * Defines the two font-library operation-log entries. Each pairs a key, a default message template
 * and a project scope in a MultiLangEnumBridge, and getValue returns that bridge's getMLS result.
 */
package com.dornemex.abi.fontlibrary.lplog;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;

/**
 * 字体库操作日志类型枚举
 */
public enum FontOpLogEnum {
    DeleteFont(new MultiLangEnumBridge("deleteFont", "删除字体ID：{%s}", Messages.ProjectName.ABI_BIZ_COMMON)),
    /**
     * Positional template: the first argument is the font code, the second the display name.
     */
    NewFontName(new MultiLangEnumBridge("newFontName", "新增字体编码：%1$s，字体显示名称：%2$s", Messages.ProjectName.ABI_BIZ_COMMON));

    private MultiLangEnumBridge opDesc;

    private FontOpLogEnum(MultiLangEnumBridge opDesc) {
        this.opDesc = opDesc;
    }

    public MultiLangEnumBridge getOpDesc() {
        return opDesc;
    }

    public String getValue() {
        return opDesc.getMLS();
    }
}
