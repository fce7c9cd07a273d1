/*
 * Tree leaf for a dashboard chart that extends the shared resource node with the owning dashboard
 * id, a data source name and a ReferenceMap.
 */
package com.dornemex.abi.newdashboard.model;

public class DashboardChartVO extends AbstractResourceVO{
    private String dsbId;

    private String dataSourceName;

    private ReferenceMap ref;

    /**
     * Fixes the node type to "resource", the same value DashboardReportVO uses, while
     * ResourceDirectoryVO uses "dir" for branch nodes.
     */
    public DashboardChartVO(){
        this.setNodeType("resource");
    }

    public String getDsbId() {
        return dsbId;
    }

    public void setDsbId(String dsbId) {
        this.dsbId = dsbId;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public ReferenceMap getRef() {
        return ref;
    }

    public void setRef(ReferenceMap ref) {
        this.ref = ref;
    }
}
