/*
 * Holds the SQL for the slice table: insert one slice, select all slices of a source in index
 * order, and delete all slices of a source.
 */
package com.dornemex.abi.newdashboard.dao;

/**
 * 描述： 仪表盘内容表
 */
class DashboardContentSqlContent {
	// 按分片顺序查询指定资源的全部内容
	public static final String LOAD_CONTENT_BY_SOURCEID = "SELECT FCONTENT FROM T_ABI_DSB_CONTENT WHERE FSOURCEID=? "
			+ "ORDER BY FCONTENTINDEX ASC";

	// 删除指定资源的全部内容
	public static final String DELETE_CONTENT_BY_SOURCEID = "DELETE FROM T_ABI_DSB_CONTENT WHERE FSOURCEID=?";

	public static final String INSERT_DASHBOARD_CONTENT =
			"INSERT INTO T_ABI_DSB_CONTENT (FID, FSOURCEID, FCONTENTINDEX, FCONTENT, FSOURCETYPE) " + "VALUES (?, ?, ?, ?, ?)";
}
