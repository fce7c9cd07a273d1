package com.dornemex.abi.datasource.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 多维度查询中用于保证返回数据唯一性的复合键
 * 重写了该类对应的hashcode和equals方法
 */
public class DistinctCompositeKey {
    /**
     * Only member values go into the hash, summed so iteration order does not matter, and key names do not. A
     * null member hashes like "".
     */
    private Map<String, Object> _dims = new HashMap<>();
    private int _hashCode;
    private boolean _isDirty = true;

    public DistinctCompositeKey() {
    }

    public void addMember(String key, Object member) {
        _dims.put(key, member);
        _isDirty = true;
    }

    /**
     * Returns the live map. Edits made through it do not reset the cached hash, so change members
     * through addMember or setDims.
     */
    public Map<String, Object> getDims() {
        return _dims;
    }

    public void setDims(Map<String, Object> _dims) {
        this._dims = _dims;
        _isDirty = true;
    }

    /**
     * The hash is computed once and reused until a member changes. Example: members "a" then "b"
     * give 97+98 = 195. Don't add members after the key is stored in a hash set or map.
     */
    @Override
    public int hashCode() {
        if (_isDirty) {
            _isDirty = false;
            _hashCode = 0;
            for (Map.Entry<String, Object> entry : _dims.entrySet()) {
                Object member = _dims.get(entry.getKey());
                _hashCode += (member == null ? "" : member).hashCode();
            }
        }
        return _hashCode;
    }

    @Override
    public boolean equals(Object another) {
        // Keys must have the same size, and for each key the values must both be null or be equal.
        if (!(another instanceof DistinctCompositeKey) ||
                _dims.size() != ((DistinctCompositeKey) another)._dims.size()) {
            return false;
        }
        for (Map.Entry<String, Object> entry : _dims.entrySet()) {
            Object member = _dims.get(entry.getKey());
            Object anotherMember = ((DistinctCompositeKey) another)._dims.get(entry.getKey());
            if (member == null) {
                if (anotherMember != null) {
                    return false;
                }
            } else {
                if (!member.equals(anotherMember)) {
                    return false;
                }
            }
        }
        return true;
    }
}
