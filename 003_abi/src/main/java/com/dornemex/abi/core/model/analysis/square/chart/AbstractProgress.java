/*
 * Holds three field sets for a progress-style chart (dimension, desired and completed) and
 * serializes, restores, copies and visits them. The class has no setters, so within it the sets
 * are assigned only by fromXmlImpl or by copyImpl on a new instance, and the getters return those
 * same objects. copyImpl obtains the concrete subclass through createInstance and fills it with
 * copies.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;

public abstract class AbstractProgress extends AbstractChart {
    private FieldSet dimension;
    private FieldSet desired;
    private FieldSet completed;

    public AbstractProgress(SquareChartType chartType) {
        super(chartType);
    }

    public FieldSet getDesired() {
        return desired;
    }

    public FieldSet getCompleted() {
        return completed;
    }

    public FieldSet getDimension() {
        return dimension;
    }

    protected abstract AbstractProgress createInstance();

    @Override
    protected AbstractChart copyImpl() {
        AbstractProgress inst = createInstance();
        inst.completed = this.completed.copy();
        inst.desired = this.desired.copy();
        inst.dimension = this.dimension.copy();
        return inst;
    }

    @Override
    protected void toXmlImpl(IXmlElement node) {
        // Elements are written in the order Desired, Completed, Dimension. fromXmlImpl asks for
        // each child by its element name, so this order need not match the field declaration
        // order.
        IXmlElement nodeDesired = XmlUtil.createNode("Desired");
        desired.toXml(nodeDesired);
        node.addChild(nodeDesired);

        IXmlElement nodeCompleted = XmlUtil.createNode("Completed");
        completed.toXml(nodeCompleted);
        node.addChild(nodeCompleted);

        IXmlElement nodeDimention = XmlUtil.createNode("Dimension");
        dimension.toXml(nodeDimention);
        node.addChild(nodeDimention);
    }

    @Override
    protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
        // Each set is replaced by a new FieldSet before loading, so set objects that callers
        // already hold through the getters are left untouched by a reload.
        IXmlElement nodeDesired = node.getChild("Desired");
        desired = new FieldSet();
        desired.fromXml(nodeDesired);

        IXmlElement nodeCompleted = node.getChild("Completed");
        completed = new FieldSet();
        completed.fromXml(nodeCompleted);

        IXmlElement nodeDimention = node.getChild("Dimension");
        dimension = new FieldSet();
        dimension.fromXml(nodeDimention);
    }

    @Override
    public void visitAllFields(final com.dornemex.abi.core.model.analysis.square.AbstractChart.AbstractFieldVisitor visitor) {
        // The visitor sees dimension first, then desired, then completed, unlike the XML order.
        visitor.visit(dimension);
        visitor.visit(desired);
        visitor.visit(completed);
    }
}
