/*
 * Carries the outcome of one multi-file extraction for a source: a map from entity names to data
 * file names, the box model file, the creation and update times, and a message text.
 */
package com.dornemex.abi.preparedata.model;

import java.util.Date;
import java.util.Map;

/**
 * The result of one multi-file extraction: the data file of each entity (entity name to file
 * name), the box model file and the times of the run.
 */
public class MultiFileDataBO {
	private String sourceId;
	/**
	 * Stored by reference without copying, and null until set, so readers must check it before
	 * iterating.
	 */
	private Map<String, String> dataFile;
	private String boxModelFile;
	/**
	 * Two independent timestamps; nothing here orders or validates them against each other.
	 */
	private Date createTime;
	private Date updateTime;
	private String warmingMessage;

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public Map<String, String> getDataFile() {
		return dataFile;
	}

	public void setDataFile(Map<String, String> dataFile) {
		this.dataFile = dataFile;
	}

	public String getBoxModelFile() {
		return boxModelFile;
	}

	public void setBoxModelFile(String boxModelFile) {
		this.boxModelFile = boxModelFile;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public String getWarmingMessage() {
		return warmingMessage;
	}

	public void setWarmingMessage(String warmingMessage) {
		this.warmingMessage = warmingMessage;
	}
}
