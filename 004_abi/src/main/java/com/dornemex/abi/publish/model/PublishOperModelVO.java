/*
 * Carries a String-keyed operation-value map, a flag for timed data carrying, and a parent
 * PublishVO. No field has an initializer, so the map and parent are null and the flag false until
 * set. Keys here are Strings, unlike the Integer keys in PublishInfoVO.
 */
package com.dornemex.abi.publish.model;

import java.util.Map;

public class PublishOperModelVO {
	/**
	 * 权限信息
	 */
	@SuppressWarnings("serial")
	Map<String,Integer> noOperValueMap;
	
	boolean isTimingCarryData;
	
	private PublishVO parentPublishVo;

	public Map<String, Integer> getNoOperValueMap() {
		return noOperValueMap;
	}

	public void setNoOperValueMap(Map<String, Integer> noOperValueMap) {
		this.noOperValueMap = noOperValueMap;
	}

	public boolean isTimingCarryData() {
		return isTimingCarryData;
	}

	public void setTimingCarryData(boolean isTimingCarryData) {
		this.isTimingCarryData = isTimingCarryData;
	}

	public PublishVO getParentPublishVo() {
		return parentPublishVo;
	}

	public void setParentPublishVo(PublishVO parentPublishVo) {
		this.parentPublishVo = parentPublishVo;
	}
	
	
}
