/*
 * Tracks the smallest and largest non-null values joined so far. Both getters report zero until
 * the first value arrives.
 */
package com.dornemex.abi.core.flattening.common;

import java.math.BigDecimal;

/** 值域范围，自动扩展最大最小，初始为0到0 */
public class Scope {
	private BigDecimal _min;
	private BigDecimal _max;

	/**
	 * Null values are ignored, and the first real value sets both bounds.
	 */
	public void join(BigDecimal value) {
		if (value != null) {
			_max = _max == null ? value : _max.max(value);
			_min = _min == null ? value : _min.min(value);
		}
	}

	public BigDecimal getMax() {
		return _max == null ? BigDecimal.ZERO : _max;
	}

	public BigDecimal getMin() {
		return _min == null ? BigDecimal.ZERO : _min;
	}
}
