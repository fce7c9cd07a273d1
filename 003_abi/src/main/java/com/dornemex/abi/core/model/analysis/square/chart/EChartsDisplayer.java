/*
 * Describes a chart display component with a dimension field set and a measure field set, both
 * with getters and setters, and an EChartsDisplayerChartProperty for its settings. The two sets
 * are written under Dimension and Measure elements, read back into new FieldSet objects, copied
 * into a new instance and passed to a visitor in that order. It is the only chart here that
 * overrides getOutsideReferences, which it answers from its property object rather than from its
 * own fields.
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
import com.dornemex.abi.core.model.analysis.square.chart.property.EChartsDisplayerChartProperty;

import java.util.List;

/**
 * 图表展示组件
 */
public class EChartsDisplayer extends AbstractChart {

    private FieldSet dimension;
    private FieldSet measure;

    public FieldSet getDimension() {
        return dimension;
    }

    public void setDimension(FieldSet dimension) {
        this.dimension = dimension;
    }

    public FieldSet getMeasure() {
        return measure;
    }

    public void setMeasure(FieldSet measure) {
        this.measure = measure;
    }

    public EChartsDisplayer() {
        super(SquareChartType.EChartsDisplayer);
    }

    @Override
    protected AbstractChartProperty createChartPropertyInstance() {
        return new EChartsDisplayerChartProperty();
    }

    /**
     * The cast relies on the chart property being the EChartsDisplayerChartProperty that
     * createChartPropertyInstance makes; any other property type in that slot would throw
     * ClassCastException here.
     */
    @Override
    protected List<OutsideReference> getOutsideReferences() {
        return ((EChartsDisplayerChartProperty) this.getChartProperty()).getOutsideReferences();
    }

    @Override
    protected void toXmlImpl(IXmlElement node) {
        IXmlElement nodeDimension = XmlUtil.createNode("Dimension");
        dimension.toXml(nodeDimension);
        node.addChild(nodeDimension);

        IXmlElement nodeMeasure = XmlUtil.createNode("Measure");
        measure.toXml(nodeMeasure);
        node.addChild(nodeMeasure);
    }

    @Override
    protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
        IXmlElement nodeDimension = node.getChild("Dimension");
        dimension = new FieldSet();
        dimension.fromXml(nodeDimension);

        IXmlElement nodeMeasure = node.getChild("Measure");
        measure = new FieldSet();
        measure.fromXml(nodeMeasure);
    }

    @Override
    protected AbstractChart copyImpl() {
        // This method copies only the two field sets into the new instance.
        EChartsDisplayer inst = new EChartsDisplayer();
        inst.dimension = this.dimension.copy();
        inst.measure = this.measure.copy();
        return inst;
    }

    @Override
    public void visitAllFields(final com.dornemex.abi.core.model.analysis.square.AbstractChart.AbstractFieldVisitor visitor) {
        visitor.visit(dimension);
        visitor.visit(measure);
    }

}
