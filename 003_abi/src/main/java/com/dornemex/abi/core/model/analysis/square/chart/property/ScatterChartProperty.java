/*
 * Keeps the settings of both axes of a scatter chart: unit text, tick format, scale mode, custom
 * minimum and maximum, start mode, and lists of reference lines. toXmlMore and fromXmlMore handle
 * the x and y axes with the same steps. Enums are stored as their persisted strings, and each
 * axis's reference lines become children of an XReflines or YReflines node. toRenderAttr sends
 * only the unit text, format, start mode and min and max text of each axis. Scale and reference
 * lines are reached only through the getters.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.Refline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 散点图属性
 */
public class ScatterChartProperty extends AbstractChartProperty {

	private String xUnitText;
	private String xFormat;
	private RulerScale xRulerScale;
	/**
	 * Kept as text, not a number, and both written and rendered unchanged.
	 */
	private String xRulerMin;
	private String xRulerMax;
	private RulerStart xRulerStart;
	/**
	 * Null when the node had no XReflines child. Otherwise fromXmlMore fills it with one Refline
	 * per child element, in document order.
	 */
	private List<Refline> xReflines;
	
	private String yUnitText;
	private String yFormat;
	private RulerScale yRulerScale;
	private String yRulerMin;
	private String yRulerMax;
	private RulerStart yRulerStart;
	private List<Refline> yReflines;

	
	/**
	 * X轴单位文本
	 * @return
	 */
	public String getXUnitText() {
		return this.xUnitText;
	}

	/**
	 * 刻度格式化文本
	 * @return
	 */
	public String getXFormat() {
		return this.xFormat;
	}

	/**
	 * 刻度等分方式
	 * @return
	 */
	public RulerScale getXRulerScale() {
		return this.xRulerScale;
	}

	/**
	 * 刻度自定义最小值文本
	 * @return
	 */
	public String getXRulerMin() {
		return this.xRulerMin;
	}

	public String getXRulerMax() {
		return this.xRulerMax;
	}

	public RulerStart getXRulerStart() {
		return this.xRulerStart;
	}

	public List<Refline> getXReflines() {
		return xReflines;
	}
	
	public String getYUnitText() {
		return this.yUnitText;
	}

	public String getYFormat() {
		return this.yFormat;
	}

	public RulerScale getYRulerScale() {
		return this.yRulerScale;
	}

	public String getYRulerMin() {
		return this.yRulerMin;
	}

	public String getYRulerMax() {
		return this.yRulerMax;
	}

	public RulerStart getYRulerStart() {
		return this.yRulerStart;
	}

	public List<Refline> getYReflines() {
		return this.yReflines;
	}
	
	@Override
	protected void toXmlMore(IXmlElement node) {
		XmlUtil.writeAttrWhenExist(node, "xUnitText", this.xUnitText);
		XmlUtil.writeAttrWhenExist(node, "xFormat", this.xFormat);
		// A null enum is passed on as null instead of calling toPersistance on it.
		XmlUtil.writeAttrWhenExist(node, "xRulerScale", this.xRulerScale == null ? null : this.xRulerScale.toPersistance());
		XmlUtil.writeAttrWhenExist(node, "xRulerMin", this.xRulerMin);
		XmlUtil.writeAttrWhenExist(node, "xRulerMax", this.xRulerMax);
		XmlUtil.writeAttrWhenExist(node, "xRulerStart", this.xRulerStart == null ? null : this.xRulerStart.toPersistance());
		// An empty but non-null list still writes an empty XReflines element. This keeps it apart
		// from a null list, which writes nothing.
		if(this.xReflines != null) {
			IXmlElement nodeReflines = XmlUtil.createNode("XReflines");
			for(Refline item: this.xReflines) {
				nodeReflines.addChild(item.toXml());
			}
			node.addChild(nodeReflines);
		}
		
		XmlUtil.writeAttrWhenExist(node, "yUnitText", this.yUnitText);
		XmlUtil.writeAttrWhenExist(node, "yFormat", this.yFormat);
		XmlUtil.writeAttrWhenExist(node, "yRulerScale", this.yRulerScale == null ? null : this.yRulerScale.toPersistance());
		XmlUtil.writeAttrWhenExist(node, "yRulerMin", this.yRulerMin);
		XmlUtil.writeAttrWhenExist(node, "yRulerMax", this.yRulerMax);
		XmlUtil.writeAttrWhenExist(node, "yRulerStart", this.yRulerStart == null ? null : this.yRulerStart.toPersistance());
		if(this.yReflines != null) {
			IXmlElement nodeReflines = XmlUtil.createNode("YReflines");
			for(Refline item: this.yReflines) {
				nodeReflines.addChild(item.toXml());
			}
			node.addChild(nodeReflines);
		}
	}

