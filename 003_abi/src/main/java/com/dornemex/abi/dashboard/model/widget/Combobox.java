/*
 * Discrete-item filter widget whose only extra state is an InputCtrlWithLabel, written and read
 * through that class's static helpers.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.withlabel.InputCtrlWithLabel;

class Combobox extends AbstractDiscreteItemFilter {
    
    private InputCtrlWithLabel withLabel;
    
    @Override
    protected WidgetTypeName getWidgetTypeName() {
        return WidgetTypeName.Combobox;
    }

    @Override
    protected void filterToXml(IXmlElement node) {
        InputCtrlWithLabel.withLabelToXml(this.withLabel, node);
    }
    
    @Override
    protected void filterFromXml(IXmlElement node) throws PersistentModelParseException {
        // The helper returns the object to store here, so each read replaces the previous label
        // settings.
        this.withLabel = InputCtrlWithLabel.withLabelFromXml(node);
    }
    
}
