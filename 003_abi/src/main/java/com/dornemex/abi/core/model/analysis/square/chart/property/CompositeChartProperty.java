/*
 * Holds the settings of a chart with a left y axis, a right y axis and an x axis, each kept in its
 * own AxisProperty, plus label, smoothing, point and marker options and a reference-line list per
 * y axis. The flat left/right accessors forward straight to the axis objects, so what they set is
 * what toXmlMore writes and toRenderAttr emits. fromXmlMore first reads the axis child nodes,
 * then, for each y axis whose child node is missing, overlays flat per-axis attributes from the
 * chart node itself. extractLeft and extractRight copy one side's ruler settings and reference
 * lines into a separate XSYNChartProperty.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.Refline;
import com.dornemex.abi.core.model.parser.StyleScriptParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompositeChartProperty extends AbstractChartProperty implements AbstractChartProperty.IAdditionalMeasureProvider {
	/**
	 * Persisted as the showLabelForColumn attribute but rendered as showLabelForLeft, so both key
	 * names must be kept when renaming.
	 */
	private boolean showLabelForLeft;
	/**
	 * Persisted as showLabelForLine and rendered as showLabelForRight.
	 */
	private boolean showLabelForRight;
	private boolean smooth;
	private boolean paintPoint;
	/**
	 * Null and "emptyCircle" both count as the default symbol; either is left out of the XML and
	 * the render map.
	 */
	private String markerSymbol;

	/**
	 * 左侧y轴
	 */
	private AxisProperty leftYAxis = new AxisProperty(false, true);
	/**
	 * 右侧y轴
	 */
	private AxisProperty rightYAxis = new AxisProperty(false, false);

	/**
	 * No accessors expose the x axis here; it is only read from XML, written to XML and added to
	 * the render map.
	 */
	private AxisProperty xAxis = new AxisProperty(true, false);

	/**
	 * Null means no reference lines, and then no LeftReflines node is written; fromXmlMore only
	 * replaces the list when that node exists, so an earlier list survives reading a node without
	 * it.
	 */
	private List<Refline> leftReflines;
	private List<Refline> rightReflines;

	/**
	 * 左侧y轴-单位文字
	 */
	public String getLeftYUnitText() {
		// Left-axis accessors hold no state of their own; each reads or writes leftYAxis, which
		// toXmlMore writes under LeftYAxis.
		return leftYAxis.getUnitText();
	}

	public void setLeftYUnitText(String v) {
		leftYAxis.setUnitText(v);
	}

	/**
	 * 左侧y轴-标尺分隔方式
	 */
	public AbstractChartProperty.RulerScale getLeftYRulerScale() {
		return leftYAxis.getRulerScale();
	}

	public void setLeftYRulerScale(AbstractChartProperty.RulerScale v) {
		leftYAxis.setRulerScale(v);
	}

	/**
	 * 左侧y轴-标尺最小值
	 */
	public String getLeftYRulerMin() {
		return leftYAxis.getRulerMin();
	}

	public void setLeftYRulerMin(String v) {
		leftYAxis.setRulerMin(v);
	}

	/**
	 * 左侧y轴-标尺最大值
	 */
	public String getLeftYRulerMax() {
		return leftYAxis.getRulerMax();
	}

	public void setLeftYRulerMax(String v) {
		leftYAxis.setRulerMax(v);
	}

	/**
	 * 左侧y轴-标尺起始
	 */
	public AbstractChartProperty.RulerStart getLeftYRulerStart() {
		return leftYAxis.getRulerStart();
	}

	public void setLeftYRulerStart(AbstractChartProperty.RulerStart v) {
		leftYAxis.setRulerStart(v);
	}

	/**
	 * 左侧y轴-数值格式
	 */
	public String getLeftYFormat() {
		return leftYAxis.getFormat();
	}

	public void setLeftYFormat(String v) {
		leftYAxis.setFormat(v);
	}

	/**
	 * 左侧y轴-参考线，元素类型：Refline
	 */
	public List<Refline> getLeftReflines() {
		// Returns the field itself, not a copy; extractLeft passes this same list on, so both
		// objects see later changes to it.
		return leftReflines;
	}

	public void setLeftReflines(List<Refline> v) {
		this.leftReflines = v;
	}

	/**
	 * 右侧y轴-单位文字
	 */
	public String getRightYUnitText() {
		return rightYAxis.getUnitText();
	}

	public void setRightYUnitText(String v) {
		rightYAxis.setUnitText(v);
	}

	/**
	 * 右侧y轴-标尺分隔方式
	 */
	public AbstractChartProperty.RulerScale getRightYRulerScale() {
		return rightYAxis.getRulerScale();
	}

	public void setRightYRulerScale(AbstractChartProperty.RulerScale v) {
		rightYAxis.setRulerScale(v);
	}

	/**
	 * 右侧y轴-标尺最小值
	 */
	public String getRightYRulerMin() {
		return rightYAxis.getRulerMin();
	}

	public void setRightYRulerMin(String v) {
		rightYAxis.setRulerMin(v);
	}

	/**
	 * 右侧y轴-标尺最大值
	 */
	public String getRightYRulerMax() {
		return rightYAxis.getRulerMax();
	}

	public void setRightYRulerMax(String v) {
		rightYAxis.setRulerMax(v);
	}

	/**
	 * 右侧y轴-标尺起始
	 */
	public AbstractChartProperty.RulerStart getRightYRulerStart() {
		return rightYAxis.getRulerStart();
	}

	public void setRightYRulerStart(AbstractChartProperty.RulerStart v) {
		rightYAxis.setRulerStart(v);
	}

	/**
	 * 右侧y轴-数值格式
	 */
	public String getRightYFormat() {
		return rightYAxis.getFormat();
	}

	public void setRightYFormat(String v) {
		rightYAxis.setFormat(v);
	}

	/**
	 * 右侧y轴-参考线
	 */
	public List<Refline> getRightReflines() {
		return rightReflines;
	}

	public void setRightReflines(List<Refline> v) {
		this.rightReflines = v;
	}

	/**
	 * These flags have no setters; within this class they are assigned only by fromXmlMore.
	 */
	public boolean isShowLabelForLeft() {
		return showLabelForLeft;
	}

	public boolean isShowLabelForRight() {
		return showLabelForRight;
	}

	public boolean isSmooth() {
		return smooth;
	}

	public boolean isPaintingPoint() {
		return paintPoint;
	}

	public String getMarkerSymbol() {
		return markerSymbol;
	}

	public void setMarkerSymbol(String markerSymbol) {
		this.markerSymbol = markerSymbol;
	}

	@Override
	public StyleScriptParser.Type getStyleScriptParserType() {
		return StyleScriptParser.Type.Normal;
	}

	@Override
	protected void toXmlMore(IXmlElement node) {
		// Each flag is read back by readAttrDefaultFalse in fromXmlMore under the same attribute
		// name, which for the label flags differs from the field name.
		XmlUtil.writeAttrDefaultFalse(node, "showLabelForColumn", showLabelForLeft);
		XmlUtil.writeAttrDefaultFalse(node, "showLabelForLine", showLabelForRight);
		XmlUtil.writeAttrDefaultFalse(node, "smooth", smooth);
		XmlUtil.writeAttrDefaultFalse(node, "paintPoint", paintPoint);
		// A default symbol is passed as null rather than as its text, so "emptyCircle" and null
		// are stored alike.
		XmlUtil.writeAttrWhenExist(node, "markerSymbol", isDefaultMarkerSymbol(markerSymbol) ? null : markerSymbol);

		// These child names are the ones fromXmlMore checks to decide whether to fall back to flat
		// per-axis attributes.
		leftYAxis.toXml(node, "LeftYAxis");
		rightYAxis.toXml(node, "RightYAxis");
		xAxis.toXml(node, "XAxis");
	
		// A null list writes no node, while an empty list writes an empty LeftReflines node that
		// reads back as an empty list.
		if (leftReflines != null) {
			IXmlElement nodeReflines = XmlUtil.createNode("LeftReflines");
			for (Refline item : leftReflines) {
				nodeReflines.addChild(item.toXml());
			}
			node.addChild(nodeReflines);
		}
		
		if (rightReflines != null) {
			IXmlElement nodeReflines = XmlUtil.createNode("RightReflines");
			for (Refline item : rightReflines) {
				nodeReflines.addChild(item.toXml());
			}
			node.addChild(nodeReflines);
		}
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		this.showLabelForLeft = XmlUtil.readAttrDefaultFalse(node, "showLabelForColumn");
		this.showLabelForRight = XmlUtil.readAttrDefaultFalse(node, "showLabelForLine");
		smooth = XmlUtil.readAttrDefaultFalse(node, "smooth");
		paintPoint = XmlUtil.readAttrDefaultFalse(node, "paintPoint");
		markerSymbol = XmlUtil.readAttrWhenExist(node, "markerSymbol");
		// Axis fromXml runs even when the child node is absent; the flat-attribute fallback below
		// then applies on top of whatever it leaves.
		leftYAxis.fromXml(node, "LeftYAxis");
		rightYAxis.fromXml(node, "RightYAxis");
		xAxis.fromXml(node, "XAxis");
		
		// 没有轴子节点时，从节点自身的旧格式属性读取轴设置
		if (node.getChild("LeftYAxis") == null) {
			// Each flat attribute overrides the axis only when present; for example
			// leftYRulerMin="0" alone sets the minimum to "0" and keeps the other left-axis
			// values.
			String u = XmlUtil.readAttrWhenExist(node, "leftYUnitText");
			if (u != null) leftYAxis.setUnitText(u);
			
			String f = XmlUtil.readAttrWhenExist(node, "leftYFormat");
			if (f != null) leftYAxis.setFormat(f);
			
			String sc = XmlUtil.readAttrWhenExist(node, "leftYRulerScale");
			if (sc != null) leftYAxis.setRulerScale(RulerScale.fromPersistance(sc));
			
			String mn = XmlUtil.readAttrWhenExist(node, "leftYRulerMin");
			if (mn != null) leftYAxis.setRulerMin(mn);
			
			String mx = XmlUtil.readAttrWhenExist(node, "leftYRulerMax");
			if (mx != null) leftYAxis.setRulerMax(mx);
			
			String st = XmlUtil.readAttrWhenExist(node, "leftYRulerStart");
			if (st != null) leftYAxis.setRulerStart(RulerStart.fromPersistance(st));
		}

		// Checked separately from the left axis, so a node can carry a LeftYAxis child yet still
		// supply right-axis settings as flat attributes.
		if (node.getChild("RightYAxis") == null) {
			String u = XmlUtil.readAttrWhenExist(node, "rightYUnitText");
			if (u != null) rightYAxis.setUnitText(u);
			
			String f = XmlUtil.readAttrWhenExist(node, "rightYFormat");
			if (f != null) rightYAxis.setFormat(f);
			
			String sc = XmlUtil.readAttrWhenExist(node, "rightYRulerScale");
			if (sc != null) rightYAxis.setRulerScale(RulerScale.fromPersistance(sc));
			
			String mn = XmlUtil.readAttrWhenExist(node, "rightYRulerMin");
			if (mn != null) rightYAxis.setRulerMin(mn);
			
			String mx = XmlUtil.readAttrWhenExist(node, "rightYRulerMax");
			if (mx != null) rightYAxis.setRulerMax(mx);
			
			String st = XmlUtil.readAttrWhenExist(node, "rightYRulerStart");
			if (st != null) rightYAxis.setRulerStart(RulerStart.fromPersistance(st));
		}

		IXmlElement leftNodeReflines = node.getChild("LeftReflines");
		if (leftNodeReflines != null) {
			List<IXmlElement> itemNodes = leftNodeReflines.getChildren();
			leftReflines = new ArrayList<>(itemNodes.size());
			for (IXmlElement nodeItem : itemNodes) {
				Refline refline = new Refline();
				refline.fromXml(nodeItem);
				leftReflines.add(refline);
			}
		}

		IXmlElement rightNodeReflines = node.getChild("RightReflines");
		if (rightNodeReflines != null) {
			List<IXmlElement> itemNodes = rightNodeReflines.getChildren();
			rightReflines = new ArrayList<>(itemNodes.size());
			for (IXmlElement nodeItem : itemNodes) {
				Refline refline = new Refline();
				refline.fromXml(nodeItem);
				rightReflines.add(refline);
			}
		}
	}

	@Override
	public Map<String, Object> toRenderAttr() {
		Map<String, Object> attr = new HashMap<>();
		
		attr.put("leftYAxis", leftYAxis.toRenderAttrMap());
		attr.put("rightYAxis", rightYAxis.toRenderAttrMap());
		attr.put("xAxis", xAxis.toRenderAttrMap());
		
		attr.put("showLabelForLeft", isShowLabelForLeft());
		attr.put("showLabelForRight", isShowLabelForRight());
		attr.put("labelOverlappable", isLabelOverlappable());
		attr.put("labelFormat", getLabelFormat());
		attr.put("smooth", isSmooth());
		attr.put("paintingPoint", isPaintingPoint());
		// The markerSymbol key is present only for a non-default symbol, so a missing key stands
		// for the default.
		if (!isDefaultMarkerSymbol(markerSymbol)) attr.put("markerSymbol", markerSymbol);
		return attr;
	}

	private static boolean isDefaultMarkerSymbol(String symbol) {
		// True for null or "emptyCircle"; any other string counts as a custom symbol.
		return symbol == null || "emptyCircle".equals(symbol);
	}
	
	/**
	 * Copies the left ruler minimum, maximum, scale and start, the left reference-line list
	 * (shared, not copied) and the custom palette; unit text and number format are not carried
	 * over.
	 */
	public XSYNChartProperty extractLeft() {
		XSYNChartProperty left = new XSYNChartProperty();
		left.setYRulerMin(this.getLeftYRulerMin());
		left.setYRulerMax(this.getLeftYRulerMax());
		left.setYRulerScale(this.getLeftYRulerScale());
		left.setYRulerStart(this.getLeftYRulerStart());
		left.setReflines(this.getLeftReflines());
		left.setCustomPalette(this.getCustomPalette());
		return left;
	}
	
	/**
	 * Mirrors extractLeft for the right axis but sets no custom palette on the result.
	 */
	public XSYNChartProperty extractRight() {
		XSYNChartProperty right = new XSYNChartProperty();
		right.setYRulerMin(this.getRightYRulerMin());
		right.setYRulerMax(this.getRightYRulerMax());
		right.setYRulerScale(this.getRightYRulerScale());
		right.setYRulerStart(this.getRightYRulerStart());
		right.setReflines(this.getRightReflines());
		return right;
	}

	/**
	 * Adds no measures and leaves the given list unchanged.
	 */
	@Override
	public void confirmAdditionalMeasure(List<AnalyticalField> measures, IMetaFieldSearcher metaFieldSearcher) {
		// do nothing
	}
}
