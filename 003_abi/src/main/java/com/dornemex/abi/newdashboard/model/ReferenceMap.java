/*
 * Stores one reference record as string entries of a HashMap, so it can go wherever a plain string
 * map is expected, with typed setters and getters over fixed keys. Each setter overwrites its key,
 * and a getter returns null when its key was never set.
 */
package com.dornemex.abi.newdashboard.model;

import java.util.HashMap;

/**
 * 引用关系的存储结构
 */
public class ReferenceMap extends HashMap<String, String> {
    private static final long serialVersionUID = -7783792917807410691L;

    private final static String KEY_ITEM_UID = "uid";
    private final static String KEY_ITEM_REFTOID = "refToId";
    private final static String KEY_ITEM_REFTYPE = "refType";
    private final static String KEY_ITEM_REFTOFULLPATH = "fullPath";
    private final static String KEY_ITEM_FILEKEY = "fileKey";
    /**
     * This key is public and has no accessor here, so callers put and get the table id through the
     * map methods directly.
     */
    public final static String KEY_TABLE_ID = "tableId";

    public void setUid(String uid) {
        this.put(KEY_ITEM_UID, uid);
    }

    public String getUid() {
        return this.get((Object) KEY_ITEM_UID);
    }

    public void setRefToId(String refToId) {
        this.put(KEY_ITEM_REFTOID, refToId);
    }

    public String getRefToId() {
        return this.get((Object) KEY_ITEM_REFTOID);
    }
    public void setRefToFullPath(String fullPath) {
        this.put(KEY_ITEM_REFTOFULLPATH, fullPath);
    }
    public String getRefToFullPath() {
        return this.get((Object) KEY_ITEM_REFTOFULLPATH);
    }
    public void setRefType(String refType) {
        this.put(KEY_ITEM_REFTYPE, refType);
    }

    public String getRefType() {
        return this.get((Object) KEY_ITEM_REFTYPE);
    }
    
    public void setFileKey(String fileKey) {
        this.put(KEY_ITEM_FILEKEY, fileKey);
    }

    public String getFileKey() {
        return this.get((Object) KEY_ITEM_FILEKEY);
    }
}
