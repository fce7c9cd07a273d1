/*
 * Pairs a dimension member with the value it is sorted by. Equality and hashing use only the
 * member value, while ordering uses only the sort value, so two members can be equal yet compare
 * unequal. createSearchingKey builds an instance whose sort value is null, for lookups that need
 * only equality and hashing.
 */
package com.dornemex.abi.core.engine;

/**
 * 可排序的复合主键
 * 
 * 
 */
public class SortableCompositeMember implements Comparable<SortableCompositeMember> {
	private Object 	_value;
	private Object	_sortAccordingValue;
	
	SortableCompositeMember(Object value, Object sortAccordingValue) {
		_value = value;
		_sortAccordingValue = sortAccordingValue;
	}

	/**
	 * 获取 维度成员值
	 * @return
	 */
	public Object getValue() {
		return _value;
	}

	/**
	 * 获取 排序依据的值
	 * @return
	 */
	public Object getSortAccordingValue() {
		return _sortAccordingValue;
	}
	
	@Override
	public String toString() {
		return _value == null ? "" : _value.toString();
	}

	@Override
	public int hashCode() {
		return _value == null ? 0 : _value.hashCode();
	}
	
 	@Override
	public boolean equals(Object obj) {
		if ( !(obj instanceof SortableCompositeMember)) {
			return false;
		}
		
		SortableCompositeMember another = (SortableCompositeMember) obj;
		Object anotherValue = another.getValue();
		
		if (_value == null) {
			return anotherValue == null;
		} else {
			return _value.equals(anotherValue);
		}
	}

	@Override
	public int compareTo(SortableCompositeMember o) {
		// The sort value is cast to Comparable, so both sides must hold mutually comparable sort
		// values.
		return ((Comparable)_sortAccordingValue).compareTo(o.getSortAccordingValue());
	}
	
	/**
	 * 生成一个用于搜索的 SortableCompositeMember 对象
	 * 
	 * @param key
	 * @return
	 */
	public static SortableCompositeMember createSearchingKey(Object key) {
		return new SortableCompositeMember(key, null);
	}

}
