// Stand-in for the host data warehouse's route key (com.dornemex.bos.qing.dw.model): which
// dataspace a query runs in. A dataspace is a schema of the warehouse database.
package com.dornemex.bos.qing.dw.model;

public class DataspaceRouteKey {

    private final String dataspaceName;

    private DataspaceRouteKey(String dataspaceName) {
        this.dataspaceName = dataspaceName;
    }

    /**
     * @param dataspaceName null or empty for the database's default schema
     */
    public static DataspaceRouteKey routeByDataspaceName(String dataspaceName) {
        return new DataspaceRouteKey(dataspaceName);
    }

    public String getDataspaceName() {
        return dataspaceName;
    }
}