	@Override
	protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
		this.xUnitText = XmlUtil.readAttrWhenExist(node, "xUnitText");
		this.xFormat = XmlUtil.readAttrWhenExist(node, "xFormat");
		// A missing attribute leaves the enum null instead of passing null to fromPersistance.
		String xScale = XmlUtil.readAttrWhenExist(node, "xRulerScale");
		this.xRulerScale = xScale == null ? null: RulerScale.fromPersistance(xScale);
		this.xRulerMin = XmlUtil.readAttrWhenExist(node, "xRulerMin");
		this.xRulerMax = XmlUtil.readAttrWhenExist(node, "xRulerMax");
		String xStart = XmlUtil.readAttrWhenExist(node, "xRulerStart");
		this.xRulerStart = xStart == null ? null : RulerStart.fromPersistance(xStart);
		
		IXmlElement nodeXReflines = node.getChild("XReflines");
		if(nodeXReflines != null) {
			List<IXmlElement> itemNodes = XmlUtil.getChildren(nodeXReflines);
			// Sized to the child count, since every child becomes exactly one Refline.
			this.xReflines = new ArrayList<Refline>(itemNodes.size());
			Refline refline;
			for(IXmlElement nodeItem:itemNodes) {
				// Each child gets a fresh Refline, so every element added to the list is a
				// distinct object even though the variable is reused.
				refline = new Refline();
				refline.fromXml(nodeItem);
				this.xReflines.add(refline);
			}
		}
		
		this.yUnitText = XmlUtil.readAttrWhenExist(node, "yUnitText");
		this.yFormat = XmlUtil.readAttrWhenExist(node, "yFormat");
		String yScale = XmlUtil.readAttrWhenExist(node, "yRulerScale");
		this.yRulerScale = yScale == null ? null: RulerScale.fromPersistance(yScale);
		this.yRulerMin = XmlUtil.readAttrWhenExist(node, "yRulerMin");
		this.yRulerMax = XmlUtil.readAttrWhenExist(node, "yRulerMax");
		String yStart = XmlUtil.readAttrWhenExist(node, "yRulerStart");
		this.yRulerStart = yStart == null ? null : RulerStart.fromPersistance(yStart);
		
		// Y-axis reference lines are read the same way as the x-axis ones, from their own
		// YReflines node.
		IXmlElement nodeYReflines = node.getChild("YReflines");
		if(nodeYReflines != null) {
			List<IXmlElement> itemNodes = XmlUtil.getChildren(nodeYReflines);
			this.yReflines = new ArrayList<Refline>(itemNodes.size());
			Refline refline;
			for(IXmlElement nodeItem:itemNodes) {
				refline = new Refline();
				refline.fromXml(nodeItem);
				this.yReflines.add(refline);
			}
		}
	}

	@Override
	public Map<String, Object> toRenderAttr() {
		Map<String, Object> attr = new HashMap<String, Object>();
		attr.put("xUnitText", this.getXUnitText());
		attr.put("xFormat", this.getXFormat());
		// The enum value itself goes into the map, not the persisted string used in the XML.
		attr.put("xRulerStart", this.getXRulerStart());
		// Min and max come straight from the fields, exactly as stored.
		attr.put("xRulerMin", this.xRulerMin);
		attr.put("xRulerMax", this.xRulerMax);
		
		attr.put("yUnitText", this.getYUnitText());
		attr.put("yFormat", this.getYFormat());
		attr.put("yRulerStart", this.getYRulerStart());
		attr.put("yRulerMin", this.yRulerMin);
		attr.put("yRulerMax", this.yRulerMax);
		
		return attr;
	}

}
