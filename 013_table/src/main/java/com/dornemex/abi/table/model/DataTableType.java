/*
 * Enumerates the two kinds of data table, each tied to a string code used for lookup and to a
 * multilingual name that getName resolves through its bridge on every call.
 */
package com.dornemex.abi.table.model;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;

public enum DataTableType {

    SOURCE_TABLE("1", new MultiLangEnumBridge("sourceTable", "来源表", Messages.ProjectName.ABI_DATA_TABLE)),

    ANALYSIS_TABLE("2", new MultiLangEnumBridge("analysisTable", "分析表", Messages.ProjectName.ABI_DATA_TABLE));

    private DataTableType(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.nameBridge = name;
    }

    private final String code;

    private final MultiLangEnumBridge nameBridge;

    public String getCode() {
        return code;
    }

    public String getName() {
        return this.nameBridge.getMLS();
    }

    /**
     * Scans values() in order; a null or unmatched code yields null rather than an exception, so
     * "2" gives ANALYSIS_TABLE and "3" gives null.
     */
    public static DataTableType fromCode(String code) {
        if (code == null) {
            return null;
        }
        for (DataTableType type : DataTableType.values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

}
