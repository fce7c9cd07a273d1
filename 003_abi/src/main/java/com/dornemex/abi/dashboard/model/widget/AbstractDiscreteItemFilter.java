/*
 * Persists the part shared by filters that choose among items: a multiSelect attribute, then
 * optional Source, DefaultSelected and Affected children, then the subclass content through the
 * hooks. Reading mirrors writing, and each optional part absent from the XML ends up null, so a
 * reused instance keeps nothing from an earlier read.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.affected.AffectedTargets;
import com.dornemex.abi.dashboard.model.filter.selected.AbstractDefaultSelected;
import com.dornemex.abi.dashboard.model.filter.source.AbstractFilterSource;

/**
 * Base of the filters choosing among discrete items (combobox, button group, F7): where the items
 * come from, which are selected by default and which targets the choice affects. The subclass's
 * own part follows.
 */
public abstract class AbstractDiscreteItemFilter extends AbstractWidget {

    private AbstractFilterSource source;
    private AbstractDefaultSelected defaultSelected;
    /**
     * Stored as an attribute on the filter node itself, not in a child.
     */
    private boolean multiSelect;
    private AffectedTargets affectedTargets;

    protected abstract void filterToXml(IXmlElement node);

    protected abstract void filterFromXml(IXmlElement node) throws PersistentModelParseException;

    @Override
    protected void toXmlMore(IXmlElement node) {
        XmlUtil.writeAttrDefaultFalse(node, "multiSelect", this.multiSelect);
        if (this.source != null) {
            IXmlElement nodeSource = XmlUtil.createNode("Source");
            this.source.toXml(nodeSource);
            node.addChild(nodeSource);
        }
        if (this.defaultSelected != null) {
            IXmlElement nodeSelected = XmlUtil.createNode("DefaultSelected");
            this.defaultSelected.toXml(nodeSelected);
            node.addChild(nodeSelected);
        }
        if (this.affectedTargets != null) {
            IXmlElement nodeAffected = XmlUtil.createNode("Affected");
            this.affectedTargets.toXml(nodeAffected);
            node.addChild(nodeAffected);
        }
        filterToXml(node);
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        this.multiSelect = XmlUtil.readAttrDefaultFalse(node, "multiSelect");
        IXmlElement nodeSource = XmlUtil.getChild(node, "Source");
        // createFromXml builds the source object from the node itself, unlike affectedTargets,
        // which is created here and then filled.
        this.source = nodeSource == null ? null : AbstractFilterSource.createFromXml(nodeSource);
        IXmlElement nodeSelected = XmlUtil.getChild(node, "DefaultSelected");
        this.defaultSelected = nodeSelected == null ? null : AbstractDefaultSelected.createFromXml(nodeSelected);
        this.affectedTargets = null;
        IXmlElement nodeAffected = XmlUtil.getChild(node, "Affected");
        if (nodeAffected != null) {
            this.affectedTargets = new AffectedTargets();
            this.affectedTargets.fromXml(nodeAffected);
        }
        // Subclass content is read last, in the same order toXmlMore writes it.
        filterFromXml(node);
    }
}
