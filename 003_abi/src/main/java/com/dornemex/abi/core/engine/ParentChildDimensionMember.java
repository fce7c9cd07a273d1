/*
 * Represents one node of a parent-child dimension tree, identified only by its id value: equals
 * and hashCode use nothing else. A searching key built from a bare id, or from a parent id placed
 * in the id slot, therefore matches the full member in hash-based lookups. The parent id, display
 * and sort values are filled later through setValue, and compareTo orders members by the sort
 * value.
 */
package com.dornemex.abi.core.engine;

/** 父子维树形中的一个成员，通过 idFieldValue 区分，通过 equals()比较*/
public class ParentChildDimensionMember  implements Comparable<ParentChildDimensionMember>{

    /**
     * 创建按父 id 值查找的键
     * @param parentIdFieldValue  可能为 null，表示根节点
     */
    public static ParentChildDimensionMember createParentSearchingKey(Object parentIdFieldValue) {
        // The parent id is stored as this key's id value, so the key equals the member of the
        // parent itself; null stands for the root level.
        return new ParentChildDimensionMember(parentIdFieldValue);
    }

    public static ParentChildDimensionMember createSearchingKey(Object idFieldValue) {
        return new ParentChildDimensionMember(idFieldValue);
    }

    // id 原值
    private Object _idFieldValue;

    // 父 id 原值
    private Object _parentIdFieldValue;

    // 显示值
    private Object _displayFieldValue;

    // 排序依据值
    private Object _sortAccordingFieldValue;

    ParentChildDimensionMember(Object idFieldValue) {
        _idFieldValue = idFieldValue;
    }

    public void setValue(
            Object parentIdFieldValue,
            Object displayFieldValue,
            Object sortAccordingFieldValue) {

        _parentIdFieldValue = parentIdFieldValue;
        _displayFieldValue = displayFieldValue;
        _sortAccordingFieldValue = sortAccordingFieldValue;

    }

    public Object getIdValue() {
        return _idFieldValue;
    }

    public Object getParentIdValue() {
        return _parentIdFieldValue;
    }

    public Object getDisplayValue() {
        return _displayFieldValue;
    }

    public Object getSortAccordingValue() {
        return _sortAccordingFieldValue;
    }

    @Override
    public String toString() {
        // Shows the display value, or empty text when there is none.
        return _displayFieldValue == null ? "" : _displayFieldValue.toString();
    }

    @Override
    public int hashCode() {
        return _idFieldValue == null ? 0 : _idFieldValue.hashCode();
    }

    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof ParentChildDimensionMember)) {
            return false;
        }
        ParentChildDimensionMember another = (ParentChildDimensionMember) obj;
        return equals(_idFieldValue, another._idFieldValue);
    }

    private static boolean equals(Object o1, Object o2) {
        if (o1 == null) {
            return o2 == null;
        }
        return o1.equals(o2);
    }

    @Override
    public int compareTo(ParentChildDimensionMember o) {

        // A null sort value comes before any non-null one, and two nulls compare equal; members
        // with equal sort values compare 0 even when their ids differ.
        if (_sortAccordingFieldValue == null) {
            return o._sortAccordingFieldValue == null ? 0 : -1;
        }
        if (o._sortAccordingFieldValue == null) {
            return 1;
        }

        // Both sort values must be comparable with each other, or compareTo throws
        // ClassCastException.
        Comparable<Object> c1 = (Comparable<Object>) _sortAccordingFieldValue;
        Comparable<Object> c2 = (Comparable<Object>) o._sortAccordingFieldValue;
        return c1.compareTo(c2);
    }
}
