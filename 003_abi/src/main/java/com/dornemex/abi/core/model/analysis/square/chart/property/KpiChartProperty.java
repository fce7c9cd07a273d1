/*
 * Holds a KPI chart's caption, primary and secondary strings, the text used when primary data is
 * empty, and optional custom styles, and moves them to and from XML. toXmlMore writes the strings
 * as attributes and the styles as a CustomStyles child. fromXmlMore reads them back under the same
 * names. The nested KpiCustomStyles keeps five CommonStyle slots, each filled on first getter call
 * or by reading.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.square.chart.property.sub.CommonStyle;
import com.dornemex.abi.core.model.parser.StyleScriptParser;

import java.util.HashMap;
import java.util.Map;

public class KpiChartProperty extends AbstractChartProperty {

	private String caption;
	private String primaryString;
	private String secondaryString;
	/**
	 * Kept when the primaryDataEmptyInstead attribute is absent on read, because fromXmlMore
	 * overwrites it only with a non-null value.
	 */
	private String primaryInstead = "0";
	private KpiCustomStyles customStyles;

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getPrimaryString() {
		return primaryString;
	}

	public void setPrimaryString(String primaryString) {
		this.primaryString = primaryString;
	}

	public String getSecondaryString() {
		return secondaryString;
	}

	public void setSecondaryString(String secondaryString) {
		this.secondaryString = secondaryString;
	}

	public String getPrimaryDataEmptyInstead() {
		return primaryInstead;
	}

	public void setPrimaryDataEmptyInstead(String dataEmptyInstead) {
		this.primaryInstead = dataEmptyInstead;
	}

	public KpiCustomStyles getCustomStyles() {
		return customStyles;
	}

	@Override
	protected boolean isShowDataEmptyTipsByDefault() {
		return false;
	}

	@Override
	public StyleScriptParser.Type getStyleScriptParserType() {
		return StyleScriptParser.Type.Kpi;
	}

	@Override
	protected void toXmlMore(IXmlElement node) {
		XmlUtil.writeAttrWhenExist(node, "caption", this.caption);
		// The attribute names primary and secondary differ from the field names, and fromXmlMore
		// reads the same names back.
		XmlUtil.writeAttrWhenExist(node, "primary", this.primaryString);
		XmlUtil.writeAttrWhenExist(node, "secondary", this.secondaryString);
		XmlUtil.writeAttrWhenExist(node, "primaryDataEmptyInstead", this.primaryInstead);
		if (this.customStyles != null) {
			IXmlElement nodeCustomStyles = XmlUtil.createNode("CustomStyles");
			this.customStyles.toXml(nodeCustomStyles);
			node.addChild(nodeCustomStyles);
		}
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		// caption and both strings are assigned unconditionally, so an absent attribute replaces
		// any earlier value.
		this.caption = XmlUtil.readAttrWhenExist(node, "caption");
		this.primaryString = XmlUtil.readAttrWhenExist(node, "primary");
		this.secondaryString = XmlUtil.readAttrWhenExist(node, "secondary");
		String instead = XmlUtil.readAttrWhenExist(node, "primaryDataEmptyInstead");
		if (instead != null) {
			this.primaryInstead = instead;
		}
		// An absent CustomStyles child leaves any existing customStyles in place.
		IXmlElement nodeCustomStyles = node.getChild("CustomStyles");
		if (nodeCustomStyles != null) {
			this.customStyles = new KpiCustomStyles();
			this.customStyles.fromXml(nodeCustomStyles);
		}
	}

	@Override
	public Map<String, Object> toRenderAttr() {
		// Builds a new empty map on each call, with none of this class's settings in it.
		Map<String, Object> r = new HashMap<>();
		return r;
	}

	public static class KpiCustomStyles {
		private CommonStyle c;
		private CommonStyle pv;
		private CommonStyle pt;
		private CommonStyle sv;
		private CommonStyle st;

		/**
		 * Each getter creates its slot on first call and then returns the same object, so callers
		 * edit the style in place.
		 */
		public CommonStyle getCaptionStyleItem() {
			if (this.c == null) {
				this.c = new CommonStyle();
			}
			return this.c;
		}

		public CommonStyle getPrimaryValueStyleItem() {
			if (this.pv == null) {
				this.pv = new CommonStyle();
			}
			return this.pv;
		}

		public CommonStyle getPrimaryTextStyleItem() {
			if (this.pt == null) {
				this.pt = new CommonStyle();
			}
			return this.pt;
		}

		public CommonStyle getSecondaryValueStyleItem() {
			if (this.sv == null) {
				this.sv = new CommonStyle();
			}
			return this.sv;
		}

		public CommonStyle getSecondaryTextStyleItem() {
			if (this.st == null) {
				this.st = new CommonStyle();
			}
			return this.st;
		}

		public void toXml(IXmlElement node) {
			createSub(node, this.c, "Caption");
			createSub(node, this.pv, "PrimaryValue");
			createSub(node, this.pt, "PrimaryText");
			createSub(node, this.sv, "SecondaryValue");
			createSub(node, this.st, "SecondaryText");
		}

		/**
		 * Writes a child for every slot with no null check, so each slot must be non-null before
		 * toXml. fromXml, or calling each of the five getters, makes it so.
		 */
		private void createSub(IXmlElement node, CommonStyle item, String name) {
			IXmlElement nodeSub = XmlUtil.createNode(name);
			item.toXml(nodeSub);
			node.addChild(nodeSub);
		}

		/**
		 * parseSub never returns null: a missing child gives a default CommonStyle. After this
		 * call all five slots are set.
		 */
		public void fromXml(IXmlElement node) {
			this.c = parseSub(node, "Caption");
			this.pv = parseSub(node, "PrimaryValue");
			this.pt = parseSub(node, "PrimaryText");
			this.sv = parseSub(node, "SecondaryValue");
			this.st = parseSub(node, "SecondaryText");
		}

		private CommonStyle parseSub(IXmlElement node, String name) {
			CommonStyle item = new CommonStyle();
			IXmlElement nodeSub = node.getChild(name);
			if (nodeSub != null) {
				item.fromXml(nodeSub);
			}
			return item;
		}
	}
}
