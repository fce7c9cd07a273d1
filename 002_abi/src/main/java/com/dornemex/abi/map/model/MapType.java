/*
 * Enumerates map kinds, now only Map with code 0, persisted as that code's string.
 */
package com.dornemex.abi.map.model;

public enum MapType {

	Map(0);

	private int type;

	MapType(int type) {
		this.type = type;
	}

	/**
	 * Any code other than 0 yields null.
	 */
	public static MapType getMapType(int type) {
		switch (type) {
		case 0:
			return MapType.Map;
		default:
			return null;
		}
	}

	public String toPersistance() {
		return String.valueOf(type);
	}

}
