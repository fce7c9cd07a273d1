/*
 * Models a funnel chart as one dimension field set and one measure field set, with a
 * FunnelChartProperty for its settings. Both sets are read-only from outside. They are assigned
 * only when fromXmlImpl loads the Dimension and Measure elements or when copyImpl fills a new
 * Funnel, and visitAllFields visits the dimension before the measure.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.FunnelChartProperty;

public class Funnel extends AbstractChart {
    private FieldSet dimension;//维度
    private FieldSet measure;//度量

    public Funnel() {
        super(SquareChartType.Funnel);
    }

    public FieldSet getDimension() {
        return dimension;
    }

    public FieldSet getMeasure() {
        return measure;
    }

    @Override
    protected AbstractChartProperty createChartPropertyInstance() {
        return new FunnelChartProperty();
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
        // Each lookup uses the same element name that toXmlImpl writes. A new FieldSet replaces
        // the old one, so references obtained earlier from the getters are not modified.
        IXmlElement nodeDimension = node.getChild("Dimension");
        dimension = new FieldSet();
        dimension.fromXml(nodeDimension);

        IXmlElement nodeMeasure = node.getChild("Measure");
        measure = new FieldSet();
        measure.fromXml(nodeMeasure);
    }

    @Override
    protected AbstractChart copyImpl() {
        // A new Funnel is filled with the results of copy() on both sets.
        Funnel inst = new Funnel();
        inst.dimension = dimension.copy();
        inst.measure = measure.copy();
        return inst;
    }

    @Override
    public void visitAllFields(final com.dornemex.abi.core.model.analysis.square.AbstractChart.AbstractFieldVisitor visitor) {
        visitor.visit(dimension);
        visitor.visit(measure);
    }

}
