/*
 * Mutable holder for one chart row: the chart resource's id and name, a data source name, a
 * directory id and name, and the creation times of the chart and of that directory. Every field
 * starts null, and the accessors do no checking or copying. A Timestamp passed to a setter is
 * therefore the same object its getter later returns.
 */
package com.dornemex.abi.resource.model;

import java.sql.Timestamp;

public class SubjectChartVO {
	private String resourceId;
	private String resourceName;
	private String dataSourceName;
	private String resourceDirectoryId;
	private String resourceDirectoryName;
	private Timestamp createTime;
	private Timestamp directoryCreateTime;

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public String getResourceDirectoryId() {
		return resourceDirectoryId;
	}

	public void setResourceDirectoryId(String resourceDirectoryId) {
		this.resourceDirectoryId = resourceDirectoryId;
	}

	public String getResourceDirectoryName() {
		return resourceDirectoryName;
	}

	public void setResourceDirectoryName(String resourceDirectoryName) {
		this.resourceDirectoryName = resourceDirectoryName;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public Timestamp getDirectoryCreateTime() {
		return directoryCreateTime;
	}

	public void setDirectoryCreateTime(Timestamp directoryCreateTime) {
		this.directoryCreateTime = directoryCreateTime;
	}
}
