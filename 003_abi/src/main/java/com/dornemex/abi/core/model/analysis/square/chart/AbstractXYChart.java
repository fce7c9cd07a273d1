/*
 * Holds the x-axis, y-axis, series and optional information field sets shared by the Area, Bar and
 * Column charts, and turns them into XML, back into objects, into copies and into visitor calls.
 * The class is package-private, so only charts in this package can extend it. Each subclass
 * supplies its chart type, its property object and a blank instance through createInstance. The
 * four sets are reachable by getters and setters, and the information set is the only one the code
 * treats as possibly null when writing and copying.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;

abstract class AbstractXYChart extends AbstractChart {

    private FieldSet xAxis;
    private FieldSet yAxis;
    private FieldSet series;
    private FieldSet infomation;

    public AbstractXYChart(SquareChartType chartType) {
        super(chartType);
    }

    public FieldSet getXAxis() {
        return xAxis;
    }

    public void setXAxis(FieldSet fieldSet) {
        this.xAxis = fieldSet;
    }

    public FieldSet getYAxis() {
        return yAxis;
    }

    public void setYAxis(FieldSet fieldSet) {
        yAxis = fieldSet;
    }

    public FieldSet getSeries() {
        return series;
    }

    public void setSeries(FieldSet fieldSet) {
        series = fieldSet;
    }

    public FieldSet getInfomationSet() {
        return infomation;
    }

    public void setInfomationSet(FieldSet fieldSet) {
        infomation = fieldSet;
    }

    @Override
    protected boolean isRollSupported() {
        return true;
    }

    @Override
    protected void toXmlImpl(IXmlElement node) {
        // XAxis, YAxis and Series are written unconditionally. Infomation is added only when the
        // set is non-null, so a chart without it produces three child elements instead of four.
        IXmlElement nodeXAxis = XmlUtil.createNode("XAxis");
        xAxis.toXml(nodeXAxis);
        node.addChild(nodeXAxis);

        IXmlElement nodeYAxis = XmlUtil.createNode("YAxis");
        yAxis.toXml(nodeYAxis);
        node.addChild(nodeYAxis);

        IXmlElement nodeSeries = XmlUtil.createNode("Series");
        series.toXml(nodeSeries);
        node.addChild(nodeSeries);

        if (infomation != null) {
            IXmlElement nodeInfo = XmlUtil.createNode("Infomation");
            infomation.toXml(nodeInfo);
            node.addChild(nodeInfo);
        }
    }

    @Override
    protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
        // Each required set is looked up by its element name and loaded into a fresh FieldSet,
        // which replaces the previous object rather than changing it.
        IXmlElement nodeXAxis = node.getChild("XAxis");
        xAxis = new FieldSet();
        xAxis.fromXml(nodeXAxis);

        IXmlElement nodeYAxis = node.getChild("YAxis");
        yAxis = new FieldSet();
        yAxis.fromXml(nodeYAxis);

        IXmlElement nodeSeries = node.getChild("Series");
        series = new FieldSet();
        series.fromXml(nodeSeries);

        IXmlElement nodeInfo = XmlUtil.getChild(node, "Infomation");
        infomation = new FieldSet();
        infomation.fromXml(nodeInfo);
    }

    @Override
    protected AbstractChart copyImpl() {
        // createInstance keeps the subclass type, so copying a Bar yields a Bar.
        AbstractXYChart inst = createInstance();
        inst.xAxis = xAxis.copy();
        inst.yAxis = yAxis.copy();
        inst.series = series.copy();
        // the information set is optional
        inst.infomation = infomation != null ? infomation.copy() : null;
        return inst;
    }

    protected abstract AbstractXYChart createInstance();

    @Override
    public void visitAllFields(final com.dornemex.abi.core.model.analysis.square.AbstractChart.AbstractFieldVisitor visitor) {
        visitor.visit(xAxis);
        visitor.visit(yAxis);
        visitor.visit(series);
        visitor.visit(infomation);
    }

}
