/*
 * Interns Style objects so that equal styles, by equals and hashCode, share one integer index, and
 * maps indices back to styles. Separately, it converts a CommonStyle into a map of its non-null
 * properties.
 */
package com.dornemex.abi.core.flattening.common;

import com.dornemex.abi.core.model.analysis.square.chart.property.sub.CommonStyle;
import com.dornemex.abi.core.model.exhibition.common.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 字段风格计算和存储工具 */
public class StyleStorage {
	private List<Style> _all = new ArrayList<>();
	private Map<Style,Integer> _unduplicated = new HashMap<>();

	public Integer store(Style style) {
		Integer idx = _unduplicated.get(style);
		if (idx == null) {
			// The index is the style's position in _all, so the third distinct style stored gets
			// 2.
			idx = _all.size();
			_all.add(style);
			_unduplicated.put(style, idx);
		}
		return idx;
	}

	public Style access(Integer idx) {
		return idx == null ? null : _all.get(idx);
	}

	/**
	 * This returns the internal list itself, in index order.
	 */
	public List<Style> access() {
		return _all;
	}

	/** 风格转为JSON */
	public static Map<String,Object> exhibit(CommonStyle designing) {
		Map<String,Object> map = new HashMap<>();
		if (designing.getFontFamily() != null) map.put("fontFamily", designing.getFontFamily());
		if (designing.getFontSize() != null) map.put("fontSize", designing.getFontSize());
		if (designing.getBold() != null) map.put("bold", designing.getBold());
		if (designing.getColor() != null) map.put("color", designing.getColor());
		if (designing.getAlign() != null) map.put("align", designing.getAlign());
		// Null stands for a style with no property set.
		return map.isEmpty() ? null : map;
	}
}
