/*
 * Describes how one exported cell is drawn: alignment, colors, four borders, offsets, size,
 * wrapping, a format string and a font. Apart from plain getters and setters, its only logic is
 * hashCode, which builds a text key from the visual fields and hashes it. Styles that look the
 * same therefore hash alike even when their offsets or size differ.
 */
package com.dornemex.abi.export.common.model;

import java.awt.Color;

/**
 * 导出单元格样式
 *
 */
public class ExStyle {
	
	// 默认垂直居中对齐
	private ExAlign verticalAlignment = ExAlign.MIDDLE;
	// 默认水平居左对齐
	private ExAlign horizontalAlignment = ExAlign.LEFT;
	// 背景色
	private Color backgroundColor;
	// 前景色
	private Color foregroundColor;
	// 四个方向的边框：左边框
	private ExBorder borderLeft;
	// 右边框
	private ExBorder borderRight;
	// 上边框
	private ExBorder borderTop;
	// 下边框
	private ExBorder borderBottom;
	
	// X轴偏移量
	private int xOffset;
	
	// Y轴偏移量
	private int yOffset;
	
	// 宽度
	private int width;
	
	// 高度
	private int height;
	
	// 默认不自动换行
	private boolean isNoWrap = true;
	
	// 格式化字符串
	private String formatString;
	
	/**
	 * Optional font; when set, its style, name and size become part of the hash key.
	 */
	private ExFont exFont;
	
	public ExFont getExFont() {
		return exFont;
	}
	public void setExFont(ExFont exFont) {
		this.exFont = exFont;
	}
	public String getFormatString() {
		return formatString;
	}
	public void setFormatString(String formatString) {
		this.formatString = formatString;
	}
	/**
	 * 获取背景色
	 * @return
	 */
	public Color getBackgroundColor() {
		return backgroundColor;
	}
	/**
	 * 设置背景色
	 * @param backgroundColor
	 */
	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	/**
	 * 获取水平对齐方式
	 * @return
	 */
	public ExAlign getHorizontalAlignment() {
		return horizontalAlignment;
	}
	/**
	 * 设置水平对齐方式
	 * @param horizontalAlignment
	 */
	public void setHorizontalAlignment(ExAlign horizontalAlignment) {
		// Must stay non-null if hashCode is to be used, because the key reads the alignment's
		// name.
		this.horizontalAlignment = horizontalAlignment;
	}
	/**
	 * 获取左边框
	 * @return 左边框
	 */
	public ExBorder getBorderLeft() {
		return borderLeft;
	}
	/**
	 * 设置左边框
	 * @param borderLeft 左边框
	 */
	public void setBorderLeft(ExBorder borderLeft) {
		this.borderLeft = borderLeft;
	}
	/**
	 * 获取右边框
	 * @return 右边框
	 */
	public ExBorder getBorderRight() {
		return borderRight;
	}
	/**
	 * 设置右边框
	 * @param borderRight 右边框
	 */
	public void setBorderRight(ExBorder borderRight) {
		this.borderRight = borderRight;
	}
	/**
	 * 获取上边框
	 * @return 上边框
	 */
	public ExBorder getBorderTop() {
		return borderTop;
	}
	/**
	 * 设置上边框
	 * @param borderTop 上边框
	 */
	public void setBorderTop(ExBorder borderTop) {
		this.borderTop = borderTop;
	}
	/**
	 * 获取下边框
	 * @return 下边框
	 */
	public ExBorder getBorderBottom() {
		return borderBottom;
	}
	/**
	 * 设置下边框
	 * @param borderBottom 下边框
	 */
	public void setBorderBottom(ExBorder borderBottom) {
		this.borderBottom = borderBottom;
	}
	/**
	 * 获取前景色
	 * @return
	 */
	public Color getForegroundColor() {
		return foregroundColor;
	}
	/**
	 * 设置前景色
	 * @param foregroundColor
	 */
	public void setForegroundColor(Color foregroundColor) {
		this.foregroundColor = foregroundColor;
	}
	/**
	 * 获取垂直对齐方式
	 * @return
	 */
	public ExAlign getVerticalAlignment() {
		return verticalAlignment;
	}
	/**
	 * 设置垂直对齐方式
	 * @param verticalAlignment
	 */
	public void setVerticalAlignment(ExAlign verticalAlignment) {
		// The same rule as for horizontal alignment applies: a null value makes hashCode fail.
		this.verticalAlignment = verticalAlignment;
	}
	/**
	 * 是否不换行
	 * @return 不换行
	 */
	public boolean isNoWrap() {
		return isNoWrap;
	}
	/**
	 * 设置是否不换行
	 * @param isNoWrap 是否不换行
	 */
	public void setNoWrap(boolean isNoWrap) {
		this.isNoWrap = isNoWrap;
	}
	/**
	 * 获取X轴偏移量
	 * @return
	 */
	public int getxOffset() {
		return xOffset;
	}
	/**
	 * 设置X轴偏移量
	 * @param xOffset
	 */
	public void setxOffset(int xOffset) {
		this.xOffset = xOffset;
	}
	/**
	 * 获取Y轴偏移量
	 * @return
	 */
	public int getyOffset() {
		return yOffset;
	}
	/**
	 * 设置Y轴偏移量
	 * @param yOffset
	 */
	public void setyOffset(int yOffset) {
		this.yOffset = yOffset;
	}

	public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Concatenates the alignment names, the format string, the color hashes, each present border's
     * width and color hash, the font's style, name and size, and the wrap flag. Width, height and
     * the offsets are left out.
     */
    private String exStyleToString() {
		StringBuilder sb = new StringBuilder();
		sb.append(verticalAlignment.name()).append(horizontalAlignment.name());
		// A null format string is appended as the text null, so a default style yields the key
		// MIDDLELEFTnulltrue.
		sb.append(formatString);

		if (null != backgroundColor)
			sb.append(backgroundColor.hashCode());

		if (null != foregroundColor)
			sb.append(foregroundColor.hashCode());

		// A border set here needs a color, because that color's hashCode is read. Each border is
		// prefixed with its side's name, so equal borders on different sides still give different
		// keys.
		if (null != borderLeft)
			sb.append("borderLeft").append(borderLeft.getBorderWidth()).append(borderLeft.getBorderColor().hashCode());

		if (null != borderRight)
			sb.append("borderRight").append(borderRight.getBorderWidth())
					.append(borderRight.getBorderColor().hashCode());

		if (null != borderTop)
			sb.append("borderTop").append(borderTop.getBorderWidth()).append(borderTop.getBorderColor().hashCode());

		if (null != borderBottom)
			sb.append("borderBottom").append(borderBottom.getBorderWidth())
					.append(borderBottom.getBorderColor().hashCode());

		if (null != exFont)
			sb.append("exFont").append(exFont.getFontStyle()).append(exFont.getFontName()).append(this.exFont.getFontSize());

		sb.append(isNoWrap);
		return sb.toString();
	}

	/**
	 * Recomputes the key on every call, so the hash follows later setter changes; a style used as
	 * a hash key must not be changed while it is stored.
	 */
	@Override
	public int hashCode() {
		return exStyleToString().hashCode();
	}
}
