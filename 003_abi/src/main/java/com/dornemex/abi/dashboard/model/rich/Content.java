/*
 * Represents one run of rich text with its font and style, stored as a CDATA child plus
 * attributes. fontSize is written only when it differs from the chapter's most frequent size, and
 * a node without it takes that size on read; the other attributes go through the XmlUtil WhenExist
 * helpers.
 */
package com.dornemex.abi.dashboard.model.rich;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

public class Content {
	
	private static final String SPACE_SAFE_BOUNDARY = "&nbsp;";
	
	private String text;
	private String fontName;
	private int fontSize;
	/**
	 * Boolean rather than boolean so an absent attribute can stay null; isBold and isItalic report
	 * null as false.
	 */
	private Boolean bold;
	private Boolean italic;
	private String color;
	
	public Content(String text) {
		this.text = text;
	}
	
	public String getText() {
		return text;
	}
	
	public String getFontName() {
		return fontName;
	}
	
	public int getFontSize() {
		return fontSize;
	}
	
	public boolean isBold() {
		return bold == null ? false : bold;
	}
	
	public boolean isItalic() {
		return italic == null ? false : italic;
	}
	
	public String getColor() {
		return color;
	}

	public void voteFontSize(Chapter.FamiliarIntegerVoter voter) {
		voter.vote(fontSize);
	}
	
	public void toXml(IXmlElement node, Chapter.FamiliarValueManager fvm) {
		// Leading and trailing spaces are bracketed with the marker before storage, and fromXml
		// strips one marker from each end, so "x " is stored as "x &nbsp;" and read back as "x ".
		String characters = wrapSpaceSafely(text);
		XmlUtil.addCdata(node, characters);
		if (fontSize != fvm.getFamiliarFontSize()) {
			XmlUtil.writeAttrInt(node, "fontSize", fontSize);
		}
		XmlUtil.writeAttrWhenExist(node, "fontName", fontName);
		XmlUtil.writeAttrBoolWhenExist(node, "bold", bold);
		XmlUtil.writeAttrBoolWhenExist(node, "italic", italic);
		XmlUtil.writeAttrWhenExist(node, "color", color);
	}
	
	public void fromXml(IXmlElement node, Chapter.FamiliarValueManager fvm) {
		String characters = XmlUtil.getCdata(node);
		text = unwrapSpaceSafely(characters);
		Integer fontSize = XmlUtil.readAttrIntWhenExist(node, "fontSize");
		// Example: with a chapter fontSize of 12, a Content node without fontSize gets 12, while
		// one with fontSize 14 keeps 14.
		this.fontSize = fontSize == null ? fvm.getFamiliarFontSize() : fontSize;
		fontName = XmlUtil.readAttrWhenExist(node, "fontName");
		bold = XmlUtil.readAttrBoolWhenExist(node, "bold");
		italic = XmlUtil.readAttrBoolWhenExist(node, "italic");
		color = XmlUtil.readAttrWhenExist(node, "color");
	}
	
	/**
	 * Adds at most one marker on each side. For example, " a " becomes "&nbsp; a &nbsp;". Empty
	 * text is left unchanged.
	 */
	private String wrapSpaceSafely(final String text) {
		String encoded = text;
		
		if (encoded.startsWith(" ")) {
			encoded = SPACE_SAFE_BOUNDARY + encoded;
		}
		if (encoded.endsWith(" ")) {
			encoded = encoded + SPACE_SAFE_BOUNDARY;
		}
		
		return encoded;
	}
	
	private String unwrapSpaceSafely(final String encoded) {
		String text = encoded;
		
		if (text.startsWith(SPACE_SAFE_BOUNDARY)) {
			text = text.substring(SPACE_SAFE_BOUNDARY.length());
		}
		if (text.endsWith(SPACE_SAFE_BOUNDARY)) {
			text = text.substring(0, text.length() - SPACE_SAFE_BOUNDARY.length());
		}
		
		return text;
	}
}
