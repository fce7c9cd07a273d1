/*
 * Models a chart configured by three FieldSet slots (measure, dimension and color) plus a
 * dimension index that exists only at runtime. fromXmlImpl builds each slot from its child
 * element. toXmlImpl writes the slots back under the same names and in the same order. copyImpl
 * fills a new RectTree with FieldSet.copy of each slot. The constructor leaves all three slots
 * null, so fromXmlImpl has to run before toXmlImpl, copyImpl or visitAllFields touch them.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.RectTreeChartProperty;

public class RectTree extends AbstractChart {

	private FieldSet measure;

	private FieldSet dimension;

	private FieldSet color;

	/**
	 * Marked transient, so Java serialization skips it. It is also absent from the XML and is not
	 * set by copyImpl, so a copy starts at -1.
	 */
	private transient int _dimensionAsColor = -1;

	public RectTree() {
		super(SquareChartType.RectTree);
	}

	public FieldSet getMeasureSet() {
		return this.measure;
	}

	public FieldSet getDimensionSet() {
		return this.dimension;
	}

	public FieldSet getColorSet() {
		return this.color;
	}

	/**
	 * Stores the index as given, with no range check; -1 is the starting value.
	 */
	public void setDimensionAsColor(int idx) {
		this._dimensionAsColor = idx;
	}

	public int getDimensionAsColor() {
		return this._dimensionAsColor;
	}

	@Override
	protected AbstractChartProperty createChartPropertyInstance() {
		return new RectTreeChartProperty();
	}

	@Override
	protected void toXmlImpl(IXmlElement node) {
		IXmlElement nodeMeasure = XmlUtil.createNode("Measure");
		this.measure.toXml(nodeMeasure);
		node.addChild(nodeMeasure);

		IXmlElement nodeDimension = XmlUtil.createNode("Dimension");
		this.dimension.toXml(nodeDimension);
		node.addChild(nodeDimension);

		IXmlElement nodeColor = XmlUtil.createNode("Color");
		this.color.toXml(nodeColor);
		node.addChild(nodeColor);
	}

	@Override
	protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
		IXmlElement nodeMeasure = node.getChild("Measure");
		this.measure = new FieldSet();
		this.measure.fromXml(nodeMeasure);

		IXmlElement nodeDimension = node.getChild("Dimension");
		this.dimension = new FieldSet();
		this.dimension.fromXml(nodeDimension);

		IXmlElement nodeColor = node.getChild("Color");
		this.color = new FieldSet();
		this.color.fromXml(nodeColor);

	}

	@Override
	protected AbstractChart copyImpl() {
		RectTree inst = new RectTree();
		inst.measure = this.measure.copy();
		inst.dimension = this.dimension.copy();
		inst.color = this.color.copy();
		return inst;
	}

	@Override
	public void visitAllFields(AbstractFieldVisitor visitor) {
		visitor.visit(this.dimension);
		visitor.visit(this.measure);
		visitor.visit(this.color);
	}

}
