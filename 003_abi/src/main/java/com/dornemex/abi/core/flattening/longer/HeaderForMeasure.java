/*
 * Holds how many extra header lanes the measure names take and whether those lanes are drawn as an
 * axis. Every value is fixed at construction except the blank flag, which asBlank can only switch
 * on.
 */
package com.dornemex.abi.core.flattening.longer;

/**
 * 度量名称在表头上占用的空间：额外的行（列表头）或列（行表头）的数量，以及这条空间是否作为坐标轴。
 */
public class HeaderForMeasure {

	private int _lanes;
	private String _axisType;
	private String _axisDirection;
	private boolean _isBlank;

	/**
	 * @param lanes 额外占用的行/列数，0表示不占用
	 * @param asAxis 坐标轴类型，null表示显示度量名称
	 */
	public HeaderForMeasure(int lanes, String asAxis) {
		this(lanes, asAxis, null);
	}

	/**
	 * @param axisDirection 坐标轴方向(AxisCell.DIRECTION_*)，null表示按表头所在的一侧
	 */
	public HeaderForMeasure(int lanes, String asAxis, String axisDirection) {
		_lanes = lanes;
		_axisType = asAxis;
		_axisDirection = axisDirection;
	}

	/**
	 * 占用的空间全是空白，不显示度量名称
	 */
	public void asBlank() {
		_isBlank = true;
	}

	public boolean isBlank() {
		return _isBlank;
	}

	public int getLanes() {
		return _lanes;
	}

	public boolean isAxis() {
		// A non-null axis type alone makes this an axis header; the direction may stay null.
		return _axisType != null;
	}

	public String getAxisType() {
		return _axisType;
	}

	public String getAxisDirection() {
		return _axisDirection;
	}
}
