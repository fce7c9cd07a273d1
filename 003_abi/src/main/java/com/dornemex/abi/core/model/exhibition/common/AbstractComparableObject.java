/*
 * Provides content comparison for exhibition models. Subclasses implement isEqualTo.
 * isEqualEachOther walks nested values: it delegates to isEqualTo for comparable objects and
 * recurses into lists and maps. This lets a model be compared with another instance or with a
 * parsed map form.
 */
package com.dornemex.abi.core.model.exhibition.common;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 展示模型的比较基类：isEqualTo 以内容比较，供结果比对使用
 */
public abstract class AbstractComparableObject {

    /**
     * 与另一对象（同类实例或其解析出的Map）按内容比较
     */
    public abstract boolean isEqualTo(Object obj);

    /**
     * 空安全的equals
     */
    protected static boolean isEquals(Object left, Object right) {
        return Objects.equals(left, right);
    }

    /**
     * 两个列表逐项按内容比较
     */
    protected static boolean isListEqualEachOther(List<?> left, List<?> right) {
        return isEqualEachOther(left, right);
    }

    /**
     * 按内容比较：可比较对象用isEqualTo，列表与Map逐项比较，其它用equals
     */
    protected static boolean isEqualEachOther(Object left, Object right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        // Only the left operand decides dispatch, so a map on the left and a model on the right go
        // to the map or equals branch, not to isEqualTo.
        if (left instanceof AbstractComparableObject) {
            return ((AbstractComparableObject) left).isEqualTo(right);
        }
        if (left instanceof List && right instanceof List) {
            List<?> l = (List<?>) left;
            List<?> r = (List<?>) right;
            // Lists must match in size and order; [a, b] does not equal [b, a].
            if (l.size() != r.size()) {
                return false;
            }
            for (int i = 0; i < l.size(); i++) {
                if (!isEqualEachOther(l.get(i), r.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (left instanceof Map && right instanceof Map) {
            Map<?, ?> l = (Map<?, ?>) left;
            Map<?, ?> r = (Map<?, ?>) right;
            if (l.size() != r.size()) {
                return false;
            }
            for (Map.Entry<?, ?> e : l.entrySet()) {
                // containsKey is checked separately, so a key mapped to null on the left does not
                // match a key that is absent on the right.
                if (!r.containsKey(e.getKey()) || !isEqualEachOther(e.getValue(), r.get(e.getKey()))) {
                    return false;
                }
            }
            return true;
        }
        if (left.getClass().isArray() && right.getClass().isArray()) {
            // Wrapping both arrays lets deepEquals compare them element by element, including
            // primitive and nested arrays, instead of by identity.
            return java.util.Arrays.deepEquals(new Object[]{left}, new Object[]{right});
        }
        return left.equals(right);
    }
}
