/*
 * Response holder for the two resource trees, one for charts and one for reports. Each tree is a
 * list of AbstractResourceVO roots.
 */
package com.dornemex.abi.newdashboard.model;

import java.util.List;

public class DashboardResourceVO {

    /**
     * Roots may be ResourceDirectoryVO branches or leaf nodes, since both extend
     * AbstractResourceVO.
     */
    private List<AbstractResourceVO> chartTree;

    private List<AbstractResourceVO> reportTree;

    public List<AbstractResourceVO> getChartTree() {
        return chartTree;
    }

    public void setChartTree(List<AbstractResourceVO> chartTree) {
        this.chartTree = chartTree;
    }

    public List<AbstractResourceVO> getReportTree() {
        return reportTree;
    }

    public void setReportTree(List<AbstractResourceVO> reportTree) {
        this.reportTree = reportTree;
    }
}
