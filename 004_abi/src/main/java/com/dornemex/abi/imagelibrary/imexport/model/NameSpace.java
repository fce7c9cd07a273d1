/*
 * Maps storage namespaces to string codes "0" to "4". getByCode and getByName scan values() and
 * return null when nothing matches, including null input. toPersistance wraps the constant name in
 * dollar signs, so user gives "$user$".
 */
package com.dornemex.abi.imagelibrary.imexport.model;

/**
 * 存储路径常量
 *
 */
public enum NameSpace {
	/**
	 * 系统级.
	 */
	system("0"),
	/**
	 * 用户级.
	 */
	user("1"),
	/**
	 * 公共用户级.
	 */
	common("2"),
	/**
	 * 用户级门户图片
	 */
	gallery_user("3"),
	/**
	 * 公共用户级门户图片
	 */
	gallery_common("4");

	private String code;

	public String toPersistance() {
		return "$" + name() + "$";
	}

	NameSpace(String value) {
		this.code = value;
	}

	public String getCode() {
		return code;
	}

	public static NameSpace getByCode(String code){
		for(NameSpace nameSpace : values()){
			if(nameSpace.code.equals(code)){
				return nameSpace;
			}
		}
		return null;
	}
	
	public static NameSpace getByName(String name){
		for(NameSpace nameSpace : values()){
			if(nameSpace.name().equals(name)){
				return nameSpace;
			}
		}
		return null;
	}
}
