/*
 * Lists the supported driver versions, which are stored by constant name; fromPersistance turns an
 * unknown or null name into a RuntimeException carrying that name.
 */
package com.dornemex.abi.data.domain.source.db.impl;

/**
 * <ul>
 * <li>高斯不同版本驱动类型</li>
 * </ul>
 */
public enum GaussDBVersionEnum {
	GaussDB100,
	GaussDB200,
	GaussDB300;
	
	public String toPersistance() {
		return this.name();
	}
	
	public static GaussDBVersionEnum fromPersistance(String name) {
		try {
		return GaussDBVersionEnum.valueOf(name);
		}catch(Exception e) {
			throw new RuntimeException("Unknown Gauss DbVersion:" + name, e);
		}
	}
}
