/*
 * A text cell with an optional color, compared with another cell by its text and color through the
 * inherited isEqualEachOther helper.
 */
package com.dornemex.abi.core.model.exhibition.longer.cell;

import com.dornemex.abi.monitor.heapsize.OccupyByte;

/**
 * 文本单元格：显示文本及可选的颜色（HSL）
 */
public class TextTableCell extends AbstractCell {
	/**
	 * Object header plus the text and color references, aligned.
	 */
	public final static int HEAPZISE_OVERHEAD = OccupyByte.align(OccupyByte.OBJECT + OccupyByte.REFERENCE * 2);

	private String text;
	private String color;

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getColor() {
		return color;
	}

	@Override
	public boolean isEqualTo(Object obj) {
		// A cell of any other class is never equal, even with the same text, and instanceof also
		// rejects null.
		if (!(obj instanceof TextTableCell)) {
			return false;
		} else {
			TextTableCell right = (TextTableCell) obj;
			return isEqualEachOther(text, right.text) && isEqualEachOther(color, right.color);
		}
	}
}
