/*
 * Holds the field sets of a pie-style chart (angle, color and an optional information set) and
 * moves them between memory and XML. toXmlImpl writes each set under its own child element, and
 * fromXmlImpl rebuilds fresh FieldSet objects from those elements. copyImpl asks the concrete
 * subclass for a blank instance through createInstance, then fills it with copies of the sets.
 * visitAllFields hands all three sets to a visitor in a fixed order: angle, color, information.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;

public abstract class AbstractPieChart extends AbstractChart {

    private FieldSet angle;
    private FieldSet color;
    private FieldSet infomation;

    public FieldSet getAngleFieldSet() {
        return angle;
    }

    public void setAngleFieldSet(FieldSet fieldSet) {
        angle = fieldSet;
    }

    public FieldSet getColorFieldSet() {
        return color;
    }

    public void setColorFieldSet(FieldSet fieldSet) {
        color = fieldSet;
    }

    public FieldSet getInfomationSet() {
        return infomation;
    }

    public void setInfomationSet(FieldSet fieldSet) {
        infomation = fieldSet;
    }

    public AbstractPieChart(SquareChartType chartType) {
        super(chartType);
    }

    /**
     * Pie charts report that roll is supported; the same override appears on the XY and composite
     * charts.
     */
    @Override
    protected boolean isRollSupported() {
        return true;
    }

    @Override
    protected void toXmlImpl(IXmlElement node) {
        IXmlElement nodeAngle = XmlUtil.createNode("Angle");
        angle.toXml(nodeAngle);
        node.addChild(nodeAngle);

        IXmlElement nodeColor = XmlUtil.createNode("Color");
        color.toXml(nodeColor);
        node.addChild(nodeColor);

        // Information is the only set written conditionally: when it is null no Infomation element
        // is emitted, while angle and color are written unconditionally.
        if (infomation != null) {
            IXmlElement nodeInfo = XmlUtil.createNode("Infomation");
            infomation.toXml(nodeInfo);
            node.addChild(nodeInfo);
        }
    }

    @Override
    protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
        IXmlElement nodeAngle = node.getChild("Angle");
        angle = new FieldSet();
        angle.fromXml(nodeAngle);

        IXmlElement nodeColor = node.getChild("Color");
        color = new FieldSet();
        color.fromXml(nodeColor);

        IXmlElement nodeInfo = XmlUtil.getChild(node, "Infomation");
        infomation = new FieldSet();
        infomation.fromXml(nodeInfo);
    }

    @Override
    protected AbstractChart copyImpl() {
        // createInstance lets the copy keep the concrete pie subclass rather than this abstract
        // type.
        AbstractPieChart inst = createInstance();
        inst.angle = angle.copy();
        inst.color = color.copy();
        // the information set is optional
        inst.infomation = infomation != null ? infomation.copy() : null;
        return inst;
    }

    protected abstract AbstractPieChart createInstance();

    @Override
    public void visitAllFields(final com.dornemex.abi.core.model.analysis.square.AbstractChart.AbstractFieldVisitor visitor) {
        visitor.visit(angle);
        visitor.visit(color);
        visitor.visit(infomation);
    }

}
