package com.dornemex.abi.ai.recall.data.provider.dc.model;

import java.util.List;

/**
 * 数据目录资源：表数与表列表
 */
public class CatalogResourceEntity {

    private int tableCount;
    private List<CatalogTableEntity> tables;

    public int getTableCount() {
        return tableCount;
    }

    public void setTableCount(int tableCount) {
        this.tableCount = tableCount;
    }

    public List<CatalogTableEntity> getTables() {
        return tables;
    }

    public void setTables(List<CatalogTableEntity> tables) {
        this.tables = tables;
    }
}
