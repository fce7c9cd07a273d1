/*
 * Carries a thumbnail info id and a boolean availability flag, which stays false until it is set.
 */
package com.dornemex.abi.publish.thumbnail.model;

public class ThumbnailVO {

	private boolean isConAvailable;

	private String thumbnailInfoId;

	public boolean isConAvailable() {
		return isConAvailable;
	}

	/**
	 * Named as the JavaBean setter for the isConAvailable getter.
	 */
	public void setConAvailable(boolean isConAvailable) {
		this.isConAvailable = isConAvailable;
	}

	public String getThumbnailInfoId() {
		return thumbnailInfoId;
	}

	public void setThumbnailInfoId(String thumbnailInfoId) {
		this.thumbnailInfoId = thumbnailInfoId;
	}

}
