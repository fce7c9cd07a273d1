/*
 * Represents a paragraph of rich-text contents with layout attributes, written as a Paragraph node
 * with one Content child per content. Line height and indent are kept as integers in hundredths
 * and turned into floats by their getters. Line height is written only when it differs from the
 * chapter's most frequent value, and a node without it takes that value on read.
 */
package com.dornemex.abi.dashboard.model.rich;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

import java.util.ArrayList;
import java.util.List;

public class Paragraph {
	
	private List<Content> contents;
	private String align;
	private Integer indent;
	private int lineHeight;// 浮点数乘以100，转为整数来表示
	private Integer marginBefore;
	private Integer marginAfter;
	
	public void setContents(List<Content> contents) {
		this.contents = contents;
	}

	/**
	 * contents is null until setContents or fromXml runs, so counting or reading contents before
	 * that fails.
	 */
	public int getContentCount() {
		return contents.size();
	}
	
	public Content getContent(int idx) {
		return contents.get(idx);
	}
	
	public String getAlign() {
		return align;
	}
	
	/**
	 * @return 缩进字符数
	 */
	public float getIndent() {
		// Example: an indent of 250 gives 2.5 and an absent indent gives 0; a lineHeight of 150
		// likewise gives 1.5.
		return indent == null ? 0 : indent * .01f;
	}
	
	public float getLineHeight() {
		return lineHeight * .01f;
	}
	
	public int getMarginBefore() {
		return marginBefore == null ? 0 : marginBefore;
	}
	
	public int getMarginAfter() {
		return marginAfter == null ? 0 : marginAfter;
	}
	
	public void voteLineHeight(Chapter.FamiliarIntegerVoter voter) {
		voter.vote(lineHeight);
	}

	public void toXml(IXmlElement node, Chapter.FamiliarValueManager fvm) {
		if (lineHeight != fvm.getFamiliarLineHeight()) {
			XmlUtil.writeAttrInt(node, "lineHeight", lineHeight);
		}
		XmlUtil.writeAttrWhenExist(node, "align", align);
		XmlUtil.writeAttrIntWhenExist(node, "indent", indent);
		XmlUtil.writeAttrIntWhenExist(node, "marginBefore", marginBefore);
		XmlUtil.writeAttrIntWhenExist(node, "marginAfter", marginAfter);
		for (Content content : contents) {
			IXmlElement nodeContent = XmlUtil.createNode("Content");
			content.toXml(nodeContent, fvm);
			node.addChild(nodeContent);
		}
	}
	
	public void fromXml(IXmlElement node, Chapter.FamiliarValueManager fvm) {
		Integer lineHeight = XmlUtil.readAttrIntWhenExist(node, "lineHeight");
		this.lineHeight = lineHeight == null ? fvm.getFamiliarLineHeight() : lineHeight;
		
		align = XmlUtil.readAttrWhenExist(node, "align");
		indent = XmlUtil.readAttrIntWhenExist(node, "indent");
		marginBefore = XmlUtil.readAttrIntWhenExist(node, "marginBefore");
		marginAfter = XmlUtil.readAttrIntWhenExist(node, "marginAfter");
		List<IXmlElement> subNodes = XmlUtil.getChildren(node, "Content");
		contents = new ArrayList<Content>(subNodes.size());
		for (IXmlElement nodeContent : subNodes) {
			// The empty text is replaced by fromXml; the list may still end up empty, in which
			// case Chapter.fromXml adds one empty content.
			Content content = new Content("");
			content.fromXml(nodeContent, fvm);
			contents.add(content);
		}
	}
}
