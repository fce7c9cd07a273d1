/*
 * Holds the single field set of a custom list chart, stored under a Fields element, and supplies
 * the CustomListChartProperty used for its settings. The set has only a getter. It is assigned by
 * fromXmlImpl when the chart is read from XML and by copyImpl on the new instance, and
 * visitAllFields passes just this one set to the visitor.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.CustomListChartProperty;

public class CustomList extends AbstractChart {

    private FieldSet fieldSet;

    public CustomList() {
        super(SquareChartType.CustomList);
    }

    public FieldSet getFieldSet() {
        return fieldSet;
    }

    @Override
    protected AbstractChartProperty createChartPropertyInstance() {
        return new CustomListChartProperty();
    }

    @Override
    protected void toXmlImpl(IXmlElement node) {
        IXmlElement nodeFields = XmlUtil.createNode("Fields");
        fieldSet.toXml(nodeFields);
        node.addChild(nodeFields);
    }

    @Override
    protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
        IXmlElement nodeFields = node.getChild("Fields");
        fieldSet = new FieldSet();
        fieldSet.fromXml(nodeFields);
    }

    @Override
    protected AbstractChart copyImpl() {
        // The copy is a new CustomList carrying the result of copy() on the set, not the original
        // set reference.
        CustomList inst = new CustomList();
        inst.fieldSet = fieldSet.copy();
        return inst;
    }

    @Override
    public void visitAllFields(final com.dornemex.abi.core.model.analysis.square.AbstractChart.AbstractFieldVisitor visitor) {
        visitor.visit(fieldSet);
    }

}
