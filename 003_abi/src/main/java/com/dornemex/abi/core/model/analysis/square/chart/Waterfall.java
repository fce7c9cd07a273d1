/*
 * Models a waterfall chart configured by three FieldSet slots: stage, clause and measure.
 * fromXmlImpl reads them from the Stage, Clause and Measure child elements, and toXmlImpl writes
 * them back under those names. copyImpl fills a new Waterfall with FieldSet.copy of each slot, and
 * visitAllFields walks them in the same stage, clause, measure order. The slots are null after
 * construction, so the instance must be read before it is written, copied or visited.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.WaterfallChartProperty;

public class Waterfall extends AbstractChart {

	private FieldSet stage;
	private FieldSet clause;
	private FieldSet measure;

	public Waterfall() {
		super(SquareChartType.Waterfall);
	}

	public FieldSet getStageFieldSet() {
		return this.stage;
	}

	public FieldSet getClauseFieldSet() {
		return this.clause;
	}

	public FieldSet getMeasureFieldSet() {
		return this.measure;
	}

	@Override
	protected AbstractChartProperty createChartPropertyInstance() {
		return new WaterfallChartProperty();
	}

	/**
	 * Overrides the base class hook to report roll as unsupported for every waterfall, whatever
	 * its fields hold.
	 */
	@Override
	protected boolean isRollSupported() {
		return false;
	}

	@Override
	protected void toXmlImpl(IXmlElement node) {
		IXmlElement nodeStage = XmlUtil.createNode("Stage");
		this.stage.toXml(nodeStage);
		node.addChild(nodeStage);

		IXmlElement nodeClause = XmlUtil.createNode("Clause");
		this.clause.toXml(nodeClause);
		node.addChild(nodeClause);

		IXmlElement nodeMeasure = XmlUtil.createNode("Measure");
		this.measure.toXml(nodeMeasure);
		node.addChild(nodeMeasure);
	}

	@Override
	protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
		// Each slot is replaced with a fresh FieldSet before parsing, so a second call discards
		// the previous content instead of merging into it.
		IXmlElement nodeStage = node.getChild("Stage");
		this.stage = new FieldSet();
		this.stage.fromXml(nodeStage);

		IXmlElement nodeClause = node.getChild("Clause");
		this.clause = new FieldSet();
		this.clause.fromXml(nodeClause);

		IXmlElement nodeMeasure = node.getChild("Measure");
		this.measure = new FieldSet();
		this.measure.fromXml(nodeMeasure);
	}

	@Override
	protected AbstractChart copyImpl() {
		Waterfall inst = new Waterfall();
		inst.stage = this.stage.copy();
		inst.clause = this.clause.copy();
		inst.measure = this.measure.copy();
		return inst;
	}

	@Override
	public void visitAllFields(AbstractFieldVisitor visitor) {
		visitor.visit(this.stage);
		visitor.visit(this.clause);
		visitor.visit(this.measure);
	}
}
