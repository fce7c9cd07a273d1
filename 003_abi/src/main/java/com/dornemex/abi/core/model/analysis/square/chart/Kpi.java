/*
 * Models a KPI gauge chart with a primary and a secondary indicator FieldSet, and its chart type
 * is SquareChartType.KPI. Unlike IndicatorCard, the sets start as null and have no dimension set.
 * The setters or fromXmlImpl must assign them before the XML writing, copying and visiting
 * overrides use them. All of these methods handle the two sets in the same primary-then-secondary
 * order.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.KpiChartProperty;

/**
 * 主仪表盘。
 */
public class Kpi extends AbstractChart {

    public Kpi() {
        super(SquareChartType.KPI);
    }

    /**
     * Both sets are null after construction. Only the setters or fromXmlImpl assign them.
     */
    private FieldSet primary;
    private FieldSet secondary;

    /**
     * 获得主指标。
     */
    public FieldSet getPrimaryFieldSet() {
        return this.primary;
    }

    /**
     * 设置主指标。
     */
    public void setPrimaryFieldSet(FieldSet fieldSet) {
        this.primary = fieldSet;
    }

    /**
     * 获得辅指标。
     */
    public FieldSet getSecondaryFieldSet() {
        return this.secondary;
    }

    /**
     * 设置辅指标。
     */
    public void setSecondaryFieldSet(FieldSet fieldSet) {
        this.secondary = fieldSet;
    }

    // *********************** 图形属性 ******************************


    @Override
    protected AbstractChartProperty createChartPropertyInstance() {
        return new KpiChartProperty();
    }

    // *********************** Xml处理 ******************************
    protected void toXmlImpl(IXmlElement node) {
        // Writes a Primary and then a Secondary child element. fromXmlImpl finds them by these
        // exact names, so the names must change together.
        IXmlElement nodePrimary = XmlUtil.createNode("Primary");
        this.primary.toXml(nodePrimary);
        node.addChild(nodePrimary);

        IXmlElement nodeSecondary = XmlUtil.createNode("Secondary");
        this.secondary.toXml(nodeSecondary);
        node.addChild(nodeSecondary);
    }

    protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
        IXmlElement nodePrimary = node.getChild("Primary");
        // A fresh FieldSet is created before filling, so reading replaces any earlier set instead
        // of adding to it.
        this.primary = new FieldSet();
        this.primary.fromXml(nodePrimary);

        IXmlElement nodeSecondary = node.getChild("Secondary");
        this.secondary = new FieldSet();
        this.secondary.fromXml(nodeSecondary);
    }

    // *************************** 拷贝方法 ***************************
    protected AbstractChart copyImpl() {
        Kpi inst = new Kpi();
        // The copy receives the results of copy() on both sets instead of sharing this chart's
        // references.
        inst.primary = this.primary.copy();
        inst.secondary = this.secondary.copy();
        return inst;
    }

    @Override
    public void visitAllFields(AbstractFieldVisitor visitor) {
        // Visits primary and then secondary, the same order used for XML.
        visitor.visit(this.primary);
        visitor.visit(this.secondary);
    }

}
