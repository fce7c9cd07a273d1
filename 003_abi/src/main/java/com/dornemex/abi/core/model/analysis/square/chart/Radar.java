/*
 * Models a radar chart that holds a dimension FieldSet and a measure FieldSet, with getters and
 * setters for both. toXmlImpl writes them as Dimension and Measure child elements, and fromXmlImpl
 * reads them back under those names. copyImpl and visitAllFields handle the same two sets in the
 * same order.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.RadarChartProperty;

/**
 * 雷达图。
 */
public class Radar extends AbstractChart {

    /**
     * Both sets are null after construction. The setters or fromXmlImpl must assign them before
     * the XML writing, copying and visiting methods use them.
     */
    private FieldSet dimension;
    private FieldSet measure;

    public Radar() {
        super(SquareChartType.Radar);
    }

    public FieldSet getDimension() {
        return this.dimension;
    }

    /**
     * Stores the given reference as is, with no copy and no null check.
     */
    public void setDimension(FieldSet fieldSet) {
        this.dimension = fieldSet;
    }

    public FieldSet getMeasure() {
        return this.measure;
    }

    public void setMeasure(FieldSet fieldSet) {
        this.measure = fieldSet;
    }

    @Override
    protected AbstractChartProperty createChartPropertyInstance() {
        return new RadarChartProperty();
    }

    // *********************** Xml处理 ******************************
    @Override
    protected void toXmlImpl(IXmlElement node) {
        // Writes Dimension and then Measure. fromXmlImpl finds them by these exact names, so both
        // sides must change together.
        IXmlElement nodeDimension = XmlUtil.createNode("Dimension");
        this.dimension.toXml(nodeDimension);
        node.addChild(nodeDimension);

        IXmlElement nodeMeasure = XmlUtil.createNode("Measure");
        this.measure.toXml(nodeMeasure);
        node.addChild(nodeMeasure);
    }

    @Override
    protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
        IXmlElement nodeDimension = node.getChild("Dimension");
        // Each set is replaced by a fresh FieldSet before it is filled, so a second read does not
        // merge with an earlier one.
        this.dimension = new FieldSet();
        this.dimension.fromXml(nodeDimension);

        IXmlElement nodeMeasure = node.getChild("Measure");
        this.measure = new FieldSet();
        this.measure.fromXml(nodeMeasure);
    }

    // *************************** 拷贝方法 ***************************
    @Override
    protected AbstractChart copyImpl() {
        Radar inst = new Radar();
        // The new Radar receives the results of copy() on both sets instead of sharing this
        // chart's references.
        inst.dimension = this.dimension.copy();
        inst.measure = this.measure.copy();
        return inst;
    }

    @Override
    public void visitAllFields(AbstractFieldVisitor visitor) {
        // Visits dimension and then measure, the same order used for XML.
        visitor.visit(this.dimension);
        visitor.visit(this.measure);
    }

}
