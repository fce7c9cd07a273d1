/*
 * Holds the extra icon display options, whether text is hidden and the icon size in pixels (16
 * until set), and copy() returns a new object with both values.
 */
package com.dornemex.abi.core.condition;

/**
 * 图标标记的“更多”选项
 */
public class IconMore {
	/** 仅显示图标（隐藏文字） */
	private boolean hideText;
	/**
	 * 图标尺寸（px），默认16
	 */
	private int iconSizePx = 16;

	public boolean isHideText() {
		return hideText;
	}

	public void setHideText(boolean hideText) {
		this.hideText = hideText;
	}

	public int getIconSizePx() {
		return iconSizePx;
	}

	public void setIconSizePx(int iconSizePx) {
		this.iconSizePx = iconSizePx;
	}

	/**
	 * 深拷贝
	 */
	public IconMore copy() {
		IconMore c = new IconMore();
		c.hideText = this.hideText;
		c.iconSizePx = this.iconSizePx;
		return c;
	}
}
