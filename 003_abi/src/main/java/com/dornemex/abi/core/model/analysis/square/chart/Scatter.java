/*
 * Models a scatter chart configured by five FieldSet slots: x, y and z axes, category and series.
 * fromXmlImpl creates each slot and fills it from the child element of matching name. toXmlImpl
 * writes the XAxis, YAxis, ZAxis, Category and Series elements, copyImpl copies each slot, and
 * visitAllFields hands each slot to the visitor, all in that same order. Because the constructor
 * leaves every slot null, an instance has to be read with fromXmlImpl before it is written, copied
 * or visited.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.ScatterChartProperty;

public class Scatter extends AbstractChart {

	/**
	 * Every slot stays null from construction until fromXmlImpl assigns it a new FieldSet.
	 */
	private FieldSet xAxis;

	private FieldSet yAxis;

	private FieldSet zAxis;

	private FieldSet category;

	private FieldSet series;

	public Scatter() {
		super(SquareChartType.Scatter);
	}

	public FieldSet getXAxisFieldSet() {
		return this.xAxis;
	}

	public FieldSet getYAxisFieldSet() {
		return this.yAxis;
	}

	public FieldSet getZAxisFieldSet() {
		return this.zAxis;
	}

	public FieldSet getCategoryFieldSet() {
		return this.category;
	}

	public FieldSet getSeriesFieldSet() {
		return this.series;
	}

	@Override
	protected AbstractChartProperty createChartPropertyInstance() {
		return new ScatterChartProperty();
	}

	@Override
	protected void toXmlImpl(IXmlElement node) {
		// fromXmlImpl looks up these same element names, so renaming one side alone breaks the
		// pairing between writing and reading.
		IXmlElement nodeXAxis = XmlUtil.createNode("XAxis");
		this.xAxis.toXml(nodeXAxis);
		node.addChild(nodeXAxis);

		IXmlElement nodeYAxis = XmlUtil.createNode("YAxis");
		this.yAxis.toXml(nodeYAxis);
		node.addChild(nodeYAxis);

		IXmlElement nodeZAxis = XmlUtil.createNode("ZAxis");
		this.zAxis.toXml(nodeZAxis);
		node.addChild(nodeZAxis);

		IXmlElement nodeCategory = XmlUtil.createNode("Category");
		this.category.toXml(nodeCategory);
		node.addChild(nodeCategory);

		IXmlElement nodeSeries = XmlUtil.createNode("Series");
		this.series.toXml(nodeSeries);
		node.addChild(nodeSeries);
	}

	@Override
	protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
		IXmlElement nodeXAxis = node.getChild("XAxis");
		this.xAxis = new FieldSet();
		this.xAxis.fromXml(nodeXAxis);

		IXmlElement nodeYAxis = node.getChild("YAxis");
		this.yAxis = new FieldSet();
		this.yAxis.fromXml(nodeYAxis);

		IXmlElement nodeZAxis = node.getChild("ZAxis");
		this.zAxis = new FieldSet();
		this.zAxis.fromXml(nodeZAxis);

		IXmlElement nodeCategory = node.getChild("Category");
		this.category = new FieldSet();
		this.category.fromXml(nodeCategory);

		IXmlElement nodeSeries = node.getChild("Series");
		this.series = new FieldSet();
		this.series.fromXml(nodeSeries);

	}

	@Override
	protected AbstractChart copyImpl() {
		// Builds a fresh Scatter through the public constructor and fills each slot with the
		// result of FieldSet.copy on the matching slot here.
		Scatter inst = new Scatter();
		inst.xAxis = this.xAxis.copy();
		inst.yAxis = this.yAxis.copy();
		inst.zAxis = this.zAxis.copy();
		inst.category = this.category.copy();
		inst.series = this.series.copy();
		return inst;
	}

	@Override
	public void visitAllFields(AbstractFieldVisitor visitor) {
		visitor.visit(this.xAxis);
		visitor.visit(this.yAxis);
		visitor.visit(this.zAxis);
		visitor.visit(this.category);
		visitor.visit(this.series);
	}
}
