/*
 * Maps operation types to the String codes stored in PublishOperPermissionsPO. The codes do not
 * follow declaration order: SQUARE_LONGER is declared third but has code "0".
 */
package com.dornemex.abi.publish.model;

public enum PublishOperTypeEnum {
	/**
	 * 大屏
	 */
	LONGER("1"),
	/**
	 * 方格
	 */
	SQUARE("2"),
	/**
	* 方格-用户私有大屏
	*/
	SQUARE_LONGER("0"),
	
	/**
	 * 业务目录中的报表模板
	 */
	QING_RPT("3");
	
	private String type;
	private PublishOperTypeEnum(String type){
		this.type=type;
	}
	
	public String getType() {
		return type;
	}

	/**
	 * Linear scan using exact equals, so a null or unknown code returns null. getByName does the
	 * same but ignores case in the name.
	 */
	public static PublishOperTypeEnum getByType(String type){
		for(PublishOperTypeEnum publishOperTypeEnum:PublishOperTypeEnum.values()){
			if(publishOperTypeEnum.getType().equals(type)){
				return publishOperTypeEnum;
			}
		}
		return null;
	}
	
	public static PublishOperTypeEnum getByName(String name){
		for(PublishOperTypeEnum publishOperTypeEnum:PublishOperTypeEnum.values()){
			if(publishOperTypeEnum.name().equalsIgnoreCase(name)){
				return publishOperTypeEnum;
			}
		}
		return null;
	}
}
