/*
 * Models a map chart built from three field sets: dimension, measure and information. They are
 * written as Dimension, Measure and Infomation child elements and read back under the same names.
 * The sets start as null and have only getters, so within this class fromXmlImpl is what fills
 * them. getOutsideReferences exposes the outside reference held by the chart's MapChartProperty.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.MapChartProperty;

import java.util.ArrayList;
import java.util.List;

public class Map extends AbstractChart {

	/**
	 * All three sets are null after construction. In this class, only fromXmlImpl assigns them.
	 */
	private FieldSet dimension;
	private FieldSet measure;
	private FieldSet infomation;

	public Map() {
		super(SquareChartType.Map);
	}

	public FieldSet getDimensionSet() {
		return this.dimension;
	}

	public FieldSet getMeasureSet() {
		return this.measure;
	}

	public FieldSet getInfomationSet() {
		return this.infomation;
	}

	@Override
	protected AbstractChartProperty createChartPropertyInstance() {
		return new MapChartProperty();
	}

	/**
	 * Returns a new list holding exactly one entry, the outside reference of this chart's
	 * property. The cast relies on createChartPropertyInstance producing a MapChartProperty.
	 */
	protected List<OutsideReference> getOutsideReferences() {
		List<OutsideReference> referenceList = new ArrayList<OutsideReference>();
		referenceList.add(((MapChartProperty) this.getChartProperty()).getOutsideReference());
		return referenceList;
	}

	@Override
	protected void toXmlImpl(IXmlElement node) {
		// The element names, including the spelling Infomation, must match what fromXmlImpl reads.
		IXmlElement nodeDimention = XmlUtil.createNode("Dimension");
		this.dimension.toXml(nodeDimention);
		node.addChild(nodeDimention);

		IXmlElement nodeMeasure = XmlUtil.createNode("Measure");
		this.measure.toXml(nodeMeasure);
		node.addChild(nodeMeasure);

		IXmlElement nodeInfo = XmlUtil.createNode("Infomation");
		this.infomation.toXml(nodeInfo);
		node.addChild(nodeInfo);
	}

	@Override
	protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
		IXmlElement nodeDimention = node.getChild("Dimension");
		// Each set is replaced by a fresh FieldSet before it is filled from its element.
		this.dimension = new FieldSet();
		this.dimension.fromXml(nodeDimention);

		IXmlElement nodeMeasure = node.getChild("Measure");
		this.measure = new FieldSet();
		this.measure.fromXml(nodeMeasure);

		// The Infomation child is looked up through XmlUtil.getChild, while the other two use
		// node.getChild directly.
		IXmlElement nodeInfo = XmlUtil.getChild(node, "Infomation");
		this.infomation = new FieldSet();
		this.infomation.fromXml(nodeInfo);
	}

	@Override
	protected AbstractChart copyImpl() {
		Map inst = new Map();
		// The copy receives the results of copy() on each set instead of sharing references.
		inst.dimension = this.dimension.copy();
		inst.measure = this.measure.copy();
		inst.infomation = this.infomation.copy();
		return inst;
	}

	@Override
	public void visitAllFields(AbstractFieldVisitor visitor) {
		// Visits dimension, measure and information, the same order used for XML.
		visitor.visit(dimension);
		visitor.visit(measure);
		visitor.visit(infomation);
	}
}
