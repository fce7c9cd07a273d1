/*
 * SQL statements for the chunked chart content table, all keyed by source id.
 */
package com.dornemex.abi.chart.dao;

class ChartContentSqlContent {

    /**
     * Ascending FCONTENTINDEX returns the chunks in the order save wrote them.
     */
    public static final String LOAD_CONTENT_BY_SOURCEID = "SELECT FCONTENT FROM T_ABI_CHART_CONTENT WHERE FSOURCEID=? ORDER BY FCONTENTINDEX ASC";

    public static final String DELETE_CONTENT_BY_SOURCEID = "DELETE FROM T_ABI_CHART_CONTENT WHERE FSOURCEID=?";

    public static final String INSERT_CHART_CONTENT =
            "INSERT INTO T_ABI_CHART_CONTENT (FID, FSOURCEID, FCONTENTINDEX, FCONTENT, FSOURCETYPE) VALUES (?, ?, ?, ?, ?)";
}
