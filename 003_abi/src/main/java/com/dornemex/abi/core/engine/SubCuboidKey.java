package com.dornemex.abi.core.engine;

import java.util.Arrays;

/**
 * <p>
 * 用于标识一个子Cuboid的Key对象
 * </p>
 * <p>
 * 扩展了 hashcode 和 equals 方法
 * </p>
 * 因此该对象天然适合用于hash的key
 * 
 */
public class SubCuboidKey {
	private boolean[] _dimTag;
	/**
	 * The hash is computed lazily and cached, so the dimTag array must not change after the first
	 * hashCode call.
	 */
	private int _hashCode;
	private boolean _hashCodeComputed;
	private boolean _visible;
	
	/**
	 * 根据给定的维度使用标志，创建一个用于搜索的 SubCuboidKey 对象
	 * 
	 * @param dimTag
	 * @return
	 */
	public static SubCuboidKey createSearchingKey(boolean[] dimTag) {
		// Search keys are marked visible, which has no effect on matching.
		return new SubCuboidKey(dimTag, true);
	}
	
	/**
	 * 创建对象
	 * @param dimTag 维度使用标志，长度必须与 DimensionFields 的数量一致，值为 true 表示使用该维度，否则不使用
	 * @param visible 是否为可视部分，为 true 表示可视部分
	 */
	public SubCuboidKey(boolean[] dimTag, boolean visible) {
		_dimTag = dimTag;	
		_visible = visible;
	}
	
	@Override
	public int hashCode() {
		if ( !_hashCodeComputed ) {
			_hashCode = Arrays.hashCode(_dimTag);
			_hashCodeComputed = true;
		}
		return _hashCode;
	}
	
	@Override
	public boolean equals(Object obj) {
		if ( obj == this ) {
			return true;
		}
		
		// The visible flag is excluded from equality, so visible and hidden keys with the same
		// tags are equal.
		if ( obj instanceof SubCuboidKey ) {
			SubCuboidKey another = (SubCuboidKey) obj;
			return Arrays.equals(_dimTag, another._dimTag);
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		return Arrays.toString(_dimTag);
	}
	
	public boolean[] getDimTag() {
		return _dimTag;
	}
		
	public boolean isVisible() {
		return _visible;
	}
}
