/*
 * Tree leaf for a dashboard report, with node type "resource".
 */
package com.dornemex.abi.newdashboard.model;

public class DashboardReportVO extends AbstractResourceVO {

    public DashboardReportVO(){
        this.setNodeType("resource");
    }
}
