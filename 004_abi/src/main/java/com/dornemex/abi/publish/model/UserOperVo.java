/*
 * Per-user operation values for one publish: user id and name, the publish id, and an
 * Integer-keyed map.
 */
package com.dornemex.abi.publish.model;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("serial")
public class UserOperVo {

	private String userId;
	
	private String userName;
	
	private String publishId;
	
	/**
	 * Starts empty, so getNoOperValueMap is non-null until the setter is given null. The setter
	 * keeps the passed reference without copying.
	 */
	private Map<Integer,Integer> noOperValueMap=new HashMap<Integer, Integer>();

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPublishId() {
		return publishId;
	}

	public void setPublishId(String publishId) {
		this.publishId = publishId;
	}

	public Map<Integer, Integer> getNoOperValueMap() {
		return noOperValueMap;
	}

	public void setNoOperValueMap(Map<Integer, Integer> noOperValueMap) {
		this.noOperValueMap = noOperValueMap;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
