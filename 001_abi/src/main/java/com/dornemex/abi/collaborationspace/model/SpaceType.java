/*
 * Kinds of space, each with a stored string code, plus lookups from a code or a constant name back
 * to the enum.
 */
package com.dornemex.abi.collaborationspace.model;

import com.dornemex.abi.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 空间类型
 */
public enum SpaceType {

	/**
	 * 协作空间
	 */
	COLLABORATION("0"),

	/**
	 * 个人空间
	 */
	PERSONAL("1"),

	/**
	 * 仓储空间
	 */
	PRESET("2"),

	/**
	 * 通用空间
	 */
	COMMON("3");

	private String value;

	private SpaceType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * Because it uses equals, an unknown code or null returns null instead of throwing.
	 */
	public static SpaceType getByValue(String value) {
		for(SpaceType spaceType:SpaceType.values()) {
			if(spaceType.getValue().equals(value)) {
				return spaceType;
			}
		}
		return null;
	}

	/**
	 * Matches each entry by constant name through valueOf, for example "PERSONAL" and not the code
	 * "1"; an unknown name throws IllegalArgumentException.
	 */
	public static List<SpaceType> getSpaceTypesByValue(List<String> spaceTypeValues) {
		if (CollectionUtils.isEmpty(spaceTypeValues)) {
			return new ArrayList<>(0);
		}
		List<SpaceType> spaceTypes = new ArrayList<>(spaceTypeValues.size());
		for (String spaceTypeValue : spaceTypeValues) {
			spaceTypes.add(SpaceType.valueOf(spaceTypeValue));
		}
		return spaceTypes;
	}
	
	/**
	 * Has the same mapping as getByValue, but a null argument makes the switch throw
	 * NullPointerException.
	 */
	public static SpaceType convertFromValue(String value){
		switch (value) {
			case "0" : {
				return COLLABORATION;
			}
			case "1" : {
				return PERSONAL;
			}
			case "2" : {
				return PRESET;
			}
			case "3" : {
				return COMMON;
			}
		}
		return null;
	}

}
