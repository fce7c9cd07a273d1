/*
 * Plain mutable holder for a thumbnail's id, the configId it belongs to, and six integer position
 * and size values. It has no logic of its own, and unset ints read as zero.
 */
package com.dornemex.abi.publish.target.lapp.model;

/**
 * 
 * 推送缩略图vo
 * 
 */
public class PushThumbnailInfoModel {

	private String id;
	
	private String configId;

	/**
	 * The ape and sco values are stored exactly as given, with no range checks, so zero or
	 * negative numbers pass through unchanged.
	 */
	private int apeWidth;
	
	private int apeHeight;

	private int scoLeft;

	private int scoTop;

	private int apeLeft;
	
	private int apeTop;

	public int getApeWidth() {
		return apeWidth;
	}

	public void setApeWidth(int apeWidth) {
		this.apeWidth = apeWidth;
	}

	public int getApeHeight() {
		return apeHeight;
	}

	public void setApeHeight(int apeHeight) {
		this.apeHeight = apeHeight;
	}

	public int getScoLeft() {
		return scoLeft;
	}

	public void setScoLeft(int scoLeft) {
		this.scoLeft = scoLeft;
	}

	public int getScoTop() {
		return scoTop;
	}

	public void setScoTop(int scoTop) {
		this.scoTop = scoTop;
	}

	public int getApeLeft() {
		return apeLeft;
	}

	public void setApeLeft(int apeLeft) {
		this.apeLeft = apeLeft;
	}

	public int getApeTop() {
		return apeTop;
	}

	public void setApeTop(int apeTop) {
		this.apeTop = apeTop;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getConfigId() {
		return configId;
	}

	public void setConfigId(String configId) {
		this.configId = configId;
	}
	

}
