/*
 * Mutable holder linking a publish record to its cloud, its application and two separate menu
 * entries, each kept as an id and number pair. It has no logic beyond plain getters and setters.
 */
package com.dornemex.abi.newpublish.model;

/**
 * 发布与应用菜单关系
 */
public class PublishAppMenuVO {
	//cloud
	private String cloudId;
	private String cloudNumber;
	//应用
	private String appId;
	private String appNumber;
	//菜单 iot 单据类型 即bos
	private String appMenuId;
	/**
	 * The first menu pair is independent of the second, and nothing here requires both parts of a
	 * pair to be set together.
	 */
	private String appMenuNumber;
	//独立菜单 即oat
	private String appMenuId2;
	/**
	 * The second id and number pair is stored apart from the first, so callers choose which menu
	 * to read. Neither pair is checked against the other.
	 */
	private String appMenuNumber2;

	public String getCloudId() {
		return cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudNumber() {
		return cloudNumber;
	}

	public void setCloudNumber(String cloudNumber) {
		this.cloudNumber = cloudNumber;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppNumber() {
		return appNumber;
	}

	public void setAppNumber(String appNumber) {
		this.appNumber = appNumber;
	}

	public String getAppMenuId() {
		return appMenuId;
	}

	public void setAppMenuId(String appMenuId) {
		this.appMenuId = appMenuId;
	}

	public String getAppMenuNumber() {
		return appMenuNumber;
	}

	public void setAppMenuNumber(String appMenuNumber) {
		this.appMenuNumber = appMenuNumber;
	}

	public String getAppMenuId2() {
		return appMenuId2;
	}

	public void setAppMenuId2(String appMenuId2) {
		this.appMenuId2 = appMenuId2;
	}

	public String getAppMenuNumber2() {
		return appMenuNumber2;
	}

	public void setAppMenuNumber2(String appMenuNumber2) {
		this.appMenuNumber2 = appMenuNumber2;
	}
}
