// Stand-in for the host data warehouse's result columns (com.dornemex.bos.qing.dw.model).
package com.dornemex.bos.qing.dw.model;

import java.util.ArrayList;
import java.util.List;

public class DwTableMeta {

    private final List<DwColumn> columns;

    public DwTableMeta(List<DwColumn> columns) {
        this.columns = new ArrayList<DwColumn>(columns);
    }

    public int getColSize() {
        return columns.size();
    }

    /**
     * @param index 0-based
     */
    public DwColumn getColumn(int index) {
        return columns.get(index);
    }
}
