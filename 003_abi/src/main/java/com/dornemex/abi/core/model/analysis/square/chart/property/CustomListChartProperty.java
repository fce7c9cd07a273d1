/*
 * Describes a list chart drawn as up to three panels, an optional head, a content panel and an
 * optional tail, each made of a row height, a background color and positioned content areas. An
 * area carries its box, an optional bound field index, fixed text, an optional color bar and a
 * value style. toXmlMore writes list-level attributes and then Head, Content and Tail children;
 * fromXmlMore rebuilds every panel as a new object, filling defaults for missing numbers.
 * toXmlMore, toRenderAttr and visitAllContentArea dereference the content panel without a null
 * check, and only fromXmlMore assigns it.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.chart.property.sub.CommonStyle;
import com.dornemex.abi.core.model.parser.StyleScriptParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomListChartProperty extends AbstractListChartProperty {
	/**
	 * Design width, persisted and rendered under the key designingWidth.
	 */
	private int width;
	/**
	 * Head and tail may be null and are then skipped by serialization, rendering and visiting.
	 */
	private ContentPanel head;
	private ContentPanel content;
	private ContentPanel tail;
	private String splitLineColor; // 分割线
	/**
	 * Only the value "middle" matters to rendering; it turns bodyMiddleAlign on.
	 */
	private String bodyVAlign; // 展示列垂直居中方式
	/**
	 * Turned into a numeric mode by parseDynamicRowHeightMode.
	 */
	private String bodyShareToRow; // 展示列动态行高

	public ContentPanel getHeadPanel() {
		return head;
	}

	public ContentPanel getContentPanel() {
		return content;
	}

	public ContentPanel getTailPanel() {
		return tail;
	}

	@Override
	public Map<String, Object> toRenderAttr() {
		Map<String, Object> attr = new HashMap<>();
		// Any value other than "middle", including null, renders as false.
		attr.put("bodyMiddleAlign", "middle".equals(bodyVAlign));
		attr.put("dynamicRowHeightMode", parseDynamicRowHeightMode());
		attr.put("splitLineColor", splitLineColor);

		attr.put("designingWidth", width);
		attr.put("content", contentPanelToRenderAttr(content));
		// The head and tail keys are always present, holding null when the panel is absent.
		attr.put("head", head == null ? null : contentPanelToRenderAttr(head));
		attr.put("tail", tail == null ? null : contentPanelToRenderAttr(tail));
		return attr;
	}
	
	/**
	 * 动态调整行高的策略
	 * - 0:  不调整
	 * - 1:  减小行高
	 * - 2:  增加行高
	 * - 3:  自适应行高
	 */
	private int parseDynamicRowHeightMode() {
		// Matches exact strings; null or any other value, such as a differently cased
		// "Adjustable", falls to 0.
		if ("reducable".equals(bodyShareToRow)) {
			return 1;
		} else if ("increasable".equals(bodyShareToRow)) {
			return 2;
		} else if ("adjustable".equals(bodyShareToRow)) {
			return 3;
		} else {
			return 0;
		}
	}
	
	/**
	 * Only geometry reaches the render map; each area's bound field, text, color bar and style are
	 * left out, and areas keep their list order.
	 */
	private Map<String, Object> contentPanelToRenderAttr(ContentPanel cp) {
		List<Map<String, Object>> attrAreas = new ArrayList<>();
		for (ContentArea area : cp.getAreas()) {
			Map<String, Object> attrArea = new HashMap<>();
			attrArea.put("x", area.getX());
			attrArea.put("y", area.getY());
			attrArea.put("width", area.getWidth());
			attrArea.put("height", area.getHeight());
			attrAreas.add(attrArea);
		}
		
		Map<String, Object> attrPanel = new HashMap<>();
		attrPanel.put("rowHeight", cp.getRowHeight());
		attrPanel.put("backgroundColor", cp.getBackgroundColor());
		attrPanel.put("areas", attrAreas);
		return attrPanel;
	}

	/**
	 * 访问全部的内容区域
	 */
	public void visitAllContentArea(IVisitor visitor) {
		// Visits head, content, then tail, restarting the index at 0 in each panel; with two head
		// areas and three content areas the calls are (head,0), (head,1), (content,0),
		// (content,1), (content,2).
		if (head != null) {
			List<ContentArea> areas = head.getAreas();
			for (int i = 0; i < areas.size(); i++) {
				visitor.visit(head, i, areas.get(i));
			}
		}

		List<ContentArea> areas = content.getAreas();
		for (int i = 0; i < areas.size(); i++) {
			visitor.visit(content, i, areas.get(i));
		}
		
		if (tail != null) {
			List<ContentArea> tailAreas = tail.getAreas();
			for (int i = 0; i < tailAreas.size(); i++) {
				visitor.visit(tail, i, tailAreas.get(i));
			}
		}
	}

	@Override
	public StyleScriptParser.Type getStyleScriptParserType() {
		return StyleScriptParser.Type.Grid;
	}

	@Override
	protected void toXmlMore(IXmlElement node) {
		// Inherited list attributes are written first, mirroring listFromXml at the start of
		// fromXmlMore.
		listToXml(node);
		XmlUtil.writeAttrInt(node, "designingWidth", width);
		XmlUtil.writeAttrWhenExist(node, "splitLineColor", splitLineColor);
		XmlUtil.writeAttrWhenExist(node, "bodyVAlign", bodyVAlign);
		XmlUtil.writeAttrWhenExist(node, "bodyShareToRow", bodyShareToRow);
		
		if (head != null) {
			IXmlElement nodeHead = XmlUtil.createNode("Head");
			head.toXml(nodeHead);
			node.addChild(nodeHead);
		}

		IXmlElement nodeContent = XmlUtil.createNode("Content");
		content.toXml(nodeContent);
		node.addChild(nodeContent);

		if (tail != null) {
			IXmlElement nodeTail = XmlUtil.createNode("Tail");
			tail.toXml(nodeTail);
			node.addChild(nodeTail);
		}
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		listFromXml(node);
		// readInt yields 320 when XmlUtil.readAttrInt signals NullException.
		this.width = readInt(node, "designingWidth", 320);
		splitLineColor = XmlUtil.readAttrWhenExist(node, "splitLineColor");
		bodyVAlign = XmlUtil.readAttrWhenExist(node, "bodyVAlign");
		bodyShareToRow = XmlUtil.readAttrWhenExist(node, "bodyShareToRow");
		
		// Reset first so a reused instance does not keep a head from an earlier parse when the new
		// node has none.
		this.head = null;
		IXmlElement nodeHead = XmlUtil.getChild(node, "Head");
		if (nodeHead != null) {
			head = new ContentPanel();
			head.fromXml(nodeHead);
		}

		IXmlElement nodeContent = XmlUtil.getChild(node, "Content");
		// A fresh content panel is created whether or not a Content child was found.
		this.content = new ContentPanel();
		content.fromXml(nodeContent);

		this.tail = null;
		IXmlElement nodeTail = XmlUtil.getChild(node, "Tail");
		if (nodeTail != null) {
			tail = new ContentPanel();
			tail.fromXml(nodeTail);
		}
	}

	/**
	 * Only XmlUtil.NullException turns into the default; any other exception from readAttrInt
	 * reaches the caller.
	 */
	private static int readInt(IXmlElement node, String attributeKey, int defaultValue) {
		try {
			return XmlUtil.readAttrInt(node, attributeKey);
		} catch (XmlUtil.NullException e) {
			return defaultValue;
		}
	}

	/**
	 * 内容面板
	 */
	public static class ContentPanel {
		/**
		 * Defaults to 40 when read through readInt, and is always written back.
		 */
		private int rowHeight;

		/**
		 * Replaced by a new list on each fromXml, in the order of the Area children.
		 */
		private List<ContentArea> areas;

		private String backgroundColor;

		public int getRowHeight() {
			return rowHeight;
		}

		public List<ContentArea> getAreas() {
			return areas;
		}

		public String getBackgroundColor() {
			return backgroundColor;
		}

		public void toXml(IXmlElement node) {
			XmlUtil.writeAttrInt(node, "rowHeight", rowHeight);

			// Each area becomes its own Area child, matching XmlUtil.getChildren(node, "Area") in
			// fromXml.
			for (ContentArea area : areas) {
				IXmlElement nodeArea = XmlUtil.createNode("Area");
				area.toXml(nodeArea);
				node.addChild(nodeArea);
			}

			XmlUtil.writeAttrWhenExist(node, "backgroundColor", backgroundColor);
		}

		public void fromXml(IXmlElement node) {
			rowHeight = readInt(node, "rowHeight", 40);

			areas = new ArrayList<ContentArea>();
			List<IXmlElement> areaNodes = XmlUtil.getChildren(node, "Area");
			for (IXmlElement nodeArea : areaNodes) {
				ContentArea area = new ContentArea();
				area.fromXml(nodeArea);
				areas.add(area);
			}

			this.backgroundColor = XmlUtil.readAttrWhenExist(node, "backgroundColor");
		}
	}

	/**
	 * 内容区域
	 */
	public static class ContentArea {
		/**
		 * Box values read through readInt default to x 0, y 0, width 80 and height 20.
		 */
		private int x;
		private int y;
		private int width;
		private int height;

		/**
		 * 索引
		 */
		private Integer field;

		/**
		 * 固定文字
		 */
		private String text;

		/**
		 * 色带
		 */
		private ColorBar colorBar;

		/**
		 * 值样式
		 */
		private CommonStyle style;

		/**
		 * 被绑定的表头字段
		 */
		private transient AnalyticalField _bindField;

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public Integer getBindFieldIndex() {
			return field;
		}

		public String getCustomText() {
			return text;
		}

		public ColorBar getColorBar() {
			return colorBar;
		}

		public CommonStyle getStyle() {
			return style;
		}

		/**
		 * The bound field is transient: toXml and fromXml neither write nor reset it, so it has to
		 * be set again after each parse.
		 */
		public void setBoundField(AnalyticalField field) {
			this._bindField = field;
		}

		public AnalyticalField getBoundField() {
			return this._bindField;
		}

		public void toXml(IXmlElement node) {
			XmlUtil.writeAttrInt(node, "x", x);
			XmlUtil.writeAttrInt(node, "y", y);
			XmlUtil.writeAttrInt(node, "width", width);
			XmlUtil.writeAttrInt(node, "height", height);

			XmlUtil.writeAttrIntWhenExist(node, "bindField", field);

			// Fixed text goes into the CDATA of a Text child, and fromXml reads it back only when
			// that child exists.
			if (text != null) {
				IXmlElement nodeText = XmlUtil.createNode("Text");
				XmlUtil.addCdata(nodeText, text);
				node.addChild(nodeText);
			}

			if (colorBar != null) {
				IXmlElement nodeColorBar = XmlUtil.createNode("ColorBar");
				colorBar.toXml(nodeColorBar);
				node.addChild(nodeColorBar);
			}

			// Style is written unconditionally, so it must be non-null; fromXml always creates
			// one.
			IXmlElement nodeStyle = XmlUtil.createNode("Style");
			style.toXml(nodeStyle);
			node.addChild(nodeStyle);
		}

		public void fromXml(IXmlElement node) {
			x = readInt(node, "x", 0);
			y = readInt(node, "y", 0);
			width = readInt(node, "width", 80);
			height = readInt(node, "height", 20);
			field = XmlUtil.readAttrIntWhenExist(node, "bindField");

			IXmlElement nodeText = XmlUtil.getChild(node, "Text");
			text = nodeText == null ? null : XmlUtil.getCdata(nodeText);

			// Cleared before reading so a missing ColorBar child leaves no color bar from an
			// earlier parse.
			this.colorBar = null;
			IXmlElement nodeColorBar = XmlUtil.getChild(node, "ColorBar");
			if (nodeColorBar != null) {
				colorBar = new ColorBar();
				colorBar.fromXml(nodeColorBar);
			}

			IXmlElement nodeStyle = XmlUtil.getChild(node, "Style");
			// A new style is created even when no Style child exists.
			style = new CommonStyle();
			style.fromXml(nodeStyle);
		}
	}

	/**
	 * 色带
	 */
	public static class ColorBar {
		/**
		 * Min and max are kept as strings; fromXml reassigns every field, so no value from an
		 * earlier parse survives.
		 */
		private String min;
		private String max;
		private String color;
		private String negativeColor;
		private String axisColor;

		public String getMin() {
			return min;
		}

		public String getMax() {
			return max;
		}

		public String getNormalColor() {
			return color;
		}

		public String getNegativeColor() {
			return negativeColor;
		}

		public String getAxisColor() {
			return axisColor;
		}

		public void toXml(IXmlElement node) {
			XmlUtil.writeAttrWhenExist(node, "min", min);
			XmlUtil.writeAttrWhenExist(node, "max", max);
			XmlUtil.writeAttrWhenExist(node, "color", color);
			XmlUtil.writeAttrWhenExist(node, "negativeColor", negativeColor);
			XmlUtil.writeAttrWhenExist(node, "axisColor", axisColor);
		}

		public void fromXml(IXmlElement node) {
			min = XmlUtil.readAttrWhenExist(node, "min");
			max = XmlUtil.readAttrWhenExist(node, "max");
			color = XmlUtil.readAttrWhenExist(node, "color");
			negativeColor = XmlUtil.readAttrWhenExist(node, "negativeColor");
			axisColor = XmlUtil.readAttrWhenExist(node, "axisColor");
		}

	}

	/**
	 * Called once per area by visitAllContentArea, with head areas first and tail areas last.
	 */
	public interface IVisitor {
		/**
		 * @param panel  所在面板
		 * @param index  在面板中的索引
		 * @param area   内容区域
		 */
		void visit(ContentPanel panel, int index, ContentArea area);
	}
}
