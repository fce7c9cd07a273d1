/*
 * Mutable holder that pairs a table resource name with its Meta. Both fields start null and are
 * only set through the plain setters, with no checks.
 */
package com.dornemex.abi.newdashboard.model;

import com.dornemex.abi.core.model.meta.Meta;

public class ChartTableInfo {
    private String tableResourceName;
    private Meta meta;

    public String getTableResourceName() {
        return tableResourceName;
    }

    public void setTableResourceName(String tableResourceName) {
        this.tableResourceName = tableResourceName;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }
}
