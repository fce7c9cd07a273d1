/*
 * Models a dial chart with one measure field set and the DialChartProperty for its settings,
 * moving that set to and from XML and into copies and visitor calls. Only a getter exists, so the
 * set is assigned solely by fromXmlImpl and copyImpl.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.DialChartProperty;

public class Dial extends AbstractChart{

    private FieldSet measure;

    public FieldSet getMeasure() {
        return measure;
    }

    public Dial() {
        super(SquareChartType.Dial);
    }

    @Override
    protected AbstractChartProperty createChartPropertyInstance() {
        return new DialChartProperty();
    }

    @Override
    protected void toXmlImpl(IXmlElement node) {
        // The measure is stored under an element named Pointer, not Measure. fromXmlImpl reads the
        // same name, and both must change together or saved dials will be read from the wrong
        // element.
        IXmlElement nodeMeasure = XmlUtil.createNode("Pointer");
        measure.toXml(nodeMeasure);
        node.addChild(nodeMeasure);
    }

    @Override
    protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
        IXmlElement nodeMeasure = node.getChild("Pointer");
        measure = new FieldSet();
        measure.fromXml(nodeMeasure);
    }

    @Override
    protected AbstractChart copyImpl() {
        Dial inst = new Dial();
        inst.measure = this.measure.copy();
        return inst;
    }

    @Override
    public void visitAllFields(final com.dornemex.abi.core.model.analysis.square.AbstractChart.AbstractFieldVisitor visitor) {
        visitor.visit(measure);
    }

}
