/*
 * Lists the four kinds of image category with string codes "0" to "3" and answers whether a kind
 * is public or a gallery, either from the constant or from its code. It also finds a kind by code,
 * by constant name or from a NameSpace.
 */
package com.dornemex.abi.imagelibrary.model;

import com.dornemex.abi.imagelibrary.imexport.model.NameSpace;
import com.dornemex.abi.util.StringUtils;

/**
 * 图形目录类型枚举
 * 
 */

public enum CategoryTypeEnum {
	
	PRIVATE("0"), // 个人图形类别
	PUBLIC("1"), //公共库
	/**
	 * 个人级门户类别
	 */
	PRIVATEGALLERY("2"), // 个人门户库
	/**
	 * 公共级门户类别
	 */
	PUBLICGALLERY("3"), //公共门户库
	;

	private String type;

	CategoryTypeEnum(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * 是否是公共目录
	 */
	public boolean isPublic() {
		return PUBLIC == this || PUBLICGALLERY == this;
	}

	/**
	 * 是否是公共目录
	 */
	public static boolean isPublic(String ftype) {
		if (StringUtils.isEmpty(ftype)) {
			return false;
		}

		return ftype.equals(PUBLIC.getType()) || ftype.equals(PUBLICGALLERY.getType());
	}

	/**
	 * 是否是门户目录
	 */
	public boolean isGallery() {
		return PRIVATEGALLERY == this || PUBLICGALLERY == this;
	}

	/**
	 * 是否是门户目录
	 */
	public static boolean isGallery(String ftype) {
		if (StringUtils.isEmpty(ftype)) {
			return false;
		}

		return ftype.equals(PRIVATEGALLERY.getType()) || ftype.equals(PUBLICGALLERY.getType());
	}

	/**
	 * Null or unknown codes return null, since no stored code equals them.
	 */
	public static CategoryTypeEnum getByType(String type) {
		for (CategoryTypeEnum categoryType : CategoryTypeEnum.values()) {
			if (categoryType.type.equals(type)) {
				return categoryType;
			}
		}
		return null;
	}

	public static CategoryTypeEnum getByName(String name) {
		for (CategoryTypeEnum categoryType : CategoryTypeEnum.values()) {
			if (categoryType.name().equals(name)) {
				return categoryType;
			}
		}
		return null;
	}

	/**
	 * The codes of NameSpace and this enum do not line up: NameSpace gallery_user has code "3" but
	 * maps to PRIVATEGALLERY with code "2", so convert through this method rather than by code.
	 * Null yields null.
	 */
	public static CategoryTypeEnum getByNameSpace(NameSpace nameSpace) {
		// 用户级
		if(NameSpace.user == nameSpace) {
			return CategoryTypeEnum.PRIVATE;
		}
		
		// 公共级
		if(NameSpace.system == nameSpace || NameSpace.common == nameSpace) {
			return CategoryTypeEnum.PUBLIC;
		}
		
		// 个人门户级
		if(NameSpace.gallery_user == nameSpace) {
			return CategoryTypeEnum.PRIVATEGALLERY;
		}
		
		// 公共门户级
		if(NameSpace.gallery_common == nameSpace) {
			return CategoryTypeEnum.PUBLICGALLERY;
		}
		
		return null;
	}
}
