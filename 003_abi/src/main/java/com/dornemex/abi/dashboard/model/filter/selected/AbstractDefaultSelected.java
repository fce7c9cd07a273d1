/*
 * Base for the ways a filter chooses its default selection, sharing one XML round trip. toXml
 * writes the kind's persisted name as the "type" attribute, then lets the subclass add its own
 * data to the same node. createFromXml reads that attribute, maps it through DefaultSelectedType
 * to a class, creates an instance reflectively and fills it through fromXml.
 */
package com.dornemex.abi.dashboard.model.filter.selected;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

public abstract class AbstractDefaultSelected {

    /**
     * Computed during construction through the subclass's getType, before the subclass's own
     * fields are set, so each override must return a constant, e.g. "ByIndex".
     */
    private String         type = getType().toJsonTypeName();

    protected abstract DefaultSelectedType getType();
    
    protected abstract void toXmlMore(IXmlElement node);

    protected abstract void fromXmlMore(IXmlElement node) throws PersistentModelParseException;
    

    public final void toXml(IXmlElement node) {
        XmlUtil.writeAttrNotNull(node, "type", getType().toPersistance());
        toXmlMore(node);
    }
    
    public final void fromXml(IXmlElement node) throws PersistentModelParseException {
        fromXmlMore(node);
    }
    
    public static AbstractDefaultSelected createFromXml(IXmlElement node) throws PersistentModelParseException {
        String type;
        try {
            type = XmlUtil.readAttrNotNull(node, "type");
        } catch (XmlUtil.NullException ex) {
            throw PersistentModelParseException.createParseError(ex);
        }
        
        // An unknown or null type name yields null here rather than an exception, so callers must
        // handle a null result.
        DefaultSelectedType defaultSelectedType = DefaultSelectedType.fromPersistance(type);
        if(defaultSelectedType == null) {
            return null;
        }

        Class<? extends AbstractDefaultSelected> clazz = defaultSelectedType.getDefaultSelectedClass();
        AbstractDefaultSelected defaultSelected;
        try {
            // Requires an accessible no-argument constructor on the mapped class; both reflective
            // failures are wrapped as parse errors.
            defaultSelected = clazz.newInstance();
        } catch (InstantiationException ex) {
            throw PersistentModelParseException.createParseError(ex);
        } catch (IllegalAccessException ex) {
            throw PersistentModelParseException.createParseError(ex);
        }
        defaultSelected.fromXml(node);
        return defaultSelected;
    }
}
