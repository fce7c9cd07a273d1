/*
 * A HashMap of string keys to string values, with typed accessors. Each setter puts a value under
 * one fixed key and the matching getter reads it back. It stays an ordinary map, so callers can
 * also store or read other keys, and a getter returns null for a key never set. The keys name, id
 * and outerRefKey are public, so outside code can address those entries directly through the map.
 */
package com.dornemex.abi.workbench.model;

import java.util.HashMap;

/**
 * @Description: 封装转换索引对象
 */
public class ReferenceMap extends HashMap<String, String> {

    private static final long serialVersionUID = 6738345165039527248L;

    private static final String KEY_ITEM_UID = "uid";

    /**
     * Same string as Constants.REFTOID, so both constants refer to one map key.
     */
    private static final String KEY_ITEM_REFTOID = "refToId";

    private static final String KEY_ITEM_REFTYPE = "refType";

    private static final String KEY_ITEM_REFTOFULLPATH = "fullPath";

    public static final String KEY_ITEM_NAME = "name";

    /**
     * The ref key is stored under the literal key "id", so getRefKey and get(REF_KEY) return the
     * same value.
     */
    public static final String REF_KEY = "id";

    public static final String OUTER_REF_KEY = "outerRefKey";

    private static final String KEY_ITEM_FILEKEY = "fileKey";

    private static final String KEY_ITEM_SCHEMAID = "schemaId";

    public void setUid(String uid) {
        this.put(KEY_ITEM_UID, uid);
    }

    public String getUid() {
        return this.get(KEY_ITEM_UID);
    }

    public void setRefToId(String refToId) {
        this.put(KEY_ITEM_REFTOID, refToId);
    }

    public String getRefToId() {
        return this.get(KEY_ITEM_REFTOID);
    }

    public void setRefToFullPath(String fullPath) {
        this.put(KEY_ITEM_REFTOFULLPATH, fullPath);
    }

    public String getRefToFullPath() {
        return this.get(KEY_ITEM_REFTOFULLPATH);
    }

    public void setRefType(String refType) {
        this.put(KEY_ITEM_REFTYPE, refType);
    }

    public String getRefType() {
        return this.get(KEY_ITEM_REFTYPE);
    }

    public void setFileKey(String fileKey) {
        this.put(KEY_ITEM_FILEKEY, fileKey);
    }

    public String getFileKey() {
        return this.get(KEY_ITEM_FILEKEY);
    }

    public void setSchemaId(String schemaId) {
        this.put(KEY_ITEM_SCHEMAID, schemaId);
    }

    public String getSchemaId() {
        return this.get(KEY_ITEM_SCHEMAID);
    }

    public void setRefKey(String refKey) {
        this.put(REF_KEY, refKey);
    }

    public String getRefKey() {
        return this.get(REF_KEY);
    }

    public void setOuterRefKey(String outerRefKey) {
        this.put(OUTER_REF_KEY, outerRefKey);
    }

    public String getOuterRefKey() {
        return this.get(OUTER_REF_KEY);
    }

    /**
     * The name lives under the public key name, so getRefName matches get(KEY_ITEM_NAME).
     */
    public String getRefName() {
        return this.get(KEY_ITEM_NAME);
    }

    public void setRefName(String name) {
        this.put(KEY_ITEM_NAME, name);
    }

}
