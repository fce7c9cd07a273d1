/*
 * Holds a chapter of rich text as an ordered list of paragraphs and converts it to and from XML.
 * On write, a FamiliarValueManager counts the line height of each paragraph and the font size of
 * each content. The most frequent values go on the chapter node, and paragraphs and contents write
 * their own value only where it differs. On read, the chapter's two attributes are fed into a
 * fresh manager, so children without the attribute inherit them.
 */
package com.dornemex.abi.dashboard.model.rich;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Chapter {

	private List<Paragraph> paragraphs;

	public int getParagraphCount() {
		return paragraphs.size();
	}

	public Paragraph getParagraph(int idx) {
		return paragraphs.get(idx);
	}

	public void toXml(IXmlElement node) {
		// Voting must finish before any getFamiliar call, since the voter caches its first answer.
		// Example: font sizes 12, 12 and 14 put 12 on the chapter node, and only the content with
		// 14 writes its own fontSize.
		FamiliarValueManager fvm = new FamiliarValueManager();
		fvm.vote(this);
		
		XmlUtil.writeAttrInt(node, "lineHeight", fvm.getFamiliarLineHeight());
		XmlUtil.writeAttrInt(node, "fontSize", fvm.getFamiliarFontSize());
		for (Paragraph paragraph : paragraphs) {
			IXmlElement nodeParagraph = XmlUtil.createNode("Paragraph");
			paragraph.toXml(nodeParagraph, fvm);
			node.addChild(nodeParagraph);
		}
	}

	public void fromXml(IXmlElement node) {
		FamiliarValueManager fvm = new FamiliarValueManager();
		
		try {
			fvm.restoreLineHeight(XmlUtil.readAttrInt(node, "lineHeight"));
		} catch (XmlUtil.NullException e) {
			// A missing lineHeight defaults to 100, which Paragraph reports as 1.0; a missing
			// fontSize defaults to 12.
			fvm.restoreLineHeight(100);
		}
		
		try {
			fvm.restoreFontSize(XmlUtil.readAttrInt(node, "fontSize"));
		} catch (XmlUtil.NullException e) {
			fvm.restoreFontSize(12);
		}
		
		List<IXmlElement> subNodes = XmlUtil.getChildren(node, "Paragraph");
		paragraphs = new ArrayList<Paragraph>(subNodes.size());
		// An empty chapter still gets one paragraph holding one empty content, so after reading
		// there is always at least one of each.
		if (subNodes.size() == 0) {
			// no content, add an empty paragraph
			Paragraph paragraph = new Paragraph();
			paragraph.setContents(Arrays.asList(new Content("")));
			paragraphs.add(paragraph);
		} else {
			for (IXmlElement nodeParagraph : subNodes) {
				Paragraph paragraph = new Paragraph();
				paragraph.fromXml(nodeParagraph, fvm);
				paragraphs.add(paragraph);
				
				if (paragraph.getContentCount() == 0) {
					// no content in this paragraph, add an empty content
					paragraph.setContents(Arrays.asList(new Content("")));
				}
			}
		}
	}

	protected static class FamiliarValueManager {
		
		private FamiliarIntegerVoter _lineHeightVoter = new FamiliarIntegerVoter();
		private FamiliarIntegerVoter _fontSizeVoter = new FamiliarIntegerVoter();
		
		public void vote(Chapter chapter) {
			for (int i = 0; i < chapter.getParagraphCount(); i++) {
				Paragraph paragraph = chapter.getParagraph(i);
				paragraph.voteLineHeight(_lineHeightVoter);
				for (int j = 0; j < paragraph.getContentCount(); j++) {
					Content content = paragraph.getContent(j);
					content.voteFontSize(_fontSizeVoter);
				}
			}
		}
		
		public int getFamiliarLineHeight() {
			return _lineHeightVoter.getVotedData();
		}
		
		public void restoreLineHeight(int value) {
			_lineHeightVoter.vote(value);
		}
		
		public int getFamiliarFontSize() {
			return _fontSizeVoter.getVotedData();
		}
		
		public void restoreFontSize(int value) {
			_fontSizeVoter.vote(value);
		}
	}
	
	protected static class FamiliarIntegerVoter {
		
		private Map<Integer, Integer> _counter;
		private Integer _target;
		
		public FamiliarIntegerVoter() {
			_counter = new HashMap<Integer, Integer>();
		}
		
		public void vote(int data) {
			Integer count = _counter.get(data);
			count = (count == null ? 0 : count) + 1;
			_counter.put(data, count);
		}
		
		/**
		 * Picks the value with the highest count; among equal counts the first met in HashMap
		 * iteration order wins, and later votes no longer change the cached result.
		 */
		public int getVotedData() {
			if (_target == null) {
				int maxCount = 0;
				for (Map.Entry<Integer, Integer> entry : _counter.entrySet()) {
					if (entry.getValue() > maxCount) {
						maxCount = entry.getValue();
						_target = entry.getKey();
					}
				}
			}
			return _target;
		}
	}
}
