/*
 * Pairs a QingCenterMenuVO with the display name of the person who published it. Both fields stay
 * null until set, and there is no logic.
 */
package com.dornemex.abi.publish.model;

import com.dornemex.abi.publish.target.analysiscenter.model.QingCenterMenuVO;

public class PublishInfoWithPersonName {
	private QingCenterMenuVO qingCenterMenuVO;
	
	private String publishPersonName;

	public String getPublishPersonName() {
		return publishPersonName;
	}

	public void setPublishPersonName(String publishPersonName) {
		this.publishPersonName = publishPersonName;
	}

	public QingCenterMenuVO getQingCenterMenuVO() {
		return qingCenterMenuVO;
	}

	public void setQingCenterMenuVO(QingCenterMenuVO qingCenterMenuVO) {
		this.qingCenterMenuVO = qingCenterMenuVO;
	}
	
	
}
