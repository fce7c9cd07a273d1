/*
 * Describes a chart with one x-axis and two y-axes, keeping four field sets: the x-axis, the left
 * y-axis, the left series and the right y-axis. Each set has a getter and setter, and the class
 * writes them to XML, rebuilds them from XML, copies them and passes them to a visitor. There is
 * no right-side series set and no information set. Every set is treated as required and is written
 * and copied without a null check. Unlike the abstract chart bases, copyImpl builds the new object
 * directly because this class has no subclass factory.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.CompositeChartProperty;

public class CompositeChart extends AbstractChart {

    private FieldSet xAxis;
    private FieldSet leftYAxis;
    private FieldSet leftSeries;

    private FieldSet rightYAxis;

    public CompositeChart() {
        super(SquareChartType.Composite);
    }

    public FieldSet getXAxis() {
        return xAxis;
    }

    public void setXAxis(FieldSet xAxis) {
        this.xAxis = xAxis;
    }

    public FieldSet getLeftYAxis() {
        return leftYAxis;
    }

    public void setLeftYAxis(FieldSet leftYAxis) {
        this.leftYAxis = leftYAxis;
    }

    public FieldSet getRightYAxis() {
        return rightYAxis;
    }

    public void setRightYAxis(FieldSet rightYAxis) {
        this.rightYAxis = rightYAxis;
    }

    public FieldSet getLeftSeries() {
        return leftSeries;
    }

    public void setLeftSeries(FieldSet leftSeries) {
        this.leftSeries = leftSeries;
    }

    @Override
    protected AbstractChartProperty createChartPropertyInstance() {
        return new CompositeChartProperty();
    }

    /**
     * Composite charts report roll support, like the pie and XY bases.
     */
    @Override
    protected boolean isRollSupported() {
        return true;
    }

    @Override
    protected void toXmlImpl(IXmlElement node) {
        // Elements are emitted as XAxis, LeftYAxis, RightYAxis, LeftSeries. This differs from the
        // field order, but fromXmlImpl looks each one up by name.
        IXmlElement nodeXAxis = XmlUtil.createNode("XAxis");
        xAxis.toXml(nodeXAxis);
        node.addChild(nodeXAxis);

        IXmlElement nodeLeftYAxis = XmlUtil.createNode("LeftYAxis");
        leftYAxis.toXml(nodeLeftYAxis);
        node.addChild(nodeLeftYAxis);

        IXmlElement nodeRightYAxis = XmlUtil.createNode("RightYAxis");
        rightYAxis.toXml(nodeRightYAxis);
        node.addChild(nodeRightYAxis);

        IXmlElement nodeLeftSeries = XmlUtil.createNode("LeftSeries");
        leftSeries.toXml(nodeLeftSeries);
        node.addChild(nodeLeftSeries);

    }

    @Override
    protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
        // Each set is replaced by a new FieldSet, so objects handed out earlier by the getters
        // keep their old contents.
        IXmlElement nodeXAxis = node.getChild("XAxis");
        xAxis = new FieldSet();
        xAxis.fromXml(nodeXAxis);

        IXmlElement nodeLeftYAxis = node.getChild("LeftYAxis");
        leftYAxis = new FieldSet();
        leftYAxis.fromXml(nodeLeftYAxis);

        IXmlElement nodeRightYAxis = node.getChild("RightYAxis");
        rightYAxis = new FieldSet();
        rightYAxis.fromXml(nodeRightYAxis);

        IXmlElement nodeLeftSeries = node.getChild("LeftSeries");
        leftSeries = new FieldSet();
        leftSeries.fromXml(nodeLeftSeries);

    }

    @Override
    protected AbstractChart copyImpl() {
        CompositeChart inst = new CompositeChart();
        inst.xAxis = xAxis.copy();
        inst.leftYAxis = leftYAxis.copy();
        inst.leftSeries = leftSeries.copy();
        inst.rightYAxis = rightYAxis.copy();
        return inst;
    }

    @Override
    public void visitAllFields(final com.dornemex.abi.core.model.analysis.square.AbstractChart.AbstractFieldVisitor visitor) {
        // Visit order follows the field declarations: x-axis, left y-axis, left series, right
        // y-axis.
        visitor.visit(xAxis);
        visitor.visit(leftYAxis);
        visitor.visit(leftSeries);
        visitor.visit(rightYAxis);
    }

}
