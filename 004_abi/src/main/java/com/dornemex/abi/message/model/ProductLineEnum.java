/*
 * Product lines, each with a numeric-string publish line code and a display name; the only lookup
 * offered is by display name.
 */
package com.dornemex.abi.message.model;

public enum ProductLineEnum {

	COSMIC("1", "苍穹"),
	EAS("2", "EAS"),
	GALAXY_ENTERPRISE("3", "星空企业版"),
	GALAXY_STANDARD("4", "星空标准版"),
	KIS_PROFESSIONAL("5", "KIS专业版"),
	KIS_BUSINESS("6", "KIS商贸版"),
	KIS_ULTIMATE("7", "KIS旗舰版"),
	STARS("8", "星辰"),
	WOJIAYUN("9", "我家云");
	
	private String publishLine;
	
	private String productName;
	
	ProductLineEnum(String publishLine, String productName) {
		this.productName = productName;
		this.publishLine = publishLine;
	}
	
	public String getPublishLine() {
		return publishLine;
	}
	
	public String getProductName() {
		return productName;
	}
	
	/**
	 * Exact, case-sensitive match on the display name; returns null for no match or null input.
	 */
	public static ProductLineEnum getByProductName(String productName) {
		
		for (ProductLineEnum productLineEnum : ProductLineEnum.values()) {
			if (productLineEnum.getProductName().equals(productName)) {

				return productLineEnum;
			}
		}
		return null;
	}
}
