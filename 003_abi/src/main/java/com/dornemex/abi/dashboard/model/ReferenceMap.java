/*
 * Stores one reference as string entries under fixed keys in a HashMap, so it can be handled as a
 * plain map. uid identifies the reference and is the key DashboardModel matches on; the other
 * accessors read and write the target id, full path, type and file key.
 */
package com.dornemex.abi.dashboard.model;

import java.util.HashMap;

/**
 * 引用映射
 * <br>
 * 用于表示Dashboard模型中的关联关系
 *
 */
public class ReferenceMap extends HashMap<String, String> {
	private static final long serialVersionUID = -7783792917807410691L;

	private static final String KEY_ITEM_UID = "uid";
	private static final String KEY_ITEM_REFTOID = "refToId";
	private static final String KEY_ITEM_REFTYPE = "refType";
	private static final String KEY_ITEM_REFTOFULLPATH = "fullPath";
	private static final String KEY_ITEM_FILEKEY = "fileKey";


	public ReferenceMap() {
	}

	/**
	 * Setting null stores a null value under the key rather than removing the entry.
	 */
	public void setUid(String uid) {
		put(KEY_ITEM_UID, uid);
	}

	public String getUid() {
		return get(KEY_ITEM_UID);
	}

	public void setRefToId(String refToId) {
		put(KEY_ITEM_REFTOID, refToId);
	}

	public String getRefToId() {
		return get(KEY_ITEM_REFTOID);
	}

	public void setRefToFullPath(String fullPath) {
		put(KEY_ITEM_REFTOFULLPATH, fullPath);
	}

	public String getRefToFullPath() {
		return get(KEY_ITEM_REFTOFULLPATH);
	}

	public void setRefType(String refType) {
		put(KEY_ITEM_REFTYPE, refType);
	}

	public String getRefType() {
		return get(KEY_ITEM_REFTYPE);
	}

	public void setFileKey(String fileKey) {
		put(KEY_ITEM_FILEKEY, fileKey);
	}

	public String getFileKey() {
		return get(KEY_ITEM_FILEKEY);
	}

}
