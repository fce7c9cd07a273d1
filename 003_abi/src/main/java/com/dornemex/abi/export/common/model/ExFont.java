/*
 * Describes an exported cell font as a name, a size and a java.awt.Font style constant, starting
 * from the mapper's default name, size 9 and PLAIN. toAwtFont builds a new java.awt.Font from the
 * current values on every call. getDefaultAwtFont gives the same defaults without needing an
 * instance.
 */
package com.dornemex.abi.export.common.model;

import com.dornemex.abi.export.pdf.ExFontMapper;

import java.awt.Font;

/**
 * 导出单元格的字体：名称、字号（磅）与样式（java.awt.Font 的 PLAIN/BOLD/ITALIC）
 */
public class ExFont {

	private static final int DEFAULT_FONT_SIZE = 9;

	private String fontName = ExFontMapper.getDefaultFontName();
	private int fontSize = DEFAULT_FONT_SIZE;
	private int fontStyle = Font.PLAIN;

	/**
	 * @return 导出使用的默认字体，样式与字号由调用方派生
	 */
	public static Font getDefaultAwtFont() {
		return new Font(ExFontMapper.getDefaultFontName(), Font.PLAIN, DEFAULT_FONT_SIZE);
	}

	public String getFontName() {
		return fontName;
	}


	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public int getFontStyle() {
		return fontStyle;
	}

	public void setFontStyle(int fontStyle) {
		this.fontStyle = fontStyle;
	}

	public Font toAwtFont() {
		return new Font(fontName, fontStyle, fontSize);
	}
}
