/*
 * Links three application id strings, the enum constants and their single-digit app type codes.
 * Lookups go in both directions and return null when nothing matches.
 */
package com.dornemex.abi.message.model;

import java.util.HashMap;
import java.util.Map;

public enum AppTypeEnum {

	qing("0"),
	qing_rpt("1"),
	qing_modeler("2"),
	;
	private String appType;
	
	public static final String QING_APPID="qing";
	public static final String QING_REPORT_APPID="qing_rpt";
	public static final String QING_MODELER_APPID="qing_modeler";
	public static final Map<String, AppTypeEnum> APPID_APPTYPE_MAP;
	
	static {
		APPID_APPTYPE_MAP = new HashMap<String,AppTypeEnum>(16);
		APPID_APPTYPE_MAP.put(QING_APPID, qing);
		APPID_APPTYPE_MAP.put(QING_REPORT_APPID, qing_rpt);
		APPID_APPTYPE_MAP.put(QING_MODELER_APPID, qing_modeler);
	}
	
	AppTypeEnum(String appType){
		
		this.appType = appType;
	}

	public String getAppType() {
		return appType;
	}

	/**
	 * Changes the code on the shared constant for the whole JVM, and getByAppType sees the change.
	 */
	public void setAppType(String appType) {
		this.appType = appType;
	}
	
	/**
	 * Linear scan over the constants; a null or unknown code returns null.
	 */
	public static AppTypeEnum getByAppType(String appType) {
		for (AppTypeEnum app : AppTypeEnum.values()) {
			if(app.getAppType().equals(appType)) {
				return app;
			}
		}
		return null;
	}
	
	/**
	 * Map lookup by id string; for example, "qing_rpt" gives qing_rpt, whose code is "1".
	 */
	public static AppTypeEnum getByAppId(String appId) {
		return APPID_APPTYPE_MAP.get(appId);
	}
}
