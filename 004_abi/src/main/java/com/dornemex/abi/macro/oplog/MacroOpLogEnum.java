/*
 * Defines the fixed set of macro operation-log entries. Each constant wraps a MultiLangEnumBridge
 * holding a message key, a default text and the message project it belongs to. Callers read it
 * through getOpDesc. Entries whose text has %1$s/%2$s or %s placeholders expect that many format
 * arguments, supplied in placeholder order.
 */
package com.dornemex.abi.macro.oplog;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;

public enum MacroOpLogEnum {

    DeleteMacro(new MultiLangEnumBridge("deleteMacro",
            "删除宏定义", Messages.ProjectName.ABI_BIZ_COMMON)),
    NewMacro(new MultiLangEnumBridge("newMacro",
            "新增宏定义", Messages.ProjectName.ABI_BIZ_COMMON)),
    EditMacro(new MultiLangEnumBridge("editMacro",
            "编辑宏定义", Messages.ProjectName.ABI_BIZ_COMMON)),
    /**
     * The text takes two positional arguments, %1$s then %2$s, so callers must pass exactly two
     * values in that order.
     */
    EditMacroRenameParam(new MultiLangEnumBridge("editMacroRenameParam",
            "编辑宏定义”%1$s“名称为”%2$s“", Messages.ProjectName.ABI_BIZ_COMMON)),
    /**
     * Two positional arguments again. The second fills the slot after the first, so swapping them
     * garbles the rendered log text.
     */
    ExportMacroMultiParam(new MultiLangEnumBridge("exportMacroMultiParam",
            "导出宏定义”%1$s“等%2$s项", Messages.ProjectName.ABI_BIZ_COMMON)),
    ExportMacroSingleParam(new MultiLangEnumBridge("exportMacroSingleParam",
            "导出宏定义”%s“", Messages.ProjectName.ABI_BIZ_COMMON));

    /**
     * Set once by the constructor and never reassigned in the code shown, so every constant keeps
     * the bridge it was declared with.
     */
    private MultiLangEnumBridge opDesc;

    MacroOpLogEnum(MultiLangEnumBridge opDesc) {
        this.opDesc = opDesc;
    }

    public MultiLangEnumBridge getOpDesc() {
        return opDesc;
    }
}
