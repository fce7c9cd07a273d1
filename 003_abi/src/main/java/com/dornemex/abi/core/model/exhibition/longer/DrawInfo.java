/*
 * Plain holder for how a cross-table cell is drawn as a chart; every field stays null until set.
 */
package com.dornemex.abi.core.model.exhibition.longer;

import com.dornemex.abi.core.model.analysis.longer.ChartType;

/**
 * 交叉表单元格的绘制信息：图表类型、图形方向和附加类型。
 */
public class DrawInfo {

	/**
	 * 图形方向：LANDSCAPE 横向（度量沿行方向延伸），PORTRAIT 纵向
	 */
	public static enum Direction {
		LANDSCAPE, PORTRAIT
	}

	private ChartType type;
	private Direction direction;
	/**
	 * A free string rather than an enum, so its values are not checked here.
	 */
	private String secondaryType;

	public void setType(ChartType type) {
		this.type = type;
	}

	public ChartType getTypes() {
		return type;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public Direction getDirection() {
		return direction;
	}

	public void setSecondaryType(String secondaryType) {
		this.secondaryType = secondaryType;
	}

	public String getSecondaryType() {
		return secondaryType;
	}
}
