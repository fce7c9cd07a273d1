/*
 * A map of named style properties kept in insertion order. set drops the key when given null, so a
 * null value and an absent key never differ. copy makes a new Style with the same entries.
 */
package com.dornemex.abi.core.model.exhibition.common;

import java.util.LinkedHashMap;

/**
 * 展示样式：样式名到取值（如 fontFamily、fontSize、bold、color、align），按内容相等以便共用同一个样式索引
 */
public class Style extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public void set(String key, Object value) {
        if (value == null) {
            remove(key);
        } else {
            put(key, value);
        }
    }

    public void setAlign(String align) {
        set("align", align);
    }

    public Style copy() {
        Style inst = new Style();
        inst.putAll(this);
        return inst;
    }
}
