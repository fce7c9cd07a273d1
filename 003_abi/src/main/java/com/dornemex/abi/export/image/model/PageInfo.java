package com.dornemex.abi.export.image.model;

import com.dornemex.abi.export.common.model.RowColRange;

/**
 * 导出图片的一页：起止行列及该页图片的宽高（px）
 */
public class PageInfo extends RowColRange {

	private int width;
	private int height;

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
}
