/*
 * Holds one exported cell border as a colour and a line width, starting at light grey and 1; only
 * the colour has a setter.
 */
package com.dornemex.abi.export.common.model;

import java.awt.Color;

/**
 * 导出单元格的一条边框：颜色与线宽
 */
public class ExBorder {

	private Color borderColor = Color.LIGHT_GRAY;
	private float borderWidth = 1f;

	public Color getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	public float getBorderWidth() {
		return borderWidth;
	}

}
