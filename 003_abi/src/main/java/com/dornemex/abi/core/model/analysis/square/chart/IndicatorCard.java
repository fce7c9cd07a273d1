/*
 * Models an indicator card that holds three field sets: primary indicators, secondary indicators
 * and a comparison dimension. All three start as empty FieldSets, and setters can replace them.
 * toXmlImpl writes them as Primary, Secondary and Dimension child elements, and fromXmlImpl reads
 * those same names back. Copying tolerates null sets, and visiting hands all three to the visitor.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.IndicatorCardChartProperty;

/**
 * 指标卡。
 */
public class IndicatorCard extends AbstractChart {

    public IndicatorCard() {
        super(SquareChartType.IndicatorCard);
    }

    /**
     * Each set starts as an empty FieldSet, so a new card has non-null sets until a setter stores
     * something else.
     */
    private FieldSet primary = new FieldSet();
    private FieldSet secondary = new FieldSet();
    private FieldSet dimension = new FieldSet();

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

    /**
     * 获得对照维度字段。
     */
    public FieldSet getDimensionFieldSet() {
        return this.dimension;
    }

    /**
     * 设置对照维度字段。
     */
    public void setDimensionFieldSet(FieldSet fs) {
        this.dimension = fs;
    }

    // *********************** Xml处理 ******************************
    protected void toXmlImpl(IXmlElement node) {
        // The element names Primary, Secondary and Dimension must stay identical to the names
        // fromXmlImpl looks up.
        IXmlElement nodePrimary = XmlUtil.createNode("Primary");
        this.primary.toXml(nodePrimary);
        node.addChild(nodePrimary);

        IXmlElement nodeSecondary = XmlUtil.createNode("Secondary");
        this.secondary.toXml(nodeSecondary);
        node.addChild(nodeSecondary);

        IXmlElement nodeDimension = XmlUtil.createNode("Dimension");
        this.dimension.toXml(nodeDimension);
        node.addChild(nodeDimension);
    }

    protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
        IXmlElement nodePrimary = node.getChild("Primary");
        // Each set is replaced by a fresh FieldSet before it is filled, so content from an earlier
        // read is discarded.
        this.primary = new FieldSet();
        this.primary.fromXml(nodePrimary);

        IXmlElement nodeSecondary = node.getChild("Secondary");
        this.secondary = new FieldSet();
        this.secondary.fromXml(nodeSecondary);

        // 兼容性处理
        IXmlElement nodeDimension = node.getChild("Dimension");
        this.dimension = new FieldSet();

        // When the Dimension element is absent, dimension stays the empty FieldSet just created
        // instead of becoming null, so the other methods still have a set to work with.
        if (nodeDimension != null) {
            this.dimension.fromXml(nodeDimension);
        }
    }

    // *************************** 拷贝方法 ***************************
    protected AbstractChart copyImpl() {
        IndicatorCard inst = new IndicatorCard();
        // Each set is copied only when it is non-null, because the setters accept null. A null set
        // therefore stays null in the new card.
        inst.primary = (this.primary == null ? null : this.primary.copy());
        inst.secondary = (this.secondary == null ? null : this.secondary.copy());
        inst.dimension = (this.dimension == null ? null : this.dimension.copy());
        return inst;
    }

    @Override
    protected AbstractChartProperty createChartPropertyInstance() {
        return new IndicatorCardChartProperty();
    }

    @Override
    public void visitAllFields(AbstractFieldVisitor visitor) {
        // Visits the sets in the order primary, secondary, dimension, the same order in which
        // toXmlImpl writes them.
        visitor.visit(this.primary);
        visitor.visit(this.secondary);
        visitor.visit(this.dimension);
    }

}
