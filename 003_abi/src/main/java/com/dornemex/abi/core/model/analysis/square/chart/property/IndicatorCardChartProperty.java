/*
 * Holds the settings of an indicator card chart and moves them to and from an XML element.
 * toXmlMore writes scalar settings as attributes on the given node. Fonts, palettes, string maps,
 * custom styles and the conditions list go into child elements. fromXmlMore reads the same
 * attribute and element names back into the fields. Paired private helpers write and read each
 * child shape (a FontStyle, a list of Item children, a map of Entry children), and the two nested
 * classes carry their own toXml and fromXml. The conditions list is kept as JSON text inside a
 * CDATA section, written and parsed with Gson.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.square.chart.property.sub.CommonStyle;
import com.dornemex.abi.core.model.parser.StyleScriptParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndicatorCardChartProperty extends AbstractChartProperty {

	private String caption;
	private String primaryString;
	private String secondaryString;
	/**
	 * Default for the primaryDataEmptyInstead attribute. fromXmlMore overwrites it only when that
	 * attribute reads back non-null, so a missing attribute keeps "0" or any value set earlier.
	 */
	private String primaryInstead = "0";
	/**
	 * Has no setter. In the shown code it is only created while reading a CustomStyles child, and
	 * it stays null otherwise.
	 */
	private IndicatorCardCustomStyles customStyles;

	private String mainSecondaryLayout;
	private String dividerColor;
	private String bgMode;
	private String bgColor;
	private String cardCountPerRow;
	private String mainNamePosition;
	private String mainAlign;
	private String secondaryLayout;
	private String secondaryItemLayout;
	private String secondaryItemAlign;
	private String icon;
	private String iconPosition;
	private String iconColor;
	private String iconRelativeTo;
	private String iconAlign;

	/**
	 * These Integer fields and the Boolean fields below are boxed, so each can be null.
	 * fromXmlMore assigns whatever the read helper returns, including null when nothing was read.
	 */
	private Integer mainSecondaryGap;
	private Integer dividerWidth;
	private Integer cardCountPerRowValue;
	private Integer secondaryGridCols;
	private Integer secondaryGapH;
	private Integer secondaryGapV;
	private Integer iconWidth;
	private Integer iconHeight;

	private Boolean showDivider;
	private Boolean showMainName;
	private Boolean showSecondaryName;
	private Boolean showIcon;
	private Boolean iconSizeLocked;
	private Boolean showDimensionName;

	private FontStyle mainValueFont;
	private FontStyle mainNameFont;
	private FontStyle secondaryValueFont;
	private FontStyle secondaryNameFont;
	private FontStyle dimensionFont;

	private List<String> bgPalette;
	private List<String> iconPalette;
	/**
	 * After a read, Gson fills this with maps, lists, strings, booleans and Double numbers, not
	 * the element types first stored, so code that casts its items must expect those types.
	 */
	private List<Object> conditions;

	/**
	 * Null when the matching child element was absent on read. An empty child gives an empty map
	 * instead.
	 */
	private Map<String, String> bgColors;
	private Map<String, String> cardIcons;
	private Map<String, String> iconColors;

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

	/**
	 * Named after the persisted attribute primaryDataEmptyInstead rather than after the field.
	 */
	public String getPrimaryDataEmptyInstead() {
		return primaryInstead;
	}

	public void setPrimaryDataEmptyInstead(String dataEmptyInstead) {
		this.primaryInstead = dataEmptyInstead;
	}

	public IndicatorCardCustomStyles getCustomStyles() {
		return customStyles;
	}

	/**
	 * Returns the stored map itself, not a copy, so changes made through it reach the next
	 * toXmlMore.
	 */
	public Map<String, String> getCardIcons() {
		return cardIcons;
	}

	@Override
	protected boolean isShowDataEmptyTipsByDefault() {
		return false;
	}

	@Override
	public StyleScriptParser.Type getStyleScriptParserType() {
		// Returns the same parser type as KpiChartProperty.
		return StyleScriptParser.Type.Kpi;
	}

	@Override
	protected void toXmlMore(IXmlElement node) {
		// Field and attribute names differ here: primaryString is written as primary and
		// secondaryString as secondary. fromXmlMore must use the same names for a round trip to
		// restore them.
		XmlUtil.writeAttrWhenExist(node, "caption", this.caption);
		XmlUtil.writeAttrWhenExist(node, "primary", this.primaryString);
		XmlUtil.writeAttrWhenExist(node, "secondary", this.secondaryString);
		XmlUtil.writeAttrWhenExist(node, "primaryDataEmptyInstead", this.primaryInstead);
		// Written as a child element, and only when the styles object exists.
		if (this.customStyles != null) {
			IXmlElement nodeCustomStyles = XmlUtil.createNode("CustomStyles");
			this.customStyles.toXml(nodeCustomStyles);
			node.addChild(nodeCustomStyles);
		}

		XmlUtil.writeAttrWhenExist(node, "mainSecondaryLayout", this.mainSecondaryLayout);
		XmlUtil.writeAttrWhenExist(node, "dividerColor", this.dividerColor);
		XmlUtil.writeAttrWhenExist(node, "bgMode", this.bgMode);
		XmlUtil.writeAttrWhenExist(node, "bgColor", this.bgColor);
		XmlUtil.writeAttrWhenExist(node, "cardCountPerRow", this.cardCountPerRow);
		XmlUtil.writeAttrWhenExist(node, "mainNamePosition", this.mainNamePosition);
		XmlUtil.writeAttrWhenExist(node, "mainAlign", this.mainAlign);
		XmlUtil.writeAttrWhenExist(node, "secondaryLayout", this.secondaryLayout);
		XmlUtil.writeAttrWhenExist(node, "secondaryItemLayout", this.secondaryItemLayout);
		XmlUtil.writeAttrWhenExist(node, "secondaryItemAlign", this.secondaryItemAlign);
		XmlUtil.writeAttrWhenExist(node, "icon", this.icon);
		XmlUtil.writeAttrWhenExist(node, "iconPosition", this.iconPosition);
		XmlUtil.writeAttrWhenExist(node, "iconColor", this.iconColor);
		XmlUtil.writeAttrWhenExist(node, "iconRelativeTo", this.iconRelativeTo);
		XmlUtil.writeAttrWhenExist(node, "iconAlign", this.iconAlign);

		XmlUtil.writeAttrIntWhenExist(node, "mainSecondaryGap", this.mainSecondaryGap);
		XmlUtil.writeAttrIntWhenExist(node, "dividerWidth", this.dividerWidth);
		XmlUtil.writeAttrIntWhenExist(node, "cardCountPerRowValue", this.cardCountPerRowValue);
		XmlUtil.writeAttrIntWhenExist(node, "secondaryGridCols", this.secondaryGridCols);
		XmlUtil.writeAttrIntWhenExist(node, "secondaryGapH", this.secondaryGapH);
		XmlUtil.writeAttrIntWhenExist(node, "secondaryGapV", this.secondaryGapV);
		XmlUtil.writeAttrIntWhenExist(node, "iconWidth", this.iconWidth);
		XmlUtil.writeAttrIntWhenExist(node, "iconHeight", this.iconHeight);

		XmlUtil.writeAttrBoolWhenExist(node, "showDivider", this.showDivider);
		XmlUtil.writeAttrBoolWhenExist(node, "showMainName", this.showMainName);
		XmlUtil.writeAttrBoolWhenExist(node, "showSecondaryName", this.showSecondaryName);
		XmlUtil.writeAttrBoolWhenExist(node, "showIcon", this.showIcon);
		XmlUtil.writeAttrBoolWhenExist(node, "iconSizeLocked", this.iconSizeLocked);
		XmlUtil.writeAttrBoolWhenExist(node, "showDimensionName", this.showDimensionName);

		// Each font, list and map becomes its own child element. Each helper returns without
		// adding anything for a null value, so on read the absent child restores null.
		writeFontStyleNode(node, "MainValueFont", this.mainValueFont);
		writeFontStyleNode(node, "MainNameFont", this.mainNameFont);
		writeFontStyleNode(node, "SecondaryValueFont", this.secondaryValueFont);
		writeFontStyleNode(node, "SecondaryNameFont", this.secondaryNameFont);
		writeFontStyleNode(node, "DimensionFont", this.dimensionFont);

		writeStringListNode(node, "BgPalette", this.bgPalette);
		writeStringListNode(node, "IconPalette", this.iconPalette);

		writeStringMapNode(node, "BgColors", this.bgColors);
		writeStringMapNode(node, "CardIcons", this.cardIcons);
		writeStringMapNode(node, "IconColors", this.iconColors);

		// Gson serializes the list by the runtime type of each item. An empty list is still
		// written as [] and reads back as an empty list, not null.
		if (this.conditions != null) {
			IXmlElement nodeConditions = XmlUtil.createNode("Conditions");
			String json = new Gson().toJson(this.conditions);
			XmlUtil.addCdata(nodeConditions, json);
			node.addChild(nodeConditions);
		}
	}

	/**
	 * A null style adds no child, which readFontStyleNode turns back into null.
	 */
	private void writeFontStyleNode(IXmlElement parent, String nodeName, FontStyle fontStyle) {
		if (fontStyle == null)
			return;
		IXmlElement sub = XmlUtil.createNode(nodeName);
		fontStyle.toXml(sub);
		parent.addChild(sub);
	}

	/**
	 * Writes one Item child per element, in list order, holding the string in a value attribute.
	 * An empty list still adds an empty container, which reads back as an empty list.
	 */
	private void writeStringListNode(IXmlElement parent, String nodeName, List<String> list) {
		if (list == null)
			return;
		IXmlElement sub = XmlUtil.createNode(nodeName);
		for (String item : list) {
			IXmlElement itemNode = XmlUtil.createNode("Item");
			XmlUtil.writeAttrWhenExist(itemNode, "value", item);
			sub.addChild(itemNode);
		}
		parent.addChild(sub);
	}

	/**
	 * Writes one Entry child per map entry in the map's iteration order. Maps built by
	 * readStringMapNode are HashMaps, so that order is unspecified and may differ from the source
	 * document.
	 */
	private void writeStringMapNode(IXmlElement parent, String nodeName, Map<String, String> map) {
		if (map == null)
			return;
		IXmlElement sub = XmlUtil.createNode(nodeName);
		for (Map.Entry<String, String> entry : map.entrySet()) {
			IXmlElement entryNode = XmlUtil.createNode("Entry");
			XmlUtil.writeAttrWhenExist(entryNode, "key", entry.getKey());
			XmlUtil.writeAttrWhenExist(entryNode, "value", entry.getValue());
			sub.addChild(entryNode);
		}
		parent.addChild(sub);
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		// Every field except primaryInstead, customStyles and conditions is assigned
		// unconditionally. A missing attribute or child therefore replaces an earlier value with
		// whatever the read helper returns for it.
		this.caption = XmlUtil.readAttrWhenExist(node, "caption");
		this.primaryString = XmlUtil.readAttrWhenExist(node, "primary");
		this.secondaryString = XmlUtil.readAttrWhenExist(node, "secondary");
		String instead = XmlUtil.readAttrWhenExist(node, "primaryDataEmptyInstead");
		if (instead != null) {
			this.primaryInstead = instead;
		}
		// customStyles is replaced only when a CustomStyles child exists. Otherwise any existing
		// object is kept.
		IXmlElement nodeCustomStyles = node.getChild("CustomStyles");
		if (nodeCustomStyles != null) {
			this.customStyles = new IndicatorCardCustomStyles();
			this.customStyles.fromXml(nodeCustomStyles);
		}
		this.mainSecondaryLayout = XmlUtil.readAttrWhenExist(node, "mainSecondaryLayout");
		this.dividerColor = XmlUtil.readAttrWhenExist(node, "dividerColor");
		this.bgMode = XmlUtil.readAttrWhenExist(node, "bgMode");
		this.bgColor = XmlUtil.readAttrWhenExist(node, "bgColor");
		this.cardCountPerRow = XmlUtil.readAttrWhenExist(node, "cardCountPerRow");
		this.mainNamePosition = XmlUtil.readAttrWhenExist(node, "mainNamePosition");
		this.mainAlign = XmlUtil.readAttrWhenExist(node, "mainAlign");
		this.secondaryLayout = XmlUtil.readAttrWhenExist(node, "secondaryLayout");
		this.secondaryItemLayout = XmlUtil.readAttrWhenExist(node, "secondaryItemLayout");
		this.secondaryItemAlign = XmlUtil.readAttrWhenExist(node, "secondaryItemAlign");
		this.icon = XmlUtil.readAttrWhenExist(node, "icon");
		this.iconPosition = XmlUtil.readAttrWhenExist(node, "iconPosition");
		this.iconColor = XmlUtil.readAttrWhenExist(node, "iconColor");
		this.iconRelativeTo = XmlUtil.readAttrWhenExist(node, "iconRelativeTo");
		this.iconAlign = XmlUtil.readAttrWhenExist(node, "iconAlign");

		this.mainSecondaryGap = XmlUtil.readAttrIntWhenExist(node, "mainSecondaryGap");
		this.dividerWidth = XmlUtil.readAttrIntWhenExist(node, "dividerWidth");
		this.cardCountPerRowValue = XmlUtil.readAttrIntWhenExist(node, "cardCountPerRowValue");
		this.secondaryGridCols = XmlUtil.readAttrIntWhenExist(node, "secondaryGridCols");
		this.secondaryGapH = XmlUtil.readAttrIntWhenExist(node, "secondaryGapH");
		this.secondaryGapV = XmlUtil.readAttrIntWhenExist(node, "secondaryGapV");
		this.iconWidth = XmlUtil.readAttrIntWhenExist(node, "iconWidth");
		this.iconHeight = XmlUtil.readAttrIntWhenExist(node, "iconHeight");

		this.showDivider = XmlUtil.readAttrBoolWhenExist(node, "showDivider");
		this.showMainName = XmlUtil.readAttrBoolWhenExist(node, "showMainName");
		this.showSecondaryName = XmlUtil.readAttrBoolWhenExist(node, "showSecondaryName");
		this.showIcon = XmlUtil.readAttrBoolWhenExist(node, "showIcon");
		this.iconSizeLocked = XmlUtil.readAttrBoolWhenExist(node, "iconSizeLocked");
		this.showDimensionName = XmlUtil.readAttrBoolWhenExist(node, "showDimensionName");

		this.mainValueFont = readFontStyleNode(node, "MainValueFont");
		this.mainNameFont = readFontStyleNode(node, "MainNameFont");
		this.secondaryValueFont = readFontStyleNode(node, "SecondaryValueFont");
		this.secondaryNameFont = readFontStyleNode(node, "SecondaryNameFont");
		this.dimensionFont = readFontStyleNode(node, "DimensionFont");

		this.bgPalette = readStringListNode(node, "BgPalette");
		this.iconPalette = readStringListNode(node, "IconPalette");

		this.bgColors = readStringMapNode(node, "BgColors");
		this.cardIcons = readStringMapNode(node, "CardIcons");
		this.iconColors = readStringMapNode(node, "IconColors");

		IXmlElement nodeConditions = node.getChild("Conditions");
		if (nodeConditions != null) {
			String json = XmlUtil.getCdata(nodeConditions);
			// A null or empty CDATA leaves conditions unchanged. Decoding into List<Object> turns
			// [{"v":3}] into a list holding a map whose v is the Double 3.0.
			if (json != null && !json.isEmpty()) {
				this.conditions = new Gson().fromJson(json, new TypeToken<List<Object>>() {}.getType());
			}
		}
	}

	/**
	 * Returns null when the child is absent. Otherwise it returns a new FontStyle whose missing
	 * attributes stay null.
	 */
	private FontStyle readFontStyleNode(IXmlElement parent, String nodeName) {
		IXmlElement sub = parent.getChild(nodeName);
		if (sub == null)
			return null;
		return FontStyle.fromXml(sub);
	}

	/**
	 * Reads all children in document order, whatever their element name. A child lacking a value
	 * attribute still adds whatever readAttrWhenExist returns, so each child yields exactly one
	 * list element.
	 */
	private List<String> readStringListNode(IXmlElement parent, String nodeName) {
		IXmlElement sub = parent.getChild(nodeName);
		if (sub == null)
			return null;
		List<String> list = new ArrayList<>();
		List<IXmlElement> items = sub.getChildren();
		for (IXmlElement item : items) {
			String value = XmlUtil.readAttrWhenExist(item, "value");
			list.add(value);
		}
		return list;
	}

	/**
	 * Entries whose key reads as null are skipped. When keys repeat, the later entry wins: keys a,
	 * a with values 1, 2 give {a=2}.
	 */
	private Map<String, String> readStringMapNode(IXmlElement parent, String nodeName) {
		IXmlElement sub = parent.getChild(nodeName);
		if (sub == null)
			return null;
		Map<String, String> map = new HashMap<>();
		List<IXmlElement> entries = sub.getChildren();
		for (IXmlElement entry : entries) {
			String key = XmlUtil.readAttrWhenExist(entry, "key");
			String value = XmlUtil.readAttrWhenExist(entry, "value");
			if (key != null) {
				map.put(key, value);
			}
		}
		return map;
	}

	/**
	 * Builds a new empty map on each call and adds none of this class's settings to it.
	 */
	@Override
	public Map<String, Object> toRenderAttr() {
		Map<String, Object> r = new HashMap<>();
		return r;
	}

	/**
	 * Four optional font settings, written as attributes on an element the caller creates. toXml
	 * and fromXml use the same attribute names, so a written style reads back field for field.
	 */
	public static class FontStyle {
		private String color;
		private Integer size;
		private Boolean bold;
		private Boolean italic;

		public String getColor() { return color; }
		public void setColor(String color) { this.color = color; }
		public Integer getSize() { return size; }
		public void setSize(Integer size) { this.size = size; }
		public Boolean getBold() { return bold; }
		public void setBold(Boolean bold) { this.bold = bold; }
		public Boolean getItalic() { return italic; }
		public void setItalic(Boolean italic) { this.italic = italic; }

		public void toXml(IXmlElement node) {
			XmlUtil.writeAttrWhenExist(node, "color", this.color);
			XmlUtil.writeAttrIntWhenExist(node, "size", this.size);
			XmlUtil.writeAttrBoolWhenExist(node, "bold", this.bold);
			XmlUtil.writeAttrBoolWhenExist(node, "italic", this.italic);
		}

		/**
		 * Always returns a new instance, even when node carries none of the attributes; the
		 * missing ones stay null.
		 */
		public static FontStyle fromXml(IXmlElement node) {
			FontStyle style = new FontStyle();
			style.color = XmlUtil.readAttrWhenExist(node, "color");
			style.size = XmlUtil.readAttrIntWhenExist(node, "size");
			style.bold = XmlUtil.readAttrBoolWhenExist(node, "bold");
			style.italic = XmlUtil.readAttrBoolWhenExist(node, "italic");
			return style;
		}
	}

	/**
	 * Five CommonStyle slots: caption, primary value, primary text, secondary value and secondary
	 * text. Each is stored under its own child element of CustomStyles.
	 */
	public static class IndicatorCardCustomStyles {
		private CommonStyle c;
		private CommonStyle pv;
		private CommonStyle pt;
		private CommonStyle sv;
		private CommonStyle st;

		/**
		 * Each getter creates its slot on first call and returns that same object afterwards, so
		 * callers edit it in place. Calling a getter also makes toXml write that slot.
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
		 * Skips null slots, so only slots created by a getter or by fromXml are written.
		 */
		private void createSub(IXmlElement node, CommonStyle item, String name) {
			if (item != null) {
				IXmlElement nodeSub = XmlUtil.createNode(name);
				item.toXml(nodeSub);
				node.addChild(nodeSub);
			}
		}

		/**
		 * parseSub never returns null. After this call all five slots are set, and the next toXml
		 * writes all five children, even those missing from the source.
		 */
		public void fromXml(IXmlElement node) {
			this.c = parseSub(node, "Caption");
			this.pv = parseSub(node, "PrimaryValue");
			this.pt = parseSub(node, "PrimaryText");
			this.sv = parseSub(node, "SecondaryValue");
			this.st = parseSub(node, "SecondaryText");
		}

		/**
		 * A missing child yields a default CommonStyle rather than null.
		 */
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
