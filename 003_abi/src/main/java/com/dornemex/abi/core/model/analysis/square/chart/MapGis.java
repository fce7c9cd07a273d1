/*
 * Models a GIS map chart with five field sets: coordinate, color, size, caption and information.
 * Each set has a getter but no setter, so in this class only fromXmlImpl assigns them. XML
 * writing, XML reading, copying and visiting all handle the sets in the same fixed order. The
 * chart type is SquareChartType.GIS and the property object is a MapGisChartProperty.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.MapGisChartProperty;

public class MapGis extends AbstractChart {

	/**
	 * The five sets are null until fromXmlImpl runs. Callers reach the stored references through
	 * the getters.
	 */
	private FieldSet coordinate;

	private FieldSet color;

	private FieldSet size;

	private FieldSet caption;

	private FieldSet infomation;

	public MapGis() {
		super(SquareChartType.GIS);
	}

	public FieldSet getCoordinateSet() {
		return this.coordinate;
	}

	public FieldSet getColorSet() {
		return this.color;
	}

	public FieldSet getSizeSet() {
		return this.size;
	}

	public FieldSet getCaptionSet() {
		return this.caption;
	}

	public FieldSet getInfomationSet() {
		return this.infomation;
	}

	@Override
	protected AbstractChartProperty createChartPropertyInstance() {
		return new MapGisChartProperty();
	}

	@Override
	protected void toXmlImpl(IXmlElement node) {
		// Writes Coordinate, Color, Size, Caption and Infomation in that order. fromXmlImpl looks
		// up these exact names, including the spelling Infomation.
		IXmlElement nodeCoordinate = XmlUtil.createNode("Coordinate");
		this.coordinate.toXml(nodeCoordinate);
		node.addChild(nodeCoordinate);

		IXmlElement nodeColor = XmlUtil.createNode("Color");
		this.color.toXml(nodeColor);
		node.addChild(nodeColor);

		IXmlElement nodeSize = XmlUtil.createNode("Size");
		this.size.toXml(nodeSize);
		node.addChild(nodeSize);

		IXmlElement nodeCaption = XmlUtil.createNode("Caption");
		this.caption.toXml(nodeCaption);
		node.addChild(nodeCaption);

		IXmlElement nodeInfo = XmlUtil.createNode("Infomation");
		this.infomation.toXml(nodeInfo);
		node.addChild(nodeInfo);
	}

	@Override
	protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
		IXmlElement nodeCoordinate = node.getChild("Coordinate");
		// Each set is replaced by a fresh FieldSet before it is filled, so a second read discards
		// earlier content.
		this.coordinate = new FieldSet();
		this.coordinate.fromXml(nodeCoordinate);

		IXmlElement nodeColor = node.getChild("Color");
		this.color = new FieldSet();
		this.color.fromXml(nodeColor);

		IXmlElement nodeSize = node.getChild("Size");
		this.size = new FieldSet();
		this.size.fromXml(nodeSize);

		IXmlElement nodeCaption = node.getChild("Caption");
		this.caption = new FieldSet();
		this.caption.fromXml(nodeCaption);

		// As in Map, the Infomation child is fetched through XmlUtil.getChild instead of
		// node.getChild.
		IXmlElement nodeInfo = XmlUtil.getChild(node, "Infomation");
		this.infomation = new FieldSet();
		this.infomation.fromXml(nodeInfo);

	}

	@Override
	protected AbstractChart copyImpl() {
		MapGis inst = new MapGis();
		// Each set in the new chart is the result of copy() on this chart's set, not a shared
		// reference.
		inst.coordinate = this.coordinate.copy();
		inst.color = this.color.copy();
		inst.size = this.size.copy();
		inst.caption = this.caption.copy();
		inst.infomation = this.infomation.copy();
		return inst;
	}

	@Override
	public void visitAllFields(AbstractFieldVisitor visitor) {
		// Visits the five sets in the same order in which they are written to XML.
		visitor.visit(coordinate);
		visitor.visit(color);
		visitor.visit(size);
		visitor.visit(caption);
		visitor.visit(infomation);
	}
}
