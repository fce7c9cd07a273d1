/*
 * Wraps the caller's field map without copying it, so setValue changes that map directly. A
 * processor reads and writes values by field name and may mark the row deleted; flushToMap copies
 * the current values out.
 */
package com.dornemex.abi.api.customtable.model;

import java.util.Map;

/**
 * 交给行处理器的一行数据：按字段名读写字段值，处理后写回为字段名到值的映射
 */
public class TableRowObject {

    private final Map<String, FieldData> fieldDatas;

    private boolean deleted;

    public TableRowObject(Map<String, FieldData> fieldDatas) {
        this.fieldDatas = fieldDatas;
    }

    public Object getValue(String fieldName) {
        FieldData fieldData = fieldDatas.get(fieldName);
        // An unknown field reads as null, just like a field whose value is null.
        return fieldData == null ? null : fieldData.getValue();
    }

    public void setValue(String fieldName, Object value) {
        FieldData fieldData = fieldDatas.get(fieldName);
        if (fieldData == null) {
            // An unknown name adds a new entry, so a processor can add fields that flushToMap will
            // then write.
            fieldDatas.put(fieldName, new FieldData(fieldName, value));
        } else {
            fieldData.setValue(value);
        }
    }

    public void flushToMap(Map<String, Object> data) {
        for (Map.Entry<String, FieldData> entry : fieldDatas.entrySet()) {
            // Overwrites matching keys in data and leaves its other keys untouched; a null
            // FieldData entry is written as a null value.
            data.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().getValue());
        }
    }

    /**
     * @param deleted 行是否被过滤掉
     */
    public void notifyRowDeleteState(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
