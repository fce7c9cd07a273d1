/*
 * Models a grid chart whose field configuration is a single column FieldSet, with its chart type
 * fixed as SquareChartType.Grid and its chart property created as a GridChartProperty. It
 * overrides the AbstractChart methods for XML writing, XML reading, copying and field visiting,
 * and each one handles only that column set.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.GridChartProperty;

public class Grid extends AbstractChart {

    //字段设置
    private FieldSet columnSet;

    public FieldSet getColumnSet() {
        return columnSet;
    }

    public void setColumnSet(FieldSet columnSet) {
        this.columnSet = columnSet;
    }

    /**
     * Creates and stores an empty FieldSet on the first call when none is set, so the caller
     * always gets a non-null set, and later calls return that same stored instance.
     */
    public FieldSet getNotNullColumnSet() {
        if (columnSet == null) {
            columnSet = new FieldSet();
        }
        return columnSet;
    }

    // 图形属性
    public Grid() {
        super(SquareChartType.Grid);
    }

    @Override
    protected AbstractChartProperty createChartPropertyInstance() {
        return new GridChartProperty();
    }

    // * ********************************** xml处理 ******************************

    @Override
    protected void toXmlImpl(IXmlElement node) {
        // Writes the columns under a child element named ColumnSet, which is the name fromXmlImpl
        // looks up when reading them back.
        IXmlElement nodeColumnSet = XmlUtil.createNode("ColumnSet");
        this.columnSet.toXml(nodeColumnSet);
        node.addChild(nodeColumnSet);
    }

    @Override
    protected void fromXmlImpl(IXmlElement node) throws PersistentModelParseException {
        IXmlElement nodeColumnSet = node.getChild("ColumnSet");
        // A fresh FieldSet replaces any existing one before it is filled, so reading never merges
        // into earlier column content.
        this.columnSet = new FieldSet();
        this.columnSet.fromXml(nodeColumnSet);
    }

    @Override
    protected AbstractChart copyImpl() {
        Grid inst = new Grid();
        // The new Grid receives the result of columnSet.copy() instead of sharing this chart's
        // reference.
        inst.columnSet = this.columnSet.copy();
        return inst;
    }

    @Override
    public void visitAllFields(AbstractFieldVisitor visitor) {
        visitor.visit(this.columnSet);
    }

}
