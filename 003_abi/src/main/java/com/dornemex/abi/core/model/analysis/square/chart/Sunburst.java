/*
 * Models a sunburst chart with two FieldSet slots, measure and dimension. fromXmlImpl reads them
 * from the Measure and Dimension child elements, and toXmlImpl writes them back under those names.
 * copyImpl fills a new Sunburst with FieldSet.copy of each slot. The slots are null after
 * construction, so fromXmlImpl must fill them before any of the other overrides run.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.SunburstChartProperty;

public class Sunburst extends AbstractChart {

	private FieldSet measure;

	private FieldSet dimension;

	public Sunburst() {
		super(SquareChartType.Sunburst);
	}

	public FieldSet getMeasureSet() {
		return this.measure;
	}

	public FieldSet getDimensionSet() {
		return this.dimension;
	}

	@Override
	protected AbstractChartProperty createChartPropertyInstance() {
		return new SunburstChartProperty();
	}

	@Override
	protected void toXmlImpl(IXmlElement node) {
		IXmlElement nodeMeasure = XmlUtil.createNode("Measure");
		this.measure.toXml(nodeMeasure);
		node.addChild(nodeMeasure);

		IXmlElement nodeDimension = XmlUtil.createNode("Dimension");
		this.dimension.toXml(nodeDimension);
		node.addChild(nodeDimension);
	}

	@Override
	protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
		// Each slot gets a new FieldSet before parsing, so calling this again replaces the earlier
		// content rather than merging with it.
		IXmlElement nodeMeasure = node.getChild("Measure");
		this.measure = new FieldSet();
		this.measure.fromXml(nodeMeasure);

		IXmlElement nodeDimension = node.getChild("Dimension");
		this.dimension = new FieldSet();
		this.dimension.fromXml(nodeDimension);
	}

	@Override
	protected AbstractChart copyImpl() {
		Sunburst inst = new Sunburst();
		inst.measure = this.measure.copy();
		inst.dimension = this.dimension.copy();
		return inst;
	}

	@Override
	public void visitAllFields(AbstractFieldVisitor visitor) {
		visitor.visit(this.dimension);
		visitor.visit(this.measure);
	}

}
